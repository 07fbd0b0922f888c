/*
 * Fills the activity's bar container with a back or app button, a separator, a title, an optional
 * menu button and a printer status button. Each setup method appends to the container, so the
 * order of the calls sets the order of the views. The status button shows the PrinterManager's
 * default printer and its connection icon. Tapping it opens a printer list. Choosing an entry
 * either sets that printer as default directly or first dispatches a connection job behind a
 * progress indicator. Every path that changes the printer ends in selectPrinter, which saves the
 * default and calls refresh.
 */
package app.ui;

import app.printing.PrintResult;
import app.printing.PrinterManager;

import print.session.PrintSession;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;
import com.torrofen.printhand.SettingsActivity;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityOptions;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.PrintPreviewActivity;

import app.util2.PrinterLabelsKt;

import t1.PrinterListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.hammermill.premium.R;

public class PrinterBarHelper {

    // connection type -> icon
    private static final SparseIntArray statusIcons;
    static {
        statusIcons = new SparseIntArray();

        // Keyed by PrintSession.connectionType. SparseIntArray.get returns 0 for a code with no
        // entry, and refresh passes that 0 to setImageResource, which clears the icon.
        statusIcons.put(0, R.drawable.ic_printer);
        statusIcons.put(6, R.drawable.ic_printer);
        statusIcons.put(1, R.drawable.ic_printer_wifi);
        statusIcons.put(12, R.drawable.ic_printer_wifi_auto);
        statusIcons.put(3, R.drawable.ic_printer_bluetooth);
        statusIcons.put(4, R.drawable.ic_printer_usb);
        statusIcons.put(5, R.drawable.ic_printer_remote);
        statusIcons.put(8, R.drawable.ic_printer_cloud);
        statusIcons.put(11, R.drawable.ic_printer_ethernet);
    }

    private final BaseActivity activity;
    private final PrinterManager printerManager;

    /**
     * Set only by setTitle. Until then setSubtitle does nothing.
     */
    private TextView statusText;
    /**
     * Set by setupActions. It stays null if no container was found, and then refresh leaves the
     * bar untouched.
     */
    private ViewGroup statusView;
    /**
     * Stays 0 until setTitle has run; getSidePanelWidth returns it.
     */
    private int titleWidth;

    public PrinterBarHelper(BaseActivity activity) {
        this.activity = activity;
        printerManager = ((App) activity.getApplication()).getPrintService();
    }

    public void setupMenu() {
        PrintCapabilities printHand = ((App) activity.getApplicationContext()).getPrintHand();
        // The menu button is added only when scanning or fax is allowed, so at least one item can
        // appear in its popup.
        if(!printHand.isScanAllowed() && !printHand.isFaxSupported()) return;
        addButton(R.drawable.ic_menu, (v) -> onMenuClick(v), false);
    }

    private void onMenuClick(View v) {
        showPopupMenu(v);
    }

    public void setupActions() {
        // Icon id 0 leaves the icon unset here. refresh then fills in the icon and title
        // right away.
        statusView = addButton(0, (v)->onPrinterClick(v), true);
        refresh();
    }

    /**
     * Returns null when the activity is gone or finishing, and also when the layout has no
     * bar_container view.
     */
    public ViewGroup findContainer() {
        ViewGroup container = null;
        if(activity != null && !activity.isFinishing()
                && !activity.isDestroyed()) {
            container = (ViewGroup) activity.findViewById(R.id.bar_container);
        }
        return container;
    }

    private void onPrinterClick(View v) {
        showPrinterList(false);
    }

    public int getSidePanelWidth() {
        return titleWidth;
    }

    private ViewGroup addButton(int iconResId, View.OnClickListener clickListener, boolean hasTitle) {
        ViewGroup container = findContainer();
        // No container means no button, so callers can receive null. setupActions then leaves
        // statusView null, and refresh does nothing.
        if(container == null) return null;

        // The view is inflated without attaching, so the layout params set below apply before
        // addView.
        ViewGroup button = (ViewGroup) ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bar_button, container, false);
        button.findViewById(R.id.bar_button_title).setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        if(iconResId != 0) ((ImageView)button.findViewById(R.id.bar_button_icon)).setImageResource(iconResId);

