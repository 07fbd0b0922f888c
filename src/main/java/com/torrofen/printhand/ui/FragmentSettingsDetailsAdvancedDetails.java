/*
 * Shows the advanced settings of one category as a list, lets the user edit one setting at a time
 * in a dialog, and can reset every listed setting to its default. newInstance stores the category
 * and the system-print-service flag as arguments. onCreate reads them and fills the shared adapter
 * with one item per setting. onCreateView binds that adapter to the list. A tap builds an
 * AlertDialog whose body the tapped item fills in through showEditor. Each editor writes the new
 * value into its setting object and calls notifyDataSetChanged, so the row shows the new value, in
 * bold when it differs from the default.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.App;
import widget.CheckRowView;
import com.hammermill.premium.R;

import com.torrofen.printservice.PrintersManager;

import logging.ErrorLogger;
import rendering.RenderingConfig;
import settings.AdvancedSettings;

public class FragmentSettingsDetailsAdvancedDetails extends FragmentSettingsDetails {

    /**
     * Shared by the list, the row-click handler, the reset button and every editor; editors
     * refresh it through the BaseAdapter parameter after changing a value.
     */
    private ArrayAdapter<SettingItem<?>> adapter;
    /**
     * Stays at the general id when no arguments are set, which sends onCreate into its general
     * branch.
     */
    private int category = FragmentSettingsDetailsAdvancedDashboard.generalCategoryId;

    /**
     * Arguments set with setArguments are kept by the framework when the fragment is recreated, so
     * the category and flag survive configuration changes.
     */
    public static FragmentSettingsDetailsAdvancedDetails newInstance(final int category,
        boolean isSystemPrintService) {
        FragmentSettingsDetailsAdvancedDetails details = new FragmentSettingsDetailsAdvancedDetails();

        Bundle args = new Bundle();
        // These arguments are read back in onCreate and isSystemPrintService, so the keys must match
        // there.
        args.putInt("category", category);
        args.putBoolean("is_system_print_service", isSystemPrintService);
        details.setArguments(args);
        return details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_details_advanced_details, container, false);

        ListView parametersList = (ListView)v.findViewById(R.id.parameters_list);
        parametersList.setEmptyView(v.findViewById(R.id.parameters_list_empty_message));
        // The adapter is already built here because a fragment's onCreate runs before
        // onCreateView.
        parametersList.setAdapter(adapter);
        parametersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SettingItem<?> item = adapter.getItem(position);
                if (item != null) {
                    // A fresh dialog view is inflated for every tap, because each editor makes
                    // visible only the widgets it uses (the separator and choice list, or the
                    // number field) and changes them.
                    final View view1 = getLayoutInflater().inflate(R.layout.dialog_advanced_setting, null);
                    TextView description = (TextView)view1.findViewById(R.id.setting_description);
                    description.setText(item.description);
                    final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                        .setTitle(item.title)
                        .setView(view1)
                        .create();
                    // showEditor runs before dialog.show(), so the buttons the number editor adds
                    // with setButton exist when the dialog first appears.
                    item.showEditor(requireContext(), dialog, view1, adapter);
                    dialog.show();
                }
            }
        });

        v.findViewById(R.id.reset_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Resets every item's setting to its default, then one notifyDataSetChanged
                // redraws all rows with default values in normal type.
                for (int i = 0; i < adapter.getCount(); i++) {
                    SettingItem<?> item = adapter.getItem(i);
                    if (item != null) {
                        item.resetValue();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        return v;
    }

    @Override
    public boolean isSystemPrintService() {
        // Falls back to true when the key is absent; this expects arguments to be set, as
        // newInstance does, and is called from onCreate's general branch.
        return getArguments().getBoolean("is_system_print_service", true);
    }

    public int getCategory() {
        return category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before onCreateView passes it to the list. The layout id of 0 is never
        // used, because getView inflates its own row layout.
        adapter = new ArrayAdapter<SettingItem<?>>(requireContext(), 0) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are recycled: inflation, background and minimum height happen only when the
                // list passes no reusable view.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.row_parameter_item, parent, false);
                    view.setBackgroundResource(R.drawable.dashboard_button_bg);
                    final int height = (int)getResources().getDimension(R.dimen.simple_list_item_height);
                    view.setMinimumHeight(height);
                }
                TextView name = (TextView)view.findViewById(R.id.parameter_name);
                TextView description = (TextView)view.findViewById(R.id.parameter_description);
                TextView value = (TextView)view.findViewById(R.id.parameter_value);

                SettingItem<?> item = getItem(position);
                if (item != null) {
                    name.setText(item.title);
                    description.setText(item.description);
                    value.setText(item.getValueText());
                    // Bold marks a setting whose current value differs from its default, as each
                    // item's isChanged decides.
                    value.setTypeface(null, item.isChanged() ? Typeface.BOLD : Typeface.NORMAL);
                }

                return view;
            }
        };

        if (getArguments() != null) {
            category = getArguments().getInt("category", FragmentSettingsDetailsAdvancedDashboard.generalCategoryId);
        }

        // The application context must be the App class for this cast to succeed.
        final App app = (App) requireContext().getApplicationContext();
        // The items below keep the setting objects read from this wrapper and call their setValue
        // when edited.
        final AdvancedSettings settings = new AdvancedSettings(PrintersManager.getSettings());

        // Rendering gets one choice item, protocol gets eight timeout items, and every other
        // category falls into the general branch.
        if (category == FragmentSettingsDetailsAdvancedDashboard.renderingCategoryId) {
            adapter.add(new ChoiceSettingItem(R.string.pdf_rendering_library, R.string.pdf_document_rendering_library, new RenderingConfig(app.getEngineSettings()).pdfLibrary));
        } else if (category == FragmentSettingsDetailsAdvancedDashboard.protocolCategoryId) {
            adapter.add(new NumberSettingItem(R.string.bjnp_connect_timeout, R.string.timeout_for_bjnp_connection_in_ms, settings.bjnpConnectTimeout));
            adapter.add(new NumberSettingItem(R.string.bjnp_check_timeout, R.string.timeout_for_checking_bjnp_connection_in_ms, settings.bjnpCheckTimeout));
            adapter.add(new NumberSettingItem(R.string.ipp_timeout, R.string.timeout_for_ipp_printing_in_ms, settings.ippTimeout));
            adapter.add(new NumberSettingItem(R.string.lpd_timeout, R.string.timeout_for_lpd_printing_in_ms, settings.lpdTimeout));
            adapter.add(new NumberSettingItem(R.string.raw_timeout, R.string.timeout_for_raw_printing_in_ms, settings.rawTimeout));
            adapter.add(new NumberSettingItem(R.string.tpl_timeout, R.string.timeout_for_tpl_printing_in_ms, settings.tplTimeout));
            adapter.add(new NumberSettingItem(R.string.wprt_timeout, R.string.timeout_for_wprt_printing_in_ms, settings.wprtTimeout));
            adapter.add(new NumberSettingItem(R.string.usb_delay, R.string.delay_for_flush_usb_transport_in_ms, settings.usbDelay));
        } else {
            // The default paper row is left out when running as the system print service, so the
            // general list then has six rows instead of seven.
            if (!isSystemPrintService()) {
                adapter.add(new PaperSettingItem(R.string.default_paper, R.string.preferred_paper_text, settings.defaultPaper));
            }
            adapter.add(new NumberSettingItem(R.string.wifi_discover_timeout, R.string.timeout_for_wifi_printer_discovering_in_ms, settings.wifiDiscoverTimeout));
            adapter.add(new NumberSettingItem(R.string.bluetooth_discover_timeout, R.string.timeout_for_bluetooth_printer_discovering_in_ms, settings.bluetoothDiscoverTimeout));
            adapter.add(new NumberSettingItem(R.string.wifi_direct_discover_timeout, R.string.timeout_for_wifi_direct_printer_discovering_in_ms, settings.wifiDirectDiscoverTimeout));
            adapter.add(new NumberSettingItem(R.string.printer_initialization_timeout, R.string.timeout_for_printer_initialization_in_ms, settings.printerInitTimeout));
            adapter.add(new NumberSettingItem(R.string.bluetooth_printer_initialization_timeout, R.string.timeout_for_bluetooth_printer_initialization_in_ms, settings.bluetoothPrinterInitTimeout));
            adapter.add(new NumberSettingItem(R.string.wifi_direct_printer_initialization_timeout, R.string.timeout_for_wifi_direct_printer_initialization_in_ms, settings.wifiDirectPrinterInitTimeout));
        }
    }

    // One row of the settings list: a title and description resource plus the setting it edits.
    private static abstract class SettingItem<T> {

        /**
         * title and description are string resource ids, passed straight to setText and setTitle.
         */
        final int title;
        final int description;
        protected final T setting;

        SettingItem(int title, int description, T setting) {
            this.setting = setting;
            this.title = title;
            this.description = description;
        }

        /**
         * Implementations fill the dialog view and must call notifyDataSetChanged on adapter after
         * changing the value so the row redraws.
         */
        abstract void showEditor(Context context, AlertDialog dialog, View view, BaseAdapter adapter);

        abstract String getValueText();

        /**
         * Decides whether the row's value text is drawn in bold.
         */
        abstract boolean isChanged();

        abstract void resetValue();
    }

    /**
     * Edits a string choice by showing its options as a checked list inside the dialog.
     */
    private static class PaperSettingItem extends SettingItem<AdvancedSettings.ChoiceSetting> {
        PaperSettingItem(int title, int description, AdvancedSettings.ChoiceSetting setting) {
            super(title, description, setting);
        }

        @Override
        void showEditor(final Context context, final AlertDialog dialog, View view, final BaseAdapter adapter) {
            View v = view.findViewById(R.id.settings_separator);
            v.setVisibility(View.VISIBLE);
            // Each option row is a CheckRowView, reused when the list passes one back. It is
            // checked when its text equals the current value.
            final ArrayAdapter<String> choices = new ArrayAdapter<String>(context, 0) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    CheckRowView item;
                    if (view == null) {
                        item = new CheckRowView(context);
                    } else {
                        item = (CheckRowView)view;
                    }
                    item.setName(getItem(position));
                    item.setChecked(setting.getValue().equals(getItem(position)));
                    return item;
                }
            };
            // Exactly one option is checked as long as the current value is among the options.
            choices.addAll(setting.getOptions());
            ListView list = (ListView)view.findViewById(R.id.settings_list);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(choices);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // There is no OK button here: tapping an option commits it at once, refreshes
                    // the outer list and closes the dialog.
                    setting.setValue(choices.getItem(position));
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }

        @Override
        String getValueText() {
            return setting.getValue();
        }

        @Override
        boolean isChanged() {
            // Compared with equals because the values are strings.
            return !setting.getValue().equals(setting.getDefault());
        }

        @Override
        void resetValue() {
            setting.setValue(setting.getDefault());
        }
    }

    /**
     * Edits an integer setting through a numeric text field with OK and Cancel buttons.
     */
    private static class NumberSettingItem extends SettingItem<AdvancedSettings.IntSetting> {
        NumberSettingItem(int title, int description, AdvancedSettings.IntSetting setting) {
            super(title, description, setting);
        }

        @Override
        void showEditor(final Context context, final AlertDialog dialog, View view, final BaseAdapter adapter) {
            final EditText e = (EditText)view.findViewById(R.id.setting_value);
            e.setVisibility(View.VISIBLE);
            e.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The field is prefilled only when the value differs from the default. Otherwise it
            // stays empty with the default as hint, so with default 5000, pressing OK on the
            // untouched field stores 5000 again.
            if (isChanged()) {
                e.setText(String.valueOf(setting.getValue()));
                e.setSelection(e.getText().length());
            }
            e.setHint(String.valueOf(setting.getDefault()));

            // A null listener makes Cancel simply close the dialog without touching the setting.
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener)null);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String t = e.getText().toString();
                    try {
                        // Empty text maps back to the default. Typing 8000 over default 5000
                        // stores 8000 and the row turns bold. NumberFormatException is an
                        // IllegalArgumentException, so text that overflows an int, such as
                        // 99999999999, is caught, logged and reported with a toast, leaving the
                        // value as it was.
                        setting.setValue("".equals(t) ? setting.getDefault() : Integer.parseInt(t));
                    } catch (IllegalArgumentException ex) {
                        ErrorLogger.log(ex);
                        Toast.makeText(context.getApplicationContext(),
                            R.string.incorrect_value, Toast.LENGTH_LONG).show();
                    }
                    // Runs whether or not the value was stored, so the row always matches the
                    // setting after OK.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        String getValueText() {
            return String.valueOf(setting.getValue());
        }

        @Override
        boolean isChanged() {
            return setting.getValue() != setting.getDefault();
        }

        @Override
        void resetValue() {
            // Shares the path used by the reset button, which refreshes the adapter itself
            // afterwards.
            setting.setValue(setting.getDefault());
        }
    }

    /**
     * Same tap-to-commit choice editor as the paper item, applied to the rendering library choice.
     */
    private static class ChoiceSettingItem extends SettingItem<RenderingConfig.Choice> {

        ChoiceSettingItem(int title, int description, RenderingConfig.Choice setting) {
            super(title, description, setting);
        }

        @Override
        void showEditor(final Context context, final AlertDialog dialog, View view, final BaseAdapter adapter) {
            view.findViewById(R.id.settings_separator).setVisibility(View.VISIBLE);
            final ArrayAdapter<String> choices = new ArrayAdapter<String>(context, 0) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    CheckRowView item;
                    if (view == null) {
                        item = new CheckRowView(context);
                    } else {
                        item = (CheckRowView)view;
                    }
                    item.setName(getItem(position));
                    // The option whose text equals the current value is shown checked.
                    item.setChecked(setting.getValue().equals(getItem(position)));
                    return item;
                }
            };
            choices.addAll(setting.getOptions());
            ListView list = (ListView)view.findViewById(R.id.settings_list);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(choices);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Commits the picked option at once, redraws the outer list so the row shows
                    // it, and closes the dialog.
                    setting.setValue(choices.getItem(position));
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }

        @Override
        String getValueText() {
            return setting.getValue();
        }

        @Override
        boolean isChanged() {
            // Compared with equals because the values are strings; a differing choice is drawn in
            // bold.
            return !setting.getValue().equals(setting.getDefault());
        }

        @Override
        void resetValue() {
            setting.setValue(setting.getDefault());
        }
    }
}
