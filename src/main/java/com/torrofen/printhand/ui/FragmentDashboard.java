/*
 * Builds the main dashboard of print sources and opens whichever source the user taps. rebuildMenu
 * picks the sources the app config enables, plus a scan entry when the ready printer can scan.
 * addMenuItem keeps each entry's order and on/off flag in a "printhand_menu" table, and the sorted
 * entries are shown in the button holder. openItem sends each tap to a dedicated activity, the
 * system file picker, the details pane of a two-pane layout, or a details activity. The purchase
 * area is shown or hidden from the render session's premium state, which a listener watches
 * between onResume and onPause.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;

import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;

import app.premium.PremiumMode;
import app.ui.DisplayUtils;
import app.ui.MenuDbHelper;
import config.AppConfig;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import logging.ErrorLogger;

public class FragmentDashboard extends Fragment {

    // =====================================================================
    // Fields
    // =====================================================================

    HostActivity activity;
    /**
     * Rebuilt from scratch by every rebuildMenu call, and holds only the enabled entries, sorted
     * in FilterItemView's own order.
     */
    ArrayList<FilterItemView> menuItems;
    /**
     * Created once in onCreateView, before the first rebuildMenu, which opens a database from it
     * on every rebuild.
     */
    private MenuDbHelper dbHelper;
    /**
     * Open only during rebuildMenu: it is opened at the start and closed once all entries have
     * been added, and addMenuItem relies on it being open.
     */
    private SQLiteDatabase database;
    /**
     * Static, so it is shared by every instance of this fragment; the purchase listener and
     * updatePurchaseVisibility reach the current view through it.
     */
    static ViewGroup rootView;
    /**
     * Counts the candidate entries seen in the current rebuild, starting at -1 so the first one
     * gets 0. Disabled entries also consume a slot.
     */
    int menuPosition;
    boolean isTablet;
    /**
     * True when the host layout shows a visible details pane, as worked out in onActivityCreated;
     * it decides whether openItem fills that pane or starts an activity.
     */
    boolean detailsVisible;
    /**
     * Type id of the last opened entry, or "splash" for the default details screen in two-pane
     * mode.
     */
    String currentType;
    Button purchaseButton;
    /**
     * When set, the next onResume rebuilds the menu and then clears the flag.
     */
    public static boolean refreshPending = false;

    // =====================================================================
    // Listeners
    // =====================================================================

    /**
     * Told by the premium manager when the purchase state changes (possibly off the main thread);
     * the purchase area is updated on the main thread.
     */
    private final Function1<Boolean, Unit> purchaseListener = premium -> {
        // Read into a local once, so a concurrent onDestroyView clearing the static field cannot
        // make the null check and the post disagree. After the view is destroyed nothing is
        // posted.
        View root = rootView;
        if (root != null) {
            root.post(this::updatePurchaseVisibility);
        }
        return Unit.INSTANCE;
    };

    /**
     * Opens tapped nav item
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each entry's tag is its type id, set in addMenuItem.
            openItem((String) v.getTag());
        }
    };

    // =====================================================================
    // Fragment lifecycle
    // =====================================================================

    /**
     * Inflate layout
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored in the static field before rebuildMenu runs, because rebuildMenu looks up the
        // button holder through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);
        activity = (HostActivity) getActivity();
        isTablet = DisplayUtils.isLargeScreen(activity);
        // init db first
        dbHelper = new MenuDbHelper(activity);

        // dbHelper must already exist here, since rebuildMenu opens the database through it.
        rebuildMenu();
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {


                 // The premium mode decides the action: unless the app is unlocked by an embedded
                 // code, the payment dialog is shown; in that mode a print test is started
                 // instead.
                 App app = (App)requireContext().getApplicationContext();

                 // The store's billing is used unless the app is unlocked by an embedded code.
                 if(app.getRenderSession().getMode() != PremiumMode.EMBEDDED_CODE) {
                  new DialogFragmentPayment().show(getParentFragmentManager(), "Payment");
                 } else {
                     DialogFragmentTryAgain.startPrintTest(activity);
                 }

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Another instance may have replaced the shared static view in its own onCreateView.
        // Clearing it only when it still holds this fragment's view avoids cutting off the other
        // instance.
        if (rootView == getView()) {
            rootView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        App app = (App)requireContext().getApplicationContext();
        // Paired with the addListener in onResume, so the listener is registered only while the
        // fragment is resumed.
        app.getRenderSession().removeListener(purchaseListener);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes right away, because changes made while paused were not delivered to the
        // removed listener.
        updatePurchaseVisibility();
        App app = (App)requireContext().getApplicationContext();
        app.getRenderSession().addListener(purchaseListener);

        // A ready printer can make the scan entry appear, so the menu is rebuilt whenever one
        // exists, not only when a refresh was requested.
        if (refreshPending || (app.getPrintersManager().getReadyPrinter() != null)) {
            rebuildMenu();
            refreshPending = false;
        }
    }

    /**
     * Store current navigation selection
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "facebook" is never saved, so a restore cannot reopen that activity. onActivityCreated
        // also drops "scan" and "facebook" when they arrive from a saved state.
        if (!"facebook".equals(currentType)) {
            outState.putString("curType", currentType);
        }
    }

    // =====================================================================
    // Methods
    // =====================================================================
    /**
     * Adds new menu item if record for it doesn't exist(renews position in the
     * menu)
     *
     * @param id menu item id
     * @param iconId id of drawable resource
     * @param nameId id of string resource
     */
    private void addMenuItem(String id, int iconId, int nameId) {
        // The slot number is taken whether or not the entry ends up shown. For example, with files
        // and gallery enabled, files gets slot 0 and gallery slot 1.
        menuPosition++;
        int position = menuPosition;
        boolean enabled = true;

        // Selects all columns. Below, column 1 is read as the stored position and column 2 as the
        // enabled flag.
        Cursor cursor = database.query("printhand_menu", null, "id=?", new String[] { id }, null,
                null, null, null);
        if (!cursor.moveToFirst()) {
            // A new id is put into its slot and every stored row at or above that slot moves up
            // one. Example: files=0 and gallery=1 are stored, and scan now appears with slot 0;
            // files and gallery become 1 and 2, and scan is inserted at 0.
            database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= "
                    + menuPosition + ";");
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("position", position);
            cv.put("enabled", true);
            database.insert("printhand_menu", null, cv);
        } else {
            // An existing row is shown only if its flag is 1; in that case its stored position
            // replaces the slot count, so a saved order wins over the config order.
            enabled = cursor.getInt(2) == 1;
            if (enabled) {
                position = cursor.getInt(1);
            }
        }

        if (enabled) {
            FilterItemView filterItemView = new FilterItemView(getActivity(), iconId,
                    getResources().getString(nameId), null, position);
            filterItemView.setTag(id);
            // On small screens each entry gets weight 1, so the entries share the holder's space
            // equally.
            if (!isTablet) {
                filterItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            menuItems.add(filterItemView);
        }
        cursor.close();
    }

    /**
     * Reloads available menu items
     */
    private void rebuildMenu() {
        menuItems = new ArrayList<FilterItemView>();
        // Reset so that addMenuItem's first increment yields position 0.
        menuPosition = -1;

        database = dbHelper.getWritableDatabase();

        App app = (App) requireContext().getApplicationContext();
        AppConfig appConfig = app.getConfig();
        if (appConfig.isScanEnabled()) {
            PrinterBase currentDevice = app.getPrintersManager().getReadyPrinter();
            // Scan is offered only when scanning is configured and the ready printer is a Printer
            // that reports isSaneDevice and has a device attached.
            if (currentDevice instanceof Printer && ((Printer)currentDevice).isSaneDevice()) {
                Printer device = (Printer)currentDevice;
                // A printer with no device attached can't scan.
                boolean scanRestricted = device.hasNoDevice();
                if (!scanRestricted) {
                    addMenuItem("scan", R.drawable.icon_scan, R.string.scan);
                }
            }
        }

        if (appConfig.isFilesEnabled()) {
            addMenuItem("files", R.drawable.icon_files, R.string.files);
        }
        if (appConfig.isGalleryEnabled()) {
            addMenuItem("gallery", R.drawable.icon_gallery, R.string.gallery);
        }
        if (appConfig.isWebPagesEnabled()) {
            addMenuItem("web_pages", R.drawable.icon_web_pages, R.string.web_pages);
        }
        if (appConfig.isGoogleDocsEnabled()) {
            addMenuItem("google_docs", R.drawable.icon_google_drive,
                    R.string.google_drive);
        }
        if (appConfig.isMessagesEnabled()) {
            addMenuItem("messages", R.drawable.icon_messages, R.string.messages);
        }
        if (appConfig.isGmailEnabled()) {
            addMenuItem("gmail", R.drawable.icon_emails, R.string.gmail);
        }
        if (appConfig.isEmailsEnabled()) {
            addMenuItem("emails", R.drawable.icon_all_emails, R.string.email);
        }
        if (appConfig.isContactsEnabled()) {
            addMenuItem("contacts", R.drawable.icon_contacts, R.string.contacts);
        }
        if (appConfig.isCalendarEnabled()) {
            addMenuItem("calendar", R.drawable.icon_calendar, R.string.calendar);
        }
        if (appConfig.isCallLogEnabled()) {
            addMenuItem("call_log", R.drawable.icon_call_log, R.string.call_log);
        }
        if (appConfig.isLastPrintedEnabled()) {
            addMenuItem("last_printed", R.drawable.icon_last_printed, R.string.last_printed);
        }
        if (appConfig.isFacebookEnabled()) {
            addMenuItem("facebook", R.drawable.icon_facebook, R.string.facebook);
        }
        if (appConfig.isBoxEnabled()) {
            addMenuItem("box", R.drawable.icon_box, R.string.box);
        }
        if (appConfig.isDropboxEnabled()) {
            addMenuItem("dropbox", R.drawable.icon_dropbox, R.string.dropbox);
        }
        if (appConfig.isSkydriveEnabled()) {
            addMenuItem("skydrive", R.drawable.icon_skydrive, R.string.onedrive);
        }
        if (appConfig.isEvernoteEnabled() ) {
            addMenuItem("evernote", R.drawable.icon_evernote, R.string.evernote);
        }

        // Closed once all addMenuItem calls are done; a later rebuild opens it again.
        if (database != null) {
            database.close();
        }

        // FilterItemView defines the order. The entries were built with their positions, so the
        // displayed order can follow the stored table rather than the call order above.
        Collections.sort(menuItems);

        ViewGroup btnHolder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
        // The holder is emptied first, so repeated rebuilds on resume or configuration change do
        // not show entries twice.
        btnHolder.removeAllViews();

        for (FilterItemView item : menuItems) {
            item.setOnClickListener(itemClickListener);
            btnHolder.addView(item);
        }
    }

    void openItem(String type) {
        currentType = type;
        // The "facebook" and "scan" entries each have their own activity. Any details fragment is
        // first cleared and removed so the pane does not keep showing an older selection.
        if (currentType != null && currentType.equals("facebook")) {
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null) {
                details.onSelectionCleared();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityFacebook.class);
            intent.putExtra("type", currentType);
            intent.putExtra("isTablet", isTablet);
            startActivity(intent);
        } else if (currentType != null && currentType.equals("scan")) {
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null) {
                details.onSelectionCleared();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityScan.class);
            intent.putExtra("type", currentType);
            intent.putExtra("isTablet", isTablet);
            startActivity(intent);
        } else if (currentType != null && currentType.equals("files") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null) {
                details.onSelectionCleared();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();
            }

            Intent intent = new Intent();
            String[] mimsLocalFiles = { "application/pdf",
                    "application/msword",
                    "application/vnd.ms-word.document.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-excel",
                    "application/vnd.ms-excel.sheet.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.ms-powerpoint.presentation.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/haansofthwp",
                    "text/plain",
                    "image/bmp",
                    "image/gif",
                    "image/png",
                    "image/jpeg",
                    "image/webp",
                    };
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimsLocalFiles);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.setType("*/*");

            try {
                startActivityForResult(intent, 1015);
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent = Intent.createChooser(intent, null);
                startActivityForResult(intent, 1015);
            }
        } else if (detailsVisible) {
            // Checks the tapped entry and unchecks the rest. If the stored type has no entry in
            // the current menu, for example after a config change removed it, the pane falls back
            // to "splash".
            if (currentType != null && !"splash".equals(currentType)) {
                FilterItemView selected = (FilterItemView)rootView.findViewWithTag(currentType);
                if (selected != null) {
                    selected.setChecked(true);
                    for (FilterItemView fiv : menuItems) {
                        if (selected != fiv) {
                            fiv.setChecked(false);
                        }
                    }
                } else {
                    currentType = "splash";
                }
            }

            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);
            // The details fragment is replaced only when the type differs from the one already
            // shown, so tapping the current entry again does nothing.
            if (details == null || !currentType.equals(details.getType2())) {
                if(details!= null) {
                    details.onSelectionCleared();
                }
                Fragment fragment = FragmentDetails.createForTypeWithTablet(currentType, isTablet);
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();

                ft.replace(R.id.details, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // A failed commit, for example one made after state was saved, is logged rather
                // than allowed to crash the tap handler.
                try {
                    ft.commit();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        } else {
            // Opens details
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityDetails.class);
            intent.putExtra("type", currentType);
            startActivity(intent);
        }
    }
    /**
     * Hides the purchase area when the session is premium and shows it otherwise. Any failure,
     * such as requireContext throwing once the fragment is detached, is logged and leaves the view
     * unchanged.
     */
    public void updatePurchaseVisibility() {
        try {
            View purchaseContainer = rootView.findViewById(R.id.purchase_holder);
            App app = (App)requireContext().getApplicationContext();
            purchaseContainer.setVisibility(app.getRenderSession().isPremium() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
    @Override
   public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);

      // The menu is rebuilt because a configuration change can alter which entries are available
      // or how they are laid out.
      rebuildMenu();

       if (isTablet) {
           if (currentType != null && !"splash".equals(currentType)) {
               FilterItemView selected = (FilterItemView)rootView.findViewWithTag(currentType);
               if (selected != null) {
                   selected.setChecked(true);
                   for (FilterItemView fiv : menuItems) {
                       if (selected != fiv) {
                           fiv.setChecked(false);
                       }
                   }
               } else {
                   currentType = "splash";
               }
           }

           // A fallback to "splash" replaces the details pane. commitAllowingStateLoss lets this
           // commit happen even after state has been saved.
           if ("splash".equals(currentType)) {
               Fragment fragment = FragmentDetails.createForTypeWithTablet("splash", isTablet);
               FragmentTransaction ft = getParentFragmentManager().beginTransaction();
               ft.replace(R.id.details, fragment);
               ft.setTransition(FragmentTransaction.TRANSIT_NONE);
               ft.commitAllowingStateLoss();
           }
       }

   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Are we in two-pane layout?
        View switchLayout = getActivity().findViewById(R.id.details);
        // Two-pane mode is detected by the host activity having a visible details view.
        detailsVisible = switchLayout != null
                && switchLayout.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            currentType = savedInstanceState.getString("curType");
        }

        // Scan and facebook run in their own activities, so they are never restored into the
        // details pane.
        if ("scan".equals(currentType) || "facebook".equals(currentType)) {
            currentType = null;
        }

        // In two-pane mode, the pane is filled at once with the restored type or "splash". In
        // one-pane mode nothing opens until a tap.
        if (detailsVisible) {
            // init filter then create and open details fragment
            if (currentType == null) {
                currentType = "splash";
            }
            openItem(currentType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picker results with data are handled here; everything else goes to the
        // superclass.
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK && data != null) {

            // The preview activity depends on the MIME type the content resolver reports for the
            // picked URI. For example "application/pdf" goes to the PDF proxy, "image/png" goes to
            // the image preview, and an unknown or null type keeps the general file preview.
            Class<?> someclass = ActivityPreviewFiles.class;
            if (data.getData() != null) {
                String type = requireContext().getContentResolver().getType(data.getData());
                if (type != null) {
                    if (type.contains("pdf")) {
                        someclass = ActivityPreviewFilesPDFProxy.class;
                    } else if (type.contains("image")) {
                        someclass = ActivityPreviewImages.class;
                    }
                }
            }
            // The returned intent is reused with a new target, so its data URI and any grant flags
            // travel with it to the preview.
            data.setClass(requireContext(), someclass);
            startActivity(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
