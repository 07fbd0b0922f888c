/*
 * Shows a print preview of the document passed in by the launching intent. The pages appear as a
 * horizontal strip of images, next to a panel with file details and the chosen printer and render
 * options, and the checked pages can be sent to print. A PageController does the loading,
 * rendering and printing, and reports back by posting numbered messages to PreviewHandler. The
 * handler turns each message code into a UI step, such as redrawing pages, asking for a password,
 * offering library installs or showing the print result. The controller is passed as a Parcelable
 * to the options and single-page screens and to saved state, and each copy that comes back gets
 * this activity and the handler set again. The imageUpdated flag holds the need to clear the page
 * cache from the moment a page change is seen until the next render.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.DisplayUtils;
import app.ui.NetworkUtils;

import com.torrofen.printhand.PrintHandConfig;
import com.torrofen.printhand.print.preview.PageController;
import com.torrofen.printhand.print.preview.PreviewIntentData;
import com.torrofen.printhand.rendering.PageSource;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintSuccess;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintTest;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printhand.ui.dialog.PagesDialogFragment;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printhand.ui.widget.PageListAdapter;
import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printhand.util.CarrierUtils;
import com.torrofen.printhandutils.SettingsLauncher;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.hammermill.premium.R;

import java.lang.ref.WeakReference;

import logging.ErrorLogger;
import util.OptionFormatter;

/**
 * Host screen for the preview; members it uses without declaring them, such as showError,
 * showProgress, showConnectionDialog or getTitleBar, come from HostActivity.
 */
public class ActivityPreviewV2 extends HostActivity {

    /**
     * Holds the document state; it is replaced by a whole new instance when saved state or the
     * options screen hands back a parcelled copy, so code should read this field at the moment of
     * use rather than keep its own reference.
     */
    private PageController controller;
    /**
     * Page strip in multiple-choice mode; its checked positions are the pages that the print
     * button sends.
     */
    private HorizontalListView previewList;
    private PageListAdapter previewAdapter;
    /**
     * True when pages changed since the last render and the page image cache must be cleared at
     * the next one; renderPreview resets it.
     */
    private boolean imageUpdated;
    /**
     * Height left for the strip, computed once in onCreate; it is also the base for the page image
     * size in renderPreview.
     */
    private int previewHeight;

    /**
     * Second element of DisplayUtils.getUsableSize, used as the upper bound of the strip width in
     * landscape.
     */
    private int screenWidth;
    /**
     * The PreviewHandler made in onCreate; it is given to every controller instance so their
     * messages land on this activity.
     */
    private Handler handler;

