/*
 * Shows a dialog that lets the user browse printer drivers grouped into folders, search them by
 * name, and install the one picked. onCreate asks the printers manager for the driver list, and
 * its callbacks post codes 1 and 2 to the handler, which shows progress and then fills the adapter
 * with the root folders. The adapter keeps a stack of opened folders and a flat list of visible
 * rows. Item clicks, back presses and the search field each rebuild those rows, then call
 * findDuplicates and notifyDataSetChanged. Picking a driver stores it in
 * ActivityPrinter.selectedConfig and starts the install with a callback built on the same handler,
 * whose remaining cases drive the host activity's progress, result and error views.
 */
package com.torrofen.printhand.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import lib.printing.drivers.catalog.DriverFolder;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.DriverListListener;
import com.torrofen.printservice.util.PrinterFileInfo;

import logging.ErrorLogger;

import util.PrinterProgressCallback;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printhand.ui.widget.DriverListItem;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FragmentDriversBrowser extends DialogFragment {

    private boolean isWizard = false;
    private boolean isService = false;
    private boolean isDriverChange = false;

    /**
     * The three flags travel in the arguments bundle so they survive re-creation; onCreate reads
     * them back, and handler case 14 uses them to choose where to go after a successful install.
     */
    public static FragmentDriversBrowser newInstance(boolean isWizard, boolean isService, boolean isDriverChange) {
        FragmentDriversBrowser f = new FragmentDriversBrowser();
        Bundle args = new Bundle();
        args.putBoolean("is_wizard", isWizard);
        args.putBoolean("is_service", isService);
        args.putBoolean("is_driver_change", isDriverChange);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go through navigateBack first, so they clear a search or leave a folder,
        // and only close the dialog once the root list is shown with no search.
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!navigateBack()) {
                    super.onBackPressed();
                }
            }
        };
        dialog.setTitle(getString(R.string.choose_printer_model));
        return dialog;
    }

    public boolean navigateBack() {
        // Order matters: an active search is cleared before any folder is left. Emptying the field
        // fires afterTextChanged, which refilters and shows again the folder that was open before
        // the search.
        if (driverAdapter.searchTerms.length > 0) {
            searchField.setText("");
            return true;
        } else if (driverAdapter.folderStack.size() > 0) {
            // The head of folderStack is the open folder. With the stack [B, A] (B opened inside
            // A) this drops B and rebuilds A's rows: a leading ".." entry, then A's subfolders,
            // then its drivers. An emptied stack shows the root folders instead.
            driverAdapter.folderStack.removeFirst();
            driverAdapter.visibleItems.clear();
            if (driverAdapter.folderStack.size() == 0) {
                driverAdapter.visibleItems.addAll(driverAdapter.drivers);
            } else {
                DriverFolder currFolder = driverAdapter.folderStack.peekFirst();
                driverAdapter.visibleItems.add("..");
                driverAdapter.visibleItems.addAll(currFolder.subfolders);
                driverAdapter.visibleItems.addAll(currFolder.drivers);
            }
            // Duplicates are recomputed on every rebuild because they depend on which drivers
            // share the current rows.
            driverAdapter.findDuplicates();
            driverAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isWizard = getArguments().getBoolean("is_wizard");
            isService = getArguments().getBoolean("is_service");
            isDriverChange = getArguments().getBoolean("is_driver_change");
        }
        // The adapter must exist before loadDriverList is called, because the handler writes into
        // it when the list arrives.
        driverAdapter = new DriverListAdapter();

        ((App) requireContext().getApplicationContext()).getPrintersManager().loadDriverList(ActivityPrinter.selectedDriver, new DriverListListener() {

            @Override
            public void onFinish(List<PrinterFileInfo> drivers) {
                Message m = new Message();
                // The flat driver list is grouped into folders and sent as the message object,
                // which handler case 2 installs as the adapter's root list.
                m.obj = DriverFolder.byFamily(drivers);
                m.what = 2;
                handler.sendMessage(m);
            }

            @Override
            public void onStart() {
                handler.sendEmptyMessage(1);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_drivers_browser, container, false);


        ListView listView = (ListView) result.findViewById(android.R.id.list);
        listView.setAdapter(driverAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position is read from the tag that getView sets, then used to look up
                // the visible item.
                int p = (Integer) view.getTag();
                Object item = driverAdapter.getItem(p);
                // The only String ever put in visibleItems is the ".." entry, so clicking it
                // leaves the current folder just as navigateBack does.
                if (item instanceof String) {
                    driverAdapter.folderStack.removeFirst();
                    driverAdapter.visibleItems.clear();
                    if (driverAdapter.folderStack.size() == 0) {
                        driverAdapter.visibleItems.addAll(driverAdapter.drivers);
                    } else {
                        DriverFolder newFolder = driverAdapter.folderStack.peekFirst();
                        driverAdapter.visibleItems.add("..");
                        driverAdapter.visibleItems.addAll(newFolder.subfolders);
                        driverAdapter.visibleItems.addAll(newFolder.drivers);
                    }
                    driverAdapter.findDuplicates();
                    driverAdapter.notifyDataSetChanged();
                } else if (item instanceof DriverFolder) {
                    // Entering a folder pushes it onto the head of the stack, so navigateBack and
                    // ".." later pop it.
                    DriverFolder newFolder = (DriverFolder) item;
                    driverAdapter.folderStack.addFirst(newFolder);
                    driverAdapter.visibleItems.clear();
                    driverAdapter.visibleItems.add("..");
                    driverAdapter.visibleItems.addAll(newFolder.subfolders);
                    driverAdapter.visibleItems.addAll(newFolder.drivers);
                    driverAdapter.findDuplicates();
                    driverAdapter.notifyDataSetChanged();
                } else if (item instanceof PrinterFileInfo) {
                    // The chosen driver goes into a static field on ActivityPrinter, which
                    // installDriver reads along with the selected printer and driver. False means
                    // no overwrite on this first attempt.
                    ActivityPrinter.selectedConfig = (PrinterFileInfo) item;
                    installDriver(false);


                }
            }
        });

        searchField = (EditText) result.findViewById(R.id.search_driver);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters with the trimmed text; an empty field restores the folder
                // view.
                driverAdapter.filter(s.toString().trim());
            }
        });

        return result;
    }

    /**
     * Holds the browse state: the root folders, the stack of opened folders and the rows now
     * shown. Rows may mix the ".." String, DriverFolder and PrinterFileInfo objects, and getView
     * picks the row layout by runtime type.
     */
    private class DriverListAdapter extends BaseAdapter {

        /**
         * Root folders; this stays empty until the driver list arrives in handler case 2.
         */
        Collection<DriverFolder> drivers = Collections.emptyList();
        LinkedList<DriverFolder> folderStack = new LinkedList<DriverFolder>();
        List<Object> visibleItems = new ArrayList<Object>();
        List<PrinterFileInfo> duplicateItems = new ArrayList<PrinterFileInfo>();
        /**
         * Lowercased search words; an empty array means browse mode. navigateBack and getView both
         * test its length to tell searching from browsing.
         */
        private String[] searchTerms = {};

        /**
         * Walks the folder tree depth first and lists a folder's subfolder matches before its own
         * drivers. A driver matches when its lowercased name contains any one term, so "laser 10"
         * lists names containing either "laser" or "10". The break keeps a driver from being added
         * twice.
         */
        private List<PrinterFileInfo> collectMatches(DriverFolder folder) {
            List<PrinterFileInfo> result = new ArrayList<PrinterFileInfo>();
            for (DriverFolder f : folder.subfolders) {
                result.addAll(collectMatches(f));
            }
            for (PrinterFileInfo info : folder.drivers) {
                String itemName = info.getName().toLowerCase();
                for (String term : searchTerms) {
                    if (itemName.contains(term)) {
                        result.add(info);
                        break;
                    }
                }
            }
            return result;
        }

        // Collects the visible drivers whose names occur more than once
        public void findDuplicates() {
            duplicateItems.clear();
            Map<String, List<PrinterFileInfo>> namesToItems = new HashMap<String, List<PrinterFileInfo>>();
            for (Object item : visibleItems) {
                if (item instanceof PrinterFileInfo) {
                    PrinterFileInfo driver = (PrinterFileInfo) item;
                    String caption = driver.getName();
                    caption = caption.toLowerCase();
                    List<PrinterFileInfo> driverList = namesToItems.get(caption);
                    if (driverList == null) {
                        driverList = new ArrayList<PrinterFileInfo>();
                        namesToItems.put(caption, driverList);
                    }
                    driverList.add(driver);
                }
            }
            // Only names seen more than once contribute. Two drivers called "LaserJet 100" and
            // "laserjet 100" both land in duplicateItems, while a unique name does not.
            for (List<PrinterFileInfo> ds : namesToItems.values()) {
                if (ds.size() > 1) {
                    duplicateItems.addAll(ds);
                }
            }
        }

        public void filter(String _searchTerms) {
            // Terms come from splitting on single spaces after lowercasing. An empty string gives
            // no terms rather than one empty term.
            searchTerms = _searchTerms.length() > 0 ? _searchTerms.toLowerCase().split(" ") : new String[]{};
            visibleItems.clear();
            // Search results span every root folder and ignore the open one, with no ".." or
            // folder rows. The folder stack is left untouched, so clearing the search returns to
            // the same folder.
            if (searchTerms.length > 0) {
                for (DriverFolder rootFolder : drivers) {
                    visibleItems.addAll(collectMatches(rootFolder));
                }
            } else {
                if (folderStack.size() == 0) {
                    visibleItems.addAll(drivers);
                } else {
                    DriverFolder currFolder = folderStack.peekFirst();
                    visibleItems.add("..");
                    visibleItems.addAll(currFolder.subfolders);
                    visibleItems.addAll(currFolder.drivers);
                }
            }
            driverAdapter.findDuplicates();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as given; a new DriverListItem is made only when none is
            // offered.
            DriverListItem item = (DriverListItem) convertView;
            if (item == null) {
                item = new DriverListItem(requireContext());
            }
            item.setTag(position);
            Object obj = visibleItems.get(position);
            if (obj instanceof String) {
                item.setName((String) obj);
                item.setType(1);
            } else if (obj instanceof DriverFolder) {
                DriverFolder folder = (DriverFolder) obj;
                item.setName(folder.name);
                item.setType(1);
            } else if (obj instanceof PrinterFileInfo) {
                PrinterFileInfo info = (PrinterFileInfo) obj;
                String rawName = info.getName();
                String caption = rawName;
                if (duplicateItems.contains(info)) {
                    // Duplicate names get the driver id appended to tell them apart
                    String drv = info.getFamilyId();
                    // Strips the listed prefixes from the family id before it goes into the
                    // caption, so a family id such as "drv_abc" turns "Name" into "Name (abc)".
                    drv = drv.replaceAll("internal\\|\\|\\||generic_|drv_", "");
                    caption = String.format("%s (%s)", info.getName(), drv);
                }
                if (searchTerms.length == 0) {
                    item.setName(caption);
                } else {
                    SpannableStringBuilder titleText = new SpannableStringBuilder(caption);
                    String name = caption.toLowerCase();
                    for (String term : searchTerms) {
                        // an empty term matches at every position
                        if (term.length() == 0) {
                            continue;
                        }
                        // Occurrences are found in the lowercased caption, so matching ignores
                        // case while the spans use the same offsets. With caption "LaserJet 1020"
                        // and term "20", indexOf returns 11 and bold covers 11 to 13. The next
                        // search from 12 finds nothing.
                        int index = name.indexOf(term);
                        while (index >= 0) {
                            titleText.setSpan(new StyleSpan(Typeface.BOLD), index, index + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            index = name.indexOf(term, index + 1);
                        }
                    }
                    item.setName(titleText);
                }
                item.setType(0);
            }
            return item;
        }
    }

    private DriverListAdapter driverAdapter;
    private EditText searchField;

    /**
     * Starts the connect and install for the stored printer, config and driver. overwrite is true
     * only after the user confirms the prompt from handler case 11.
     */
    private void installDriver(boolean overwrite) {
        ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, overwrite, new PrinterProgressCallback(handler));
    }

    /**
     * Runs every UI update for the driver load and the install. Messages that arrive after the
     * host activity is gone or finishing are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Assumes the host is a HostActivity; the cast fails for any other host.
            final HostActivity activity = (HostActivity) getActivity();
            switch (msg.what) {
                case 3: {
                    activity.showProgress(getString(R.string.processing));
                    break;
                }
                case 1: {
                    activity.showProgress(getString(R.string.processing));
                    break;
                }
                case 2: {
                    activity.hideProgress();
                    // A null object keeps the previous root list. Either way the browser resets to
                    // the root with no folder open.
                    if (msg.obj != null) {
                        driverAdapter.drivers = (Collection<DriverFolder>) msg.obj;
                    }
                    driverAdapter.folderStack.clear();
                    driverAdapter.visibleItems.clear();
                    driverAdapter.visibleItems.addAll(driverAdapter.drivers);
                    driverAdapter.findDuplicates();
                    driverAdapter.notifyDataSetChanged();
                    break;
                }
                case 10: {
                    activity.finish();
                    activity.hideProgress();
                    break;
                }
                case 11: {
                    // Asks whether to install again with overwrite. The dialog can't be cancelled
                    // by back or an outside touch, only by its buttons. Confirming shows progress
                    // again and calls installDriver(true).
                    new InstallDriverDialogBuilder(activity, getResources().getString(R.string.ask_install_driver_text), R.string.install, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            activity.showProgress(getString(R.string.processing));
                            installDriver(true);
                        }
                    }, R.string.cancel).setCancelable(false)
                            .show();
                    activity.hideProgress();
                    break;
                }
                case 12: {
                    activity.updateProgress(msg.getData().getInt("percent"));
                    break;
                }
                case 13: {
                    activity.showProgress(getString(R.string.processing));
                    break;
                }
                case 14: {

                    // After success the next step depends on the flags from newInstance. The
                    // wizard moves to its test print page, a driver change refreshes the options
                    // panel, service mode broadcasts and closes, and the default closes with
                    // result 1.
                    if (isWizard || isDriverChange) {
                        activity.hideProgress();
                        // dismiss can throw here; the exception is logged so the rest of the flow
                        // still runs.
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log(e);
                        }
                        if (isWizard) {
                            ((ActivityWizard) activity).showWizard("test_print");
                        } else {
                            activity.hideProgress();

                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.log(e);
                            }


                            FragmentOptions fragmentOptions;
                            // The options fragment sits in a different holder for each
                            // orientation. When neither holder has it, the details pane is
                            // checked.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                                fragmentOptions = (FragmentOptions) getParentFragmentManager().findFragmentById(R.id.fragment_options_holder_v);
                            } else {

                                fragmentOptions = (FragmentOptions) getParentFragmentManager().findFragmentById(R.id.fragment_options_holder_h);
                            }

                            if (fragmentOptions == null) {
                                Fragment fragment = getParentFragmentManager().findFragmentById(R.id.details);
                                if (fragment != null && fragment instanceof FragmentOptions) {
                                    fragmentOptions = (FragmentOptions) fragment;
                                }
                            }

                            if (fragmentOptions != null) {

                                fragmentOptions.rebuildOptionViews();
                                PreviewActivityBase.optionsChanged = true;
                                // A PreviewActivityBase host is refreshed right away. Any other
                                // host sets a flag so the refresh happens on its next resume.
                                if (activity instanceof PreviewActivityBase) {
                                    ((PreviewActivityBase) activity).onResume();
                                } else {
                                    PreviewActivityBase.refreshOnResume = true;
                                }
                            }
                        }
                    } else if (isService) {
                        // Service mode announces the new setup with a "printer_setup" broadcast
                        // before closing the host.
                        activity.sendBroadcast(new Intent("printer_setup"));
                        activity.hideProgress();
                        activity.finish();
                    } else {
                        activity.hideProgress();
                        activity.setResult(1);
                        activity.finish();
                    }
                    break;
                }
                case 15: {
                    activity.hideProgress();
                    Object resultObject = msg.obj;
                    // A Result object is shown as is. Anything else becomes the generic setup
                    // error followed by the "message" string from the message data.
                    if (resultObject instanceof Result) {
                        activity.showResult((Result) resultObject);
                    } else {
                        String error = getString(R.string.driver_setup_error_text);
                        Bundle values = msg.getData();
                        error += "\n\n" + values.getString("message");
                        activity.showError(error);
                    }
                    break;
                }
                case 4: {
                    activity.hideProgress();
                    break;
                }
            }
        }
    };

}
