/*
 * Shows a list of printers and lets the user pick or change a printer's driver and edit its
 * description. A long-press on a printer row stores the printer and its first transport in the
 * static ActivityPrinter.selectedPrinter and selectedDriver fields, then opens a two-row context
 * menu. That menu leads either to the driver picker or to a description dialog. The picker's
 * result, and the buttons in the handler dialogs, pass those shared selections to the printers
 * manager's connectPrinter. Two Handlers turn numeric message codes into dialogs, progress updates
 * or wizard steps. In wizard mode the host must be an ActivityWizard, because both handlers cast
 * it to that type.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;

import com.torrofen.printservice.util.MemoryUtils;

import util.DateFormatter;
import util.PrinterProgressCallback;

import com.torrofen.printservice.core.Printer;

public class FragmentPrinterDetails extends FragmentDetails {

    /**
     * Both handlers return early while this is null, so messages that arrive before it is set do
     * nothing.
     */
    protected HostActivity activity;
    protected View rootView;
    protected ListView listView;
    /**
     * May be null, so every refresh checks it first; a long-press, however, reads it without a
     * check.
     */
    protected BaseAdapter adapter;
    // Handles the result of the automatic driver lookup
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Messages that arrive after the activity is gone or finishing, or while isAdded() is
            // false, are dropped so no dialog or wizard step is shown on a dead screen.
            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }

            // Code 0 offers a generic driver, or in wizard mode opens the choose_driver step. Code
            // 1 only offers manual selection. Any other code falls through and is ignored.
            switch (message.what) {

                case 0:
                    if (wizardMode) {
                        ((ActivityWizard) activity).showWizard("choose_driver");
                        activity.hideProgress();
                    } else {
                        AlertDialog.Builder builder = new InstallDriverDialogBuilder(activity,
                                getResources().getString(R.string.generic_driver_found_text), R.string.use_generic,
                                (dialog, which) -> {
                                    // Connects with the install flag false, using the shared
                                    // selections set by the last long-press, and reports through
                                    // callback.
                                    dialog.cancel();
                                    ((App) (requireContext().getApplicationContext())).getPrintersManager()
                                            .connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig,
                                                    ActivityPrinter.selectedDriver, false, callback);
                                }, R.string.cancel).setCancelable(false);
                        // The neutral button skips the generic driver: it opens the picker, whose
                        // result arrives in onDriverSelected.
                        builder.setNeutralButton(getResources().getString(R.string.select_manually), (dialog, which) -> {
                            launchDriverSelection();
                            dialog.cancel();
                        });
                        builder.show();
                        activity.hideProgress();
                    }
                    break;

                case 1:
                    new InstallDriverDialogBuilder(activity,
                            getResources().getString(R.string.driver_not_found_text), R.string.select_manually,
                            (dialog, which) -> {
                                launchDriverSelection();
                                dialog.cancel();
                            }, R.string.cancel).setCancelable(false).show();
                    activity.hideProgress();
                    break;
            }
        }
    };
    /**
     * Passed unchanged to every connectPrinter call made from this class.
     */
    protected PrinterProgressCallback callback;
    /**
     * Positions must match the adapter's positions, because the long-press takes the menu title
     * from this list at the adapter's index.
     */
    protected List<Printer> printers;
    /**
     * When true, both handlers cast activity to ActivityWizard, so a host of any other type would
     * throw ClassCastException.
     */
    protected boolean wizardMode;

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed, as AndroidX requires. A null config, which means nothing was picked, is ignored
     * by onDriverSelected.
     */
    private final ActivityResultLauncher<Printer> driverPickerLauncher =
            ActivityDriversBrowser.registerDriverPicker(this, config -> onDriverSelected(config));

    /**
     * Picks the subclass by type: "smb" gives the SMB one, the five listed nearby types give the
     * Nearby one, "business" gives the Business one, and anything else, including null, gives this
     * class. For example, "usb" yields FragmentPrinterDetailsNearby with type "usb" stored in its
     * arguments.
     */
    public static FragmentPrinterDetails newInstance(String type, boolean isWizard) {
        FragmentPrinterDetails fragment = null;
        if ("smb".equals(type)) {
            fragment = new FragmentPrinterDetailsSMB();
        } else if ("wifi".equals(type) || "bluetooth".equals(type) || "wifidirect".equals(type)
                || "usb".equals(type) || "scanwifi".equals(type)) {
            fragment = new FragmentPrinterDetailsNearby();
        } else if ("business".equals(type)) {
            fragment = new FragmentPrinterDetailsBusiness();
        } else {
            fragment = new FragmentPrinterDetails();
        }
        // Kept in the arguments Bundle so the values survive recreation; getType2 and isWizard
        // read them back.
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_wizard", isWizard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getType2() {
        // Throws NullPointerException if the fragment was built without arguments, because
        // getArguments() then returns null.
        return getArguments().getString("type");
    }

    public boolean isWizard() {
        return getArguments().getBoolean("is_wizard");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {

        // Without a parent there is no view to attach, so rootView and listView stay unset.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_printer_details, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        TextView textSlogan = (TextView) rootView.findViewById(R.id.text_slogan);
        // The slogan string is formatted with the app name, then passed through
        // DateFormatter.applyMarkup with the "[b]" marker and a bold span. It is set as SPANNABLE
        // so the span is kept.
        if (((App) requireActivity().getApplication()).getAppConfig().isSloganEnabled()) {
            textSlogan.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            textSlogan.setText(
                    DateFormatter.applyMarkup(textSlogan.getText(), "[b]", new StyleSpan(Typeface.BOLD)),
                            TextView.BufferType.SPANNABLE);
        } else {
            textSlogan.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows from the current data when the screen returns; the adapter may not exist
        // yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Handles codes 10 to 15 from the connect and install flow, with the same guard as the handler
     * above, so nothing is shown on a closing screen.
     */
    protected class MessageHandler extends Handler {
        public void handleMessage(Message message) {

            if (activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }

            switch (message.what) {

                // Code 10 hides progress and refreshes the list.
                case 10:
                    activity.hideProgress();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 11:
                    // Code 11 asks whether to install a driver; in wizard mode it opens the
                    // "driver" step instead.
                    if (wizardMode) {
                        ((ActivityWizard) activity).showWizard("driver", "NO_DRIVER_SELECTION");
                    } else {
                        String messageText = getResources().getString(R.string.ask_install_driver_text);
                        new InstallDriverDialogBuilder(activity, messageText, R.string.install,
                                (dialog, which) -> {
                                    dialog.cancel();
                                    // Progress is shown again before connecting with the install
                                    // flag true, because hideProgress below has already run by the
                                    // time the button is tapped.
                                    activity.showProgress(activity.getResources().getString(R.string.processing));
                                    ((App) (requireContext().getApplicationContext())).getPrintersManager()
                                            .connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig,
                                                    ActivityPrinter.selectedDriver, true, callback);
                                }, R.string.cancel).setCancelable(false).show();
                    }
                    activity.hideProgress();
                    break;

                case 12:
                    // Bundle.getInt returns 0 when "percent" is absent.
                    activity.updateProgress(message.getData().getInt("percent"));
                    break;

                case 13:
                    activity.showProgress(getResources().getString(R.string.processing));
                    break;

                case 14:
                    // Code 14 is the success path: the wizard moves to test_print; otherwise the
                    // host finishes with result code 1 after the list is refreshed.
                    if (wizardMode) {
                        activity.hideProgress();
                        ((ActivityWizard) activity).showWizard("test_print", "NO_DRIVER_SELECTION");
                    } else {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        activity.hideProgress();
                        activity.setResult(1);
                        activity.finish();
                    }
                    break;

                // Code 15 is the failure path: a Result object in obj is shown as-is; otherwise
                // the error text is shown with the "message" string from the data appended.
                case 15:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    activity.hideProgress();
                    if (message.obj instanceof Result) {
                        activity.showResult((Result) message.obj);
                    } else {
                        activity.showError(getString(R.string.driver_setup_error_text) + "\n\n" + message.getData().getString("message"));
                    }

            }

        }
    }

    protected MessageHandler messageHandler = new MessageHandler();

    /**
     * Does nothing here; itemClickListener forwards every tap to it, so subclasses can override
     * it.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
            FragmentPrinterDetails.this.onListItemClick((ListView) a, v, pos, id);
        }
    };

    protected final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            FragmentPrinterDetails.this.onListItemLongClick(arg2);
            // Returning true consumes the long-press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Only Printer items react. The menu's first row is enabled when isDriverSelectable allows it,
     * and isEditable is passed as false, so the edit-description row is always disabled from here.
     */
    protected void onListItemLongClick(int position) {
        if (adapter.getItem(position) instanceof Printer) {
            ActivityPrinter.selectedPrinter = (Printer) adapter.getItem(position);
            showContextMenu(
                    printers.get(position).getTitle(),
                    isDriverSelectable(ActivityPrinter.selectedPrinter),
                    false);

            List<PrinterGroup> list = ActivityPrinter.selectedPrinter.getTransportTypes();
            // With no transports, selectedDriver keeps whatever the previous selection left in it.
            if (list != null && list.size() > 0) {
                ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
            }
        }
    }

    /**
     * Whether the printer's driver was picked on this device, so the user may choose another one
     * by hand: not for cloud (type 2), business (type 8) or PDF (type 11) printers, whose output
     * is made elsewhere, nor for a printer with no transport to drive.
     */
    private static boolean isDriverSelectable(PrinterBase printer) {
        if (printer == null) {
            return false;
        }
        int type = printer.getType();
        if (type == 2 || type == 8 || type == 11) {
            return false;
        }
        List<PrinterGroup> transports = printer.getTransportTypes();
        return transports != null && !transports.isEmpty();
    }

    /**
     * Empties the existing list in place, so any holder of the same reference sees it cleared; the
     * list is created only on first use.
     */
    protected void clearPrinters() {
        if (printers != null) {
            printers.clear();
        } else {
            printers = new ArrayList<>();
        }
    }

    public void launchDriverSelection() {
        // Passes the selected printer to the picker; the chosen config comes back through
        // onDriverSelected.
        driverPickerLauncher.launch(ActivityPrinter.selectedPrinter);
    }

    /**
     * Relies on selectedPrinter and selectedDriver having been set by the long-press that opened
     * the menu.
     */
    private void onDriverSelected(PrinterDriverInfo printerConfig) {
        if (printerConfig != null) {
            ActivityPrinter.selectedConfig = printerConfig;
            ((App) (requireContext().getApplicationContext()))
                    .getPrintersManager()
                    .connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver,
                            false, callback);
        }
    }

    /**
     * Asks for a new description and saves it only when OK is pressed with non-empty text.
     */
    private void showDescriptionDialog() {
        final EditText input = new EditText(requireActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.new_description);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveDescription(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.show();
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() != 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The button is disabled only after show(), because AlertDialog.getButton returns null
        // before the dialog is shown. The TextWatcher then enables it while the text is non-empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The printer is compared by identity with the manager's current printer. If they match, only
     * that printer is saved; otherwise the whole list is saved as recent printers, copied into a
     * LinkedList.
     */
    private void saveDescription(String description) {
        Printer printer = ActivityPrinter.selectedPrinter;
        printer.setDescription(description);
        if (((App) (requireContext().getApplicationContext())).getPrintersManager().getCurrentPrinter() == printer) {
            MemoryUtils.saveCurrentPrinter(printer);
        } else {
            MemoryUtils.saveRecentPrinters(new LinkedList<PrinterBase>(printers));
        }
    }

    /**
     * Builds a menu whose row 0 is manual driver selection and row 1 is edit description.
     * isAutomatic gates row 0 and isEditable gates row 1. Example: with true and false, row 0 is
     * enabled and drawn in the normal color, while row 1 is disabled, drawn in the secondary
     * color, and shows its hint.
     */
    protected void showContextMenu(String title, boolean isAutomatic, boolean isEditable) {
        final String[] labels = new String[]{
                getResources().getString(R.string.select_manually),
                getResources().getString(R.string.edit_description)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater =  requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_context_menu, null);
        builder.setView(view);
        builder.setTitle(title);

        ListView content = (ListView) view.findViewById(R.id.list_context_menu);

        // This local adapter shadows the adapter field inside this method.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.context_menu_item, parent, false);
                }

                TextView label = (TextView) convertView.findViewById(R.id.item_text);
                TextView description = (TextView) convertView.findViewById(R.id.item_description);

                label.setText(labels[position]);
                description.setText(R.string.edit_description_after_install_text);
                // The hint explaining why editing is off appears only on row 1, and only while
                // editing is disabled.
                if (!isEditable && position == 1) {
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }

                convertView.setBackgroundResource(R.drawable.list_bg);

                ColorStateList colors = getResources().getColorStateList(R.color.button_color);
                // Traced per row: row 0 is colored exactly when isAutomatic is true, and row 1
                // exactly when isEditable is true. The colors therefore match isEnabled below.
                if ((isAutomatic || position > 0) && (isEditable || position != 1)) {
                    label.setTextColor(colors);
                } else {
                    label.setTextColor(getResources().getColor(R.color.button_color_secondary));
                }

                return convertView;
            }

            @Override
            public int getCount() {
                return labels.length;
            }

            @Override
            public Object getItem(int position) {
                return labels[position];
            }

            @Override
            public boolean isEnabled(int position) {
                if (!isAutomatic && position == 0) {
                    return false;
                }
                if (!isEditable && position == 1) {
                    return false;
                }
                return true;
            }

        };

        content.setAdapter(adapter);

        final AlertDialog dialog = builder.create();

        // Disabled rows receive no clicks. An enabled row opens its action first, and the menu is
        // dismissed afterwards.
        content.setOnItemClickListener((parent, view1, position, id) -> {
            switch (position) {
                case 0:
                    launchDriverSelection();
                    break;
                case 1:
                    showDescriptionDialog();
                    break;
            }
            dialog.dismiss();
        });

        dialog.show();
    }

}