    /**
     * Builds or restores the controller, wires the page strip, measures the room for pages and
     * hands the intent's document source to the controller; drawing the strip waits for the
     * controller's ready message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_v2);
        // Small screens switch the host into phone mode; large screens leave the inherited value
        // as it is.
        if (!DisplayUtils.isLargeScreen(this)) {
            phoneMode = true;
        }

        getTitleBar().setTitle(getResources().getString(R.string.label_preview));

        // The handler must exist before the controller branch below, because both branches pass it
        // on.
        handler = new PreviewHandler(this);
        // A fresh start builds the controller from the intent; a recreation restores the parcelled
        // one along with the imageUpdated flag, so a pending cache clear survives a rotation.
        if (savedInstanceState == null) {
            controller = new PageController(getIntent());
            controller.setActivity(this);
            controller.setHandler(handler);
        } else {
            // Activity and handler are set again on the restored controller so it reports to this
            // instance and its new handler, not to the destroyed one.
            controller = savedInstanceState.getParcelable("controller");
            controller.setActivity(this);
            controller.setHandler(handler);
            imageUpdated = savedInstanceState.getBoolean("image_updated");
        }
        showMenu = false;

        screenName = "preview";

        // Many pages can be checked at once; the print button sends the whole checked set.
        previewList = (HorizontalListView) findViewById(R.id.h_list_view);
        previewList.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
        previewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Tapping a page opens the single-page preview with a parcelled copy of the controller
            // and the tapped index; that screen is started without asking for a result.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent()
                        .putExtra("controller", controller)
                        .putExtra("page_num", position)
                        .setClass(ActivityPreviewV2.this, ActivityPagePreviewV2.class);
                startActivity(intent);
            }
        });
        // Each view the strip discards is cast to PageView and recycled, so the adapter must only
        // ever hand out PageView items.
        previewList.setRecyclerListener(new HorizontalListView.RecyclerListener() {

            public void onViewRecycled(View view) {
                ((PageView) view).recycle();
            }
        });

        // The first element feeds the strip height and the second the width bound. The margin is
        // 20 dp on large screens and 40 dp on phones. For example, a usable height of 1920 px, a
        // 150 px title bar and density 3 on a phone give 1920 - 150 - 120 = 1650 px.
        int[] screenSize = DisplayUtils.getUsableSize(this);
        screenWidth = screenSize[1];
        previewHeight = screenSize[0] - getTitleBar().getHeight() - (int) ((DisplayUtils.isLargeScreen(this) ? 20 : 40) * PrintHandConfig.density);
        // Every use of PreviewIntentData in this class calls parse before reading a getter; here
        // it supplies the source type and source for the controller.
        PreviewIntentData packageInfo = new PreviewIntentData(this, this.getIntent());
        packageInfo.parse();
        controller.setSource(packageInfo.getSourceType(), packageInfo.getSource());
    }

    /**
     * Saves the controller and the flag under the same keys onCreate reads back; renaming a key on
     * one side breaks restoration.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("controller", controller);
        outState.putBoolean("image_updated", imageUpdated);
    }

    @Override
    public void onResume() {
        // Each return to the screen reloads with false, unlike the forced reload(true) used after
        // a password, library or image change. It also redraws the options panel, so edits made on
        // other screens show up.
        super.onResume();
        controller.reload(false);
        refreshOptions();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish releases the controller; a recreation for a configuration change is
        // not finishing, and its parcelled state is restored in the new instance.
        super.onDestroy();
        if (isFinishing()) {
            this.controller.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the options screen started from bindPreviewInfo; its result carries
        // the edited controller, which replaces the current one and is rewired. Other codes, such
        // as the 15 used for network settings, cause no action here.
        if (requestCode == 1) {
            controller = data.getParcelableExtra("controller");
            controller.setActivity(this);
            controller.setHandler(handler);
            // The flag is only ever raised here, never cleared, so an update that was pending
            // before the options screen stays pending.
            if (data.getBooleanExtra("image_updated", false)) {
                imageUpdated = true;
            }
        }
    }

    /**
     * Returns whichever instance is current; it can change after onActivityResult.
     */
    public PageController getController() {
        return controller;
    }

    /**
     * The checked pages are read live from the strip; positions are page indexes as given to the
     * adapter.
     */
    public SparseBooleanArray getCheckedPositions() {
        return previewList.getCheckedItemPositions();
    }

    /**
     * Entry point for code that changed page images: it forces a reload, redraws options and marks
     * the cache for clearing at the next render.
     */
    public void markImageUpdated() {
        this.imageUpdated = true;
        controller.reload(true);
        refreshOptions();
    }