        LinearLayout.LayoutParams layoutParams;
        // A titled button wraps its content and takes 0.1 of the leftover weight. An untitled
        // button has the fixed bar_button_width and takes none.
        if(hasTitle) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 0.1f;
        } else {
            // getDimension returns pixels as a float, and the cast truncates them.
            int dimension = (int) activity.getResources().getDimension(R.dimen.bar_button_width);
            layoutParams = new LinearLayout.LayoutParams(dimension
                    , ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 0.0f;
        }
        button.setLayoutParams(layoutParams);
        container.addView(button);

        button.setOnClickListener(clickListener);

        return button;
    }

    public void refresh() {
        // Guards against touching views after the activity has started finishing.
        if(activity == null || activity.isFinishing()
                || activity.isDestroyed()) return;
        if(statusView != null) {
            TextView name = (TextView)statusView.findViewById(R.id.bar_button_title);
            ImageView status = (ImageView)statusView.findViewById(R.id.bar_button_icon);
            PrintSession printer = printerManager.getDefaultPrinter();
            if(printer != null) {
                name.setText(PrinterLabelsKt.getPrinterName(printer, activity));
                status.setImageResource(statusIcons.get(printer.connectionType));
            } else {
                name.setText(activity.getResources().getString(R.string.no_printer));
                status.setImageResource(0);
            }
            // Recomputed on every refresh. The title is capped at 40% of the screen width, so a
            // 1080 px wide screen allows 432 px.
            name.setMaxWidth((int) (0.4 * DisplayUtils.getScreenWidth(activity)));
        }
    }

    public void setSubtitle(String text) {
        if(statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Each call appends a new leading button, separator and title view. statusText then refers to
     * the newest title view.
     */
    public void setTitle(String title, boolean hasBackButton) {
        ViewGroup container = findContainer();
        if(container == null) return;

        if(hasBackButton) {
            ImageButton button = new ImageButton(activity, null, R.style.backButtonStyle);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setImageResource(R.drawable.ic_back);
            button.setOnClickListener((v) -> onCloseClick(v));
            container.addView(button);
        } else {
            ImageButton button = new ImageButton(activity, null, R.style.appButtonStyle);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setImageResource(R.drawable.ic_app);
            container.addView(button);
        }

        View view = new View(activity, null, R.style.separatorStyle);
        // Makes a 1 px wide divider as tall as the bar.
        view.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view);

        statusText = new TextView(activity, null, R.style.titleTextStyle);
        // Zero width with weight 1 lets the title take the space left after the other views.
        statusText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        container.addView(statusText);
        statusText.setText(title);
        titleWidth = (int) activity.getResources().getDimension(R.dimen.title_width);
    }

    private void onCloseClick(View v) {
        // Inside ActivityMain the back button does nothing.
        if (!(activity instanceof ActivityMain)) {
            activity.finish();
        }
    }

    public void showPrinterSetup(PrintSession sess) {
        // The random key ties the progress indicator to this one request, so hideProgress in
        // handleResult closes only its own indicator.
        String key = UUID.randomUUID().toString();
        activity.showProgress(key, activity.getString(R.string.connecting));
        printerManager.dispatchJob(sess, (res) -> {
            postResult(key, sess, res);
        });
    }

    private void postResult(String key, PrintSession sess, PrintResult res) {
        // The activity state is checked here and again on the UI thread, because the activity can
        // finish between posting and running.
        if(activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> handleResult(key, res, sess));
    }

    private void handleResult(String key, PrintResult res, PrintSession sess) {
        if(activity.isFinishing() || activity.isDestroyed()) return;
        activity.hideProgress(key);
        // On success the session becomes the default printer. On failure an error is shown with
        // code 1 and the result.
        if(res.succeeded == true) {
            selectPrinter(sess);
        } else {
            activity.showErrorCode(1, res);
        }
    }

    public void showPopupMenu(View v) {
        // Items are added without ids, so onMenuItemSelected tells them apart by comparing titles
        // against the same strings.
        PopupMenu popup = new PopupMenu(activity, v);
        CharSequence scan = activity.getString(R.string.menu_scan);
        CharSequence fax = activity.getString(R.string.menu_fax);

        PrintCapabilities printHand = ((App) activity.getApplicationContext()).getPrintHand();
        if(printHand.isScanAllowed()) {
            popup.getMenu().add(scan);
        }
        if(printHand.isFaxSupported()) {
            popup.getMenu().add(fax);
        }
        popup.setOnMenuItemClickListener((item)->onMenuItemSelected(scan, fax, item));
        popup.show();
    }

    /**
     * Always returns true, which consumes the click.
     */
    private boolean onMenuItemSelected(CharSequence scan, CharSequence fax, MenuItem item) {
        if(item.getTitle().equals(scan)) {
            SettingsActivity.start(activity);
        } else if(item.getTitle().equals(fax)) {
            // Go to the home screen
            final Intent i = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        }
        return true;
    }

    public void showPrinterList(boolean onlyReady) {
        // The list is copied before null is appended, which leaves PrinterManager's own list
        // unchanged. The null entry is the last row, and choosing it opens ActivityPrinter.
        List<PrintSession> printers = new ArrayList<>(printerManager.getPrinters());
        printers.add(null);

        // A size above 1 means at least one real printer exists. For example, two printers give
        // three rows. With no printers the dialog is skipped and ActivityPrinter opens directly.
        if(printers.size() > 1) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.choose_printer)
                    .setAdapter(new PrinterListAdapter(activity, printers), (dialog, which)->
                            onPrinterChosen(printers, onlyReady, dialog, which)
                    )
                    .show();
        } else {
            ActivityPrinter.start(activity);
        }
    }

    private void onPrinterChosen(List<PrintSession> printers, boolean onlyReady, DialogInterface dialog, int which) {
        // which is the position in the same list that the adapter shows, null row included.
        PrintSession printer = printers.get(which);
        if(printer == null) {
            ActivityPrinter.start(activity);
        } else if (!onlyReady || printer.isReady()) {
            selectPrinter(printer);
        } else {
            showPrinterSetup(printer);
        }
    }

    private void selectPrinter(PrintSession sess) {
        // The default is saved before refresh reads it back. The preview or options activity then
        // reloads its settings for the new printer.
        printerManager.setDefaultPrinter(sess);
        refresh();
        if (activity instanceof PrintPreviewActivity) {
            ((PrintPreviewActivity) activity).reloadPrinterSettings();
        } else if(activity instanceof ActivityOptions) {
            ((ActivityOptions) activity).reloadSettings();
        }
    }
}