    /**
     * Rebuilds the options panel, resizes the strip for the current orientation and rebinds the
     * file details. It returns early while the activity is finishing, so no views or fragments are
     * touched during teardown.
     */
    private void refreshOptions() {
        if (isFinishing()) {
            return;
        }
        // Layouts that contain an inline options list get one name and value row per option;
        // layouts without it host OptionsFragment instead.
        LinearLayout layout = (LinearLayout) ((ViewGroup) findViewById(R.id.preview_dashboard)).findViewById(R.id.options);
        if (layout != null) {
            layout.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Printer options come first and only when a printer is set; render options always
            // follow.
            if (controller.hasPrinter()) {
                for (com.torrofen.printservice.Option option : controller.getPrinterOptions()) {
                    // Each row has its own try block, so an option that fails to format is
                    // reported and skipped while the remaining rows are still shown.
                    try {
                        ViewGroup layoutOption = (ViewGroup) layoutInflater.inflate(R.layout.preview_option, null);
                        ((TextView) layoutOption.findViewById(R.id.item_name)).setText(option.getName() + ":");
                        ((TextView) layoutOption.findViewById(R.id.item_value)).setText(OptionFormatter.formatValue(ActivityPreviewV2.this, option.getValue()));
                        layout.addView(layoutOption);
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                    }
                }
            }
            for (Option option : controller.getRenderOptions()) {
                try {
                    ViewGroup layoutOption = (ViewGroup) layoutInflater.inflate(R.layout.preview_option, null);
                    ((TextView) layoutOption.findViewById(R.id.item_name)).setText(option.getTitle() + ":");
                    ((TextView) layoutOption.findViewById(R.id.item_value)).setText(option.getSelectedLabel());
                    layout.addView(layoutOption);
                } catch (Exception e) {
                    ErrorLogger.report(e);
                }
            }
        } else {
            // Any old OptionsFragment is removed and a new one added in one transaction, so the
            // panel is replaced rather than stacked.
            FragmentManager fm = getSupportFragmentManager();
            OptionsFragment optionsFragment = (OptionsFragment) fm.findFragmentById(R.id.fragment_options_holder);
            FragmentTransaction ft = fm.beginTransaction();
            if (optionsFragment != null) {
                ft.remove(optionsFragment);
            }
            ft.add(R.id.fragment_options_holder, OptionsFragment.newInstance());
            ft.commit();
        }

        // Landscape fills the height and caps the width at the device width less 240 dp, and also
        // at screenWidth. Portrait takes the full device width and the fixed previewHeight. For
        // example, a landscape device 2400 px wide at density 3 gets min(2400 - 720, screenWidth).
        ViewGroup.LayoutParams layoutParams1 = previewList.getLayoutParams();
        int deviceWidth = DisplayUtils.getScreenWidth(this);
        boolean landscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        layoutParams1.height = landscapeOrientation ? ViewGroup.LayoutParams.MATCH_PARENT : previewHeight;
        layoutParams1.width = landscapeOrientation ? Math.min(deviceWidth - (int) (PrintHandConfig.density * 240), screenWidth) : deviceWidth;
        previewList.setLayoutParams(layoutParams1);
        bindPreviewInfo();
    }

    /**
     * Fills the file panel from the intent and wires the options and print buttons; it is called
     * from refreshOptions, so it runs on each resume and on each ready message.
     */
    private void bindPreviewInfo() {
        ImageView fileIcon = (ImageView) findViewById(R.id.file_icon);
        TextView prefix = (TextView) findViewById(R.id.preview_prefix);
        TextView name = (TextView) findViewById(R.id.preview_name);
        TextView description = (TextView) findViewById(R.id.preview_description);

        PreviewIntentData packageInfo = new PreviewIntentData(this, this.getIntent());
        packageInfo.parse();

        fileIcon.setImageResource(packageInfo.getIconResource());

        String prefixValue = packageInfo.getPrefix();
        // Prefix and name are hidden when the intent gives none, so the panel closes up around
        // them.
        if (prefixValue != null) {
            prefix.setVisibility(View.VISIBLE);
            prefix.setText(prefixValue);
        } else {
            prefix.setVisibility(View.GONE);
        }

        String nameValue = packageInfo.getName();
        if (nameValue != null) {
            name.setVisibility(View.VISIBLE);
            name.setText(nameValue);
        } else {
            name.setVisibility(View.GONE);
        }

        String descriptionValue = packageInfo.getDescription();
        // When the intent gives no description, a page count is shown instead: the controller's
        // count once it is ready, else 0.
        if (descriptionValue == null) {
            if (controller.isReady()) {
                descriptionValue = String.format(getResources().getString(R.string.label_pages), controller.getPageCount());
            } else {
                descriptionValue = String.format(getResources().getString(R.string.label_pages), 0);
            }
        }
        description.setVisibility(View.VISIBLE);
        description.setText(descriptionValue);

        LinearLayout layout = (LinearLayout) findViewById(R.id.options);
        // Without the inline options list the options button is hidden, since in that layout
        // OptionsFragment shows the options on screen.
        if (layout == null) {
            findViewById(R.id.button_options).setVisibility(View.GONE);
        } else {
            // Opens the options screen with a parcelled controller and request code 1, which
            // onActivityResult matches to take the edited controller back.
            findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Intent intent = new Intent()
                            .putExtra("controller", controller)
                            .setClass(ActivityPreviewV2.this, ActivityOptionsV2.class);
                    startActivityForResult(intent, 1);
                }
            });
        }

        // Print sends the strip's checked positions as they are at the moment of the click, not at
        // bind time.
        findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                controller.print(previewList.getCheckedItemPositions());
            }
        });
    }

    /** The document could not be rendered; {@code code} is the renderer's error. */
    void showRenderError(int code) {
        // The code is appended in brackets after the generic internal error text, for example "
        // (12)" for code 12.
        showError(getString(R.string.internal_error) + " (" + code + ")");
    }

    /** The premium check failed: offers to check again (DialogFragmentTryAgain). */
    void tryAgain() {
        new DialogFragmentTryAgain().show(getSupportFragmentManager(), "DialogFragmentTryAgain");
    }

    /** The end of a print job: pages printed of the pages sent (the print result dialog), and the driver's detail if any. */
    void showPrintResult(boolean canceled, int pagesCount, int pagesPrinted, String detail) {
        // A result that arrives once the activity is finishing or destroyed is dropped, so no
        // dialog is committed on a closing activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        DialogFragmentPrintSuccess.newInstance(canceled, pagesCount, pagesPrinted)
                .show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
        // The detail is shown as a separate message after the dialog; null means there is no
        // detail.
        if (detail != null) {
            showMessage(detail);
        }
    }

    /** A print job ended: anything but success or a cancel is shown as an error. */
    protected void onPrintFinished(Result result) {
        // OK and CANCEL end here without further steps; any other result is passed to showResult.
        if (result != Result.OK && result != Result.CANCEL) {
            showResult(result);
        }
    }

    /** A print result as text: its name (the same in every language when {@code localized} is false). */
    String getResultString(Result result, boolean localized) {
        return result.name();
    }

    /** A result type as text: the driver's message when {@code localized} and there is one, else its name. */
    String getResultTypeString(ResultType type, boolean localized) {
        String message = type.getMessage();
        // An empty message counts as none, so the name is used; when localized is false the name
        // is returned whatever the message.
        return localized && message != null && message.length() > 0 ? message : type.name();
    }

    /**
     * Asks to install the render libraries; reinstall only changes the message text. OK installs
     * when the network is up, with a first argument that is true unless the only-render choice is
     * checked; otherwise it opens the network setup help.
     */
    private void showInstallLibsDialog(boolean reinstall) {
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.install_libs_dialog, null);
        final RadioButton onlyRender = (RadioButton) dialogView.findViewById(R.id.only_render);
        ((TextView) dialogView.findViewById(R.id.install_message)).setText(reinstall ? R.string.dialog_reinstall_render_text : R.string.dialog_install_render_text);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(dialogView)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_user_action_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        if (NetworkUtils.isNetworkConnected(ActivityPreviewV2.this)) {
                            controller.installLibraries(!onlyRender.isChecked(), true, false);
                        } else {
                            showInternetSetupDialog();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog pa = b.create();
        pa.show();
    }

    /**
     * Offers a fonts install; Yes installs with (true, false, false) when online. Both No and the
     * don't-show-again confirm force a reload, so the preview is rebuilt either way.
     */
    private void showInstallFontsDialog() {
        new InstallDriverDialogBuilder(this, getString(R.string.dialog_install_fonts_text), R.string.button_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (NetworkUtils.isNetworkConnected(ActivityPreviewV2.this)) {
                    controller.installLibraries(true, false, false);
                } else {
                    showInternetSetupDialog();
                }
            }
        }, 0)
                .addDontShowAgain(getString(R.string.label_check_dontshow), "install_fonts_dont_show", new InstallDriverDialogBuilder.MessageDialogCallback() {

                    public void onConfirm() {
                        controller.reload(true);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        controller.reload(true);
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_user_action_title)
                .show();
    }

    /**
     * Explains a missing connection. When settings are restricted, an OK-only notice is shown, and
     * a connection dialog is shown in every case. Wifi-only devices get one choice that opens
     * wireless settings; other devices also get a choice that opens data roaming settings.
     */
    private void showInternetSetupDialog() {
        if (CarrierUtils.isSettingsRestricted()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_setup)
                    .setMessage(R.string.wizard_text_no_internet)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    })
                    .create().show();
        }
        if (CarrierUtils.isWifiOnly()) {
            showConnectionDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    SettingsLauncher.openWirelessSettings(ActivityPreviewV2.this, 0);
                }
            }, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
        } else {
            showConnectionDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    // Request code 15 goes with the wireless settings call here and with the
                    // roaming chooser below; onActivityResult takes no action on it.
                    SettingsLauncher.openWirelessSettings(ActivityPreviewV2.this, 15);
                }
            }, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    startActivityForResult(Intent.createChooser(new Intent("android.settings.DATA_ROAMING_SETTINGS"), getResources().getString(R.string.error_open_data_roaming_settings)), 15);
                }
            }, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
        }
    }

    /**
     * A "fonts" request gets the fonts dialog; any other type, null included, gets the render
     * library install dialog.
     */
    private void handleLibraryRequired(String type) {
        if ("fonts".equals(type)) {
            showInstallFontsDialog();
        } else {
            showInstallLibsDialog(false);
        }
    }

    /**
     * Uses the same dialog layout as the install one, with the library choice group hidden; OK
     * installs with (false, true, true) when online.
     */
    private void showAlternativeLibsDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.install_libs_dialog, null);
        final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.choose_libs);
        ((TextView) dialogView.findViewById(R.id.install_message)).setText(R.string.dialog_install_alternative_render);
        rg.setVisibility(View.GONE);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(dialogView)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_user_action_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        if (NetworkUtils.isNetworkConnected(ActivityPreviewV2.this)) {
                            controller.installLibraries(false, true, true);
                        } else {
                            showInternetSetupDialog();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog pa = b.create();
        pa.show();
    }

    /**
     * Reinstall reuses the install dialog with its reinstall text.
     */
    private void showReinstallLibsDialog() {
        showInstallLibsDialog(true);
    }

    /**
     * Builds a fresh adapter sized from previewHeight and the page ratio, and swaps it into the
     * strip. The strip's own saved state is carried across the swap. With clearPages, the page
     * cache is emptied first so images of the old pages aren't reused.
     */
    private void renderPreview(boolean clearPages) {
        // The flag is cleared whether or not the cache is, because this render reflects the latest
        // pages.
        imageUpdated = false;

        // set page's width and height
        PrintHandConfig.getInstance().pageWidth = previewHeight - (int) (PrintHandConfig.density * 40);
        // Page width is the strip height less 40 dp, and page height is the width times the page
        // ratio, truncated. For example, a 1650 px strip at density 3 gives a width of 1530 and,
        // at a ratio of 1.5, a height of 2295. Both go into the shared PrintHandConfig instance,
        // so anything else reading it sees the same size.
        PrintHandConfig.getInstance().pageHeight = (int) (PrintHandConfig.getInstance().pageWidth * controller.getPageRatio());

        int pageImageWidth = PrintHandConfig.getInstance().pageWidth;
        int pageImageHeight = PrintHandConfig.getInstance().pageHeight;

        if (clearPages) {
            // clearCache is called on the class, so the cache it empties is shared by all
            // PageListAdapter instances.
            PageListAdapter.clearCache();
        }

        // set page list adapter
        Parcelable listState = previewList.onSaveInstanceState();
        // The adapter asks the controller for each page by index, passing false as the second
        // argument. The constructor takes the height before the width.
        previewAdapter = new PageListAdapter(this, new PageListAdapter.PageProvider() {

            public PageSource getPage(int pageNum) {
                return controller.getPage(pageNum, false);
            }
        }, controller.getPageCount(), pageImageHeight, pageImageWidth);
        previewList.setAdapter(previewAdapter);
        previewList.onRestoreInstanceState(listState);
    }

    /**
     * Asks for the document password with the login label and field hidden. The dialog is not
     * cancelable; OK stores the password in the controller and forces a reload, while Cancel only
     * closes the dialog.
     */
    private void showPasswordDialog() {
        LayoutInflater flater = LayoutInflater.from(this);
        final View view = flater.inflate(R.layout.dialog_authorization, null);
        view.findViewById(R.id.login_label).setVisibility(View.GONE);
        view.findViewById(R.id.login_edit).setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.label_password_required)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
                        controller.setPassword(password);
                        controller.reload(true);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * Built in onCreate, so it handles messages on the main thread's looper, and maps the
     * controller's numeric message codes to UI steps. It holds the activity through a weak
     * reference, so a queued message doesn't keep a destroyed activity alive; once the activity is
     * collected, messages are dropped.
     */
    private static class PreviewHandler extends Handler {

        private WeakReference<ActivityPreviewV2> activityRef;

        public PreviewHandler(ActivityPreviewV2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only collection of the activity stops a message here; there is no check for
            // finishing.
            final ActivityPreviewV2 activity = activityRef.get();
            if (activity != null) {
                // The switch value is the message code the controller posts; each case prints its
                // name to standard output before acting.
                switch (msg.what) {
                    case 1: {
                        System.out.println("!! MESSAGE_IMAGE_UPDATED");
                        // Pages changed: redraw now with a cache clear when the controller is
                        // ready, else keep the flag for the ready message.
                        if (activity.controller.isReady()) {
                            activity.renderPreview(true);
                        } else {
                            activity.imageUpdated = true;
                        }
                        break;
                    }
                    case 2: {
                        System.out.println("!! MESSAGE_OPTIONS_UPDATED");
                        break;
                    }
                    case 3: {
                        System.out.println("!! MESSAGE_READY");
                        // Ready: rebuild the options, then render, clearing the cache only if an
                        // update was flagged since the last render.
                        activity.refreshOptions();
                        activity.renderPreview(activity.imageUpdated);
                        break;
                    }
                    case 4: {
                        System.out.println("!! MESSAGE_ERROR");
                        Bundle data = msg.getData();
                        // Only errors whose boolean flag in the data is set are shown, together
                        // with the int code; other errors show nothing here.
                        int resultCode = data.getInt("error");
                        boolean code = data.getBoolean("is_k2render");
                        if (code) {
                            activity.showRenderError(resultCode);
                        }
                        break;
                    }
                    case 5: {
                        System.out.println("!! MESSAGE_PERMISSION_REQUIRED");
                        break;
                    }
                    case 6: {
                        System.out.println("!! MESSAGE_LIBRARY_REQUIRED_INSTALL");
                        // The message object is the library type string that handleLibraryRequired
                        // checks.
                        activity.handleLibraryRequired((String) msg.obj);
                        break;
                    }
                    case 7: {
                        System.out.println("!! MESSAGE_LIBRARY_REQUIRED_REINSTALL");
                        activity.showReinstallLibsDialog();
                        break;
                    }
                    case 8: {
                        System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE");
                        activity.showAlternativeLibsDialog();
                        break;
                    }
                    case 9: {
                        System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE_REINSTALL");
                        // Handled exactly like code 8.
                        activity.showAlternativeLibsDialog();
                        break;
                    }
                    case 10: {
                        System.out.println("!! MESSAGE_PASSWORD_REQUIRED");
                        activity.showPasswordDialog();
                        break;
                    }
                    case 11: {
                        System.out.println("!! MESSAGE_SHOW_PROGRESS");
                        activity.showProgress();
                        break;
                    }
                    case 12: {
                        System.out.println("!! MESSAGE_UPDATE_PROGRESS");
                        // arg1 carries the progress value.
                        activity.updateProgress(msg.arg1);
                        break;
                    }
                    case 13: {
                        System.out.println("!! MESSAGE_HIDE_PROGRESS");
                        activity.hideProgress();
                        break;
                    }
                    case 14: {
                        System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
                        // A finished install forces a reload so the controller loads the document
                        // again.
                        activity.controller.reload(true);
                        break;
                    }
                    case 15: {
                        System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
                        activity.showError(activity.getString(R.string.error_cant_install_render_library));
                        break;
                    }
                    case 16: {
                        System.out.println("!! MESSAGE_PRINTER_NOT_INSTALLED");
                        // OK opens printer setup from the title bar; Cancel only closes the
                        // dialog.
                        new InstallDriverDialogBuilder(activity, activity.getString(R.string.label_setup_printer_first), R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.getTitleBar().showPrinterSetup(null, false);
                            }
                        }, R.string.button_cancel).show();
                        break;
                    }
                    case 17: {
                        System.out.println("!! MESSAGE_LICENSE_ERROR_DENOVIX");
                        // OK only closes this license error notice.
                        new InstallDriverDialogBuilder(activity, activity.getString(R.string.label_denovix_license_error), R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }, 0).show();
                        break;
                    }
                    case 18: {
                        System.out.println("!! MESSAGE_PRINT_TEST");
                        // Opens the test print dialog with isScan set to false.
                        DialogFragmentPrintTest printTest = new DialogFragmentPrintTest();
                        Bundle printTestArgs = new Bundle();
                        printTestArgs.putBoolean("isScan", false);
                        printTest.setArguments(printTestArgs);
                        printTest.show(activity.getSupportFragmentManager(), DialogFragmentPrintTest.TAG);
                        break;
                    }
                    case 19: {
                        System.out.println("!! MESSAGE_TRY_AGAIN");
                        activity.tryAgain();
                        break;
                    }
                    case 20: {
                        System.out.println("!! MESSAGE_SELECT_PAGES");
                        Bundle bundle = msg.getData();
                        // The data carries whether some pages are selected, whether a print range
                        // is on and the allowed page value, passed in that order to
                        // PagesDialogFragment.
                        PagesDialogFragment.newInstance(
                                bundle.getBoolean("some_pages_selected"),
                                bundle.getBoolean("print_range_enabled"),
                                bundle.getInt("page_allowed")
                        ).show(activity.getSupportFragmentManager(), "dialogFragmentPages");
                        break;
                    }
                    case 21: {
                        System.out.println("!! MESSAGE_PRINT_START");
                        activity.showProgress(activity.getString(R.string.label_processing));
                        break;
                    }
                    case 22: {
                        System.out.println("!! MESSAGE_PRINT_START_JOB");
                        // Codes 22 and 25 open and close a job; codes 23 and 24 report the page
                        // index, and for 24 also the percent, from the message data.
                        activity.setJobState(true);
                        break;
                    }
                    case 23: {
                        System.out.println("!! MESSAGE_PRINT_PREPARE_PAGE");
                        activity.updatePage(msg.getData().getInt("page_num"));
                        break;
                    }
                    case 24: {
                        System.out.println("!! MESSAGE_PRINT_UPDATE_PROGRESS_PAGE");
                        activity.updatePageProgress(msg.getData().getInt("page_num"), msg.getData().getInt("percent"));
                        break;
                    }
                    case 25: {
                        System.out.println("!! MESSAGE_PRINT_FINISH_JOB");
                        activity.setJobState(false);
                        break;
                    }
                    case 26: {
                        System.out.println("!! MESSAGE_PRINT_FINISH");
                        activity.hideProgress();
                        // obj is a Pair of the Result and a Boolean telling whether a print range
                        // was on; arg1 is the pages count and arg2 the pages printed.
                        Result result = (Result) (((Pair) msg.obj).first);
                        Boolean printRangeEnabled = (Boolean) (((Pair) msg.obj).second);
                        // The intent is parsed here only to learn whether the caller expects a
                        // result.
                        PreviewIntentData packageInfo = new PreviewIntentData(activity, activity.getIntent());
                        packageInfo.parse();
                        // When the caller asked for a result, the outcome goes back in the result
                        // intent and the screen closes without any dialog; resultString and
                        // resultTypeString use the unlocalized forms.
                        if (packageInfo.isReturnResult()) {
                            Intent data = new Intent();
                            data.putExtra("result", result.toString());
                            data.putExtra("resultString", activity.getResultString(result, false));
                            data.putExtra("resultType", result.getType().toString());
                            data.putExtra("resultTypeString", activity.getResultTypeString(result.getType(), false));
                            data.putExtra("resultDetailedMessage", result.getType().getMessage());
                            data.putExtra("pagesCount", msg.arg1);
                            data.putExtra("pagesPrinted", msg.arg2);
                            activity.setResult(RESULT_OK, data);
                            activity.finish();
                        } else {
                            // The print result dialog shows for a cancel, or for success when no
                            // print range was on. Success with a range shows nothing more, and
                            // other results reach showResult through onPrintFinished. For example,
                            // Result.OK with the range on shows no dialog.
                            if ((result == Result.CANCEL) || ((!printRangeEnabled && (result == Result.OK)))) {
                                String resultDetailedDescription = result.getType().getMessage();
                                // A null or empty driver message means no extra detail line.
                                if (resultDetailedDescription == null || resultDetailedDescription.equals("")) {
                                    activity.showPrintResult(result == Result.CANCEL, msg.arg1, msg.arg2, null);
                                } else {
                                    activity.showPrintResult(result == Result.CANCEL, msg.arg1, msg.arg2, resultDetailedDescription);
                                }
                            }
                            activity.onPrintFinished(result);
                        }
                        break;
                    }
                    case 27: {
                        System.out.println("!! MESSAGE_INCORRECT_RANGE");
                        Toast.makeText(activity, R.string.toast_incorrect_print_range, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 28: {
                        System.out.println("!! MESSAGE_NO_WIFI_ETHERNET");
                        // arg1 is a protocol number: 0, 9 or 10 picks the first wifi-required
                        // text, and any other value picks the second. obj is an optional Runnable
                        // run by the print-anyway paths.
                        int protocol = msg.arg1;
                        final Runnable onContinue = (Runnable) msg.obj;
                        InstallDriverDialogBuilder dialog = new InstallDriverDialogBuilder(
                                activity,
                                activity.getString(protocol == 0 ||
                                        protocol == 9 || protocol == 10 ?
                                        R.string.label_ethernet_enabled_wifi_required :
                                        R.string.label_ethernet_enabled_smb_wifi_required),
                                R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingsLauncher.openWirelessSettings(activity, 0);
                            }
                        }, R.string.button_cancel);
                        dialog.addDontShowAgain(
                                activity.getString(R.string.label_check_dontshow) + ", " + activity.getString(R.string.button_print_anyway).toLowerCase(),
                                "dont_show_ethernet_check_dialog",
                                new InstallDriverDialogBuilder.MessageDialogCallback() {

                                    @Override
                                    public void onConfirm() {
                                        if (onContinue != null) {
                                            onContinue.run();
                                        }
                                    }
                                });
                        // The dialog is not cancelable; both continue paths run the Runnable only
                        // when it isn't null.
                        dialog.setCancelable(false);
                        dialog.setNeutralButton(R.string.button_print_anyway, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onContinue != null) {
                                    onContinue.run();
                                }
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 29: {
                        System.out.println("!! MESSAGE_NO_WIFI_NO_ETHERNET");
                        // Same protocol test as code 28, but there is no print-anyway path.
                        int protocol = msg.arg1;
                        new InstallDriverDialogBuilder(activity, activity.getString(protocol == 0 ||
                                protocol == 9 || protocol == 10 ?
                                R.string.label_wifi_required :
                                R.string.label_smb_wifi_required),
                                R.string.button_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SettingsLauncher.openWirelessSettings(activity, 0);
                                    }
                                }, R.string.button_cancel).show();
                        break;
                    }
                    case 30: {
                        System.out.println("!! MESSAGE_NO_BLUETOOTH");
                        // Restricted settings give an OK-only notice; otherwise OK opens a chooser
                        // for Bluetooth settings.
                        if (CarrierUtils.isSettingsRestricted()) {
                            new InstallDriverDialogBuilder(activity, activity.getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }, 0).show();
                        } else {
                            new InstallDriverDialogBuilder(activity, activity.getString(R.string.label_bluetooth_required), R.string.button_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(Intent.createChooser(new Intent("android.settings.BLUETOOTH_SETTINGS"), activity.getString(R.string.error_open_bluetooth_settings)));
                                }
                            }, R.string.button_cancel).show();
                        }
                        break;
                    }
                    default: {
                        // Unknown codes are only logged to standard output.
                        System.out.println("!! unknown message");
                        break;
                    }
                }
            }
        }
    }
}
