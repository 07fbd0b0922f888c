/*
 * Shows the printers available through a server account, signs in to that account, and offers a
 * sign-up form. Credentials are read from default SharedPreferences, falling back to the app
 * config, and signIn hands them to discoverBusiness together with a BusinessCallback. That
 * callback turns service events into Handler messages (0 printers found, 1 refresh started, 2 auth
 * OK, 3 auth error, 11 sign-up parameters), and messageHandler2 handles them on the main thread.
 * It refills the list, saves credentials and swaps button actions. Tapping a printer looks up its
 * drivers, then message 6 connects it. onCreateView must run before onActivityCreated, which uses
 * rootView2 and listView2.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import config.AppConfig;

import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.LicenseCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.Printer;

import util.AccessUtils;
import util.PrinterProgressCallback;

import logging.ErrorLogger;


/**
 * Uses its own layout and list view instead of the parent's, while keeping the parent's printers
 * list, adapter, activity and progress callback.
 */
public class FragmentPrinterDetailsBusiness extends FragmentPrinterDetails {

    /**
     * Static, so one instance is shared by every fragment of this class. Each onCreateView
     * replaces it, and the replacement is bound to that fragment's messageHandler2. Logout empties
     * its cached printers list.
     */
    public static BusinessCallback businessCallback;
    
    private Button accountsButton;
    private Button refreshButton;
    /**
     * Bound to android.R.id.list in the business layout. The parent's list listeners do not apply
     * to it, so clicks are wired here.
     */
    protected ListView listView2;

    /**
     * Holds the saved credentials under the keys BusinessUsername, BusinessPassword,
     * BusinessServer and BusinessUseSSL. They are written only after a successful authentication
     * (message 2).
     */
    private SharedPreferences prefs;
    /**
     * Supplies the fallback username and password. A non-null user name here also hides the
     * accounts button and keeps the refresh button in refresh mode.
     */
    private AppConfig accountStore;
    
    /**
     * These four fields hold the credentials currently in use. They come from prefs, the login
     * dialog or registerBusiness, and clearCredentials resets them.
     */
    private String username;
    private String password;
    private String server;
    private boolean useSsl;

    /**
     * Set only by registerBusiness. When message 2 then arrives, it triggers a discovery with the
     * new account. Messages 2 and 3 both clear it.
     */
    private boolean signingIn = false;

    private EditText serverField;

    private View rootView2;

    /**
     * Null until the sign-up dialog is first shown. Message 11 fills its entries.
     */
    private Spinner groupsSpinner;

    /**
     * Holds the map delivered with message 11, after the two flag keys are removed. Its keys are
     * group identifiers and its values are the labels shown in the spinner.
     */
    private Map groupsMap;

    /**
     * Patterns.WEB_URL also matches a bare host such as "print.example.com" with no scheme.
     * Callers therefore still add a protocol themselves.
     */
    public static boolean isWebUrl(String urlString){
        return Patterns.WEB_URL.matcher(urlString).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is built and discarded, so its side effects still happen while this
        // layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // With no container no view is inflated, and none of the view fields below are set.
        if (container == null) {
            return null;
        }
        rootView2 = inflater.inflate(R.layout.fragment_printer_details_business, container, false);
        listView2 = (ListView) rootView2.findViewById(android.R.id.list);
        listView2.setOnItemClickListener(itemClickListener2);
        listView2.setOnItemLongClickListener(itemLongClickListener);

        wizardMode = isWizard();

        // In wizard mode the refresh button in the bottom panel is used and the account panel is
        // shown. Otherwise the one in the top panel is used.
        if (wizardMode) {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh_bottom);
            rootView2.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView2.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh);
        }

        // Creates a new callback for each view, so service events go to this fragment's
        // messageHandler2.
        businessCallback = new BusinessCallback(messageHandler2);

        return rootView2;
    }

    /**
     * Forwards taps to onListItemClick, because listView2 is not the list the parent listens to.
     */
    protected final AdapterView.OnItemClickListener itemClickListener2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView) parent, view, position, id);
        }
    };

    /**
     * Looks up the drivers of the tapped printer and starts setting it up with the first one.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped printer is also kept in ActivityPrinter's static field, where the driver
        // callback and message 6 read it back.
        Printer p = printers.get(position);
        ActivityPrinter.selectedPrinter = printers.get(position);

        ((App) requireContext().getApplicationContext()).getPrintersManager().getDriverInfo(p, new PrintersListener() {
            @Override
            public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> result) {
                // The printer's first transport type serves two roles. It is the key used to look
                // up the result map, and it is the driver later passed to connectPrinter.
                ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);

                List<PrinterDriverInfo> prin = result.get(ActivityPrinter.selectedDriver);
                // With no driver list for that key, message 1 goes to the parent's handler and no
                // connection is attempted.
                if (prin == null || prin.isEmpty()) {
                    handler.sendEmptyMessage(1);
                    return;
                }
                ActivityPrinter.selectedConfig = prin.get(0);

                // Starting the connection through messageHandler2 runs it on the main thread,
                // whatever thread onFinish is called on.
                messageHandler2.sendEmptyMessage(6);
            }

            @Override
            public void onStart() {
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * the fragment. Unknown message codes are ignored.
     */
    private Handler messageHandler2 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0: // printers list received
                    try {
                        clearPrinters();
                        // clearPrinters followed by addAll refills the same list object the
                        // adapter holds, rather than replacing it.
                        printers.addAll((List<Printer>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            // In wizard mode, accessibility focus moves to the list 100 ms later
                            // rather than at once.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView) rootView2.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 1: // printers list refresh started
                    try {
                        clearPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AccessUtils.setAccessibilityFocus((ListView) rootView2.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 2: // auth successful
                    try {
                        // Credentials reach prefs only after the server accepts them, so a failed
                        // login never overwrites the saved ones.
                        prefs.edit()
                                .putString("BusinessUsername", username)
                                .putString("BusinessPassword", password)
                                .putString("BusinessServer", server)
                                .putBoolean("BusinessUseSSL", useSsl)
                        .apply();
                        activity.hideProgress();
                        showLoggedInState();

                        // When signingIn is true, this success came from sign-up, so signIn runs
                        // discovery with the new account. Otherwise it came from discovery, and an
                        // empty list leads to the no-printers dialog.
                        if (signingIn) {
                            signingIn = false;
                            signIn();
                        } else {
                            signingIn = false;
                            if (printers.size() == 0) {
                                notifyNoPrinters();
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    signingIn = false;
                    break;
                case 3: // auth error
                    // An auth error restores the fallback credentials and removes the saved ones.
                    // The account button reverts to sign-in and the failing Result is shown.
                    signingIn = false;
                    try {
                        clearCredentials();
                        updateAccountButton();
                        activity.showResult((Result) msg.obj);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    break;
                case 6: // driver resolved, set up the selected printer
                    try {
                        // Uses the printer, config and driver chosen in onListItemClick. The
                        // parent's progress callback reports to the parent's messageHandler, not
                        // to this one.
                        activity.showProgress(getResources().getString(R.string.processing));
                        ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, callback);
                    }catch (Exception e)  {
                        ErrorLogger.log(e);
                    }
                    break;
                case 10: // Business service search started
                    activity.showProgress(getResources().getString(R.string.processing));
                    break;
                case 11: // Business service search completed
                    groupsMap = (Map) msg.obj;
                    // String.valueOf of a missing key gives "null", which Boolean.valueOf reads as
                    // false. So the spinner is filled only when the flag is present and true.
                    // Otherwise the spinner keeps whatever it showed before.
                    if (Boolean.valueOf(String.valueOf(groupsMap.get("allow-registration")))) {
                        groupsSpinner.setEnabled(true);
                        // Both flag keys are removed so that only group entries remain for the
                        // spinner and for the lookup done when the sign-up form is submitted.
                        groupsMap.remove("allow-registration");
                        groupsMap.remove("allow-ssl");
                        Set keys = groupsMap.keySet();
                        int e = 0;
                        // The labels are taken in the map's iteration order. For example, two
                        // groups {g1: "Sales", g2: "Ops"} give ["Sales", "Ops"].
                        String[] groupEntries = new String[keys.size()];
                        for (Object key : keys) {
                            groupEntries[e++] = String.valueOf(groupsMap.get(key));
                        }
                        ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupEntries);
                        groupsSpinner.setAdapter(groupsAdapter);
                    }
                    activity.hideProgress();
                    break;
            }
        }
    };

    /**
     * Overrides the parent so that long presses do nothing in this list.
     */
    @Override
    protected void onListItemLongClick(final int position) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having set rootView2 and listView2.
        activity = (HostActivity) requireActivity();

        accountStore = ((App) requireContext().getApplicationContext()).getAppConfig();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A saved value wins. The app config is used only when nothing is saved.
        username = prefs.getString("BusinessUsername", accountStore.getUserName());
        password = prefs.getString("BusinessPassword", accountStore.getPassword());
        // Without a saved server, discovery is called with a null server.
        server = prefs.getString("BusinessServer", null);
        useSsl = prefs.getBoolean("BusinessUseSSL", false);

        ((TextView) rootView2.findViewById(R.id.text_account)).setText(username);

        accountsButton = (Button) rootView2.findViewById(R.id.button_accounts);
        accountsButton.setVisibility(accountStore.getUserName() != null ? View.GONE : View.VISIBLE);

        // Stored in the parent's field and used by message 6 when a printer is connected.
        callback = new PrinterProgressCallback(messageHandler);

        // Create an empty adapter we will use to display the loaded data.
        if (savedInstanceState == null) {
            // A new list and adapter are made only on a fresh start. After a restore, the existing
            // fields are kept.
            printers = new ArrayList<Printer>();
            adapter = new PrinterListAdapter(activity, printers);
            listView2.setAdapter(adapter);
        }

        // With both values present, the fragment signs in at once. Otherwise it offers sign-in and
        // sign-up.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            showLoggedInState();
            signIn();
        } else {
            updateAccountButton();
            showSignUpButton();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the wizard keeps asking for a login until both values are set.
        if (wizardMode && (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))) {
            showLoginDialog();
        }
    }

    /**
     * Shows progress and starts discovery. Its results arrive at messageHandler2 through
     * businessCallback.
     */
    private void signIn() {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            if (!useSsl) {
                useSsl = (server != null) && (server.toLowerCase().startsWith("https://"));
            }

            activity.showProgress(getResources().getString(R.string.processing));
            ((App) requireContext().getApplicationContext()).getPrintersManager().discoverBusiness(username, password, server, useSsl, businessCallback);
        } else {
            // Empty credentials, including empty fields submitted in the login dialog, reopen the
            // dialog.
            showLoginDialog();
        }
    }

    /**
     * Resets to the app-config credentials rather than to empty ones, so a later signIn can still
     * succeed when the config supplies them.
     */
    private void clearCredentials() {
        username = accountStore.getUserName();
        password = accountStore.getPassword();
        server = null;
        useSsl = false;
        prefs.edit()
                .remove("BusinessUsername")
                .remove("BusinessPassword")
                .remove("BusinessServer")
                .remove("BusinessUseSSL")
        .apply();
    }

    /**
     * The refresh button's action depends on whether the app config has a user name. The accounts
     * button always becomes a sign-in button that opens the login dialog.
     */
    private void updateAccountButton() {
        if (accountStore.getUserName() != null) {
            showRefreshButton();
        } else {
            showSignUpButton();
        }

        accountsButton.setText(R.string.sign_in);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });
    }

    /**
     * Turns the accounts button into logout. Logout empties both the visible list and the
     * callback's cached list before resetting the credentials.
     */
    private void showLoggedInState() {
        showRefreshButton();

        accountsButton.setText(R.string.logout);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAccountButton();
                clearPrinters();
                businessCallback.printers.clear();
                adapter.notifyDataSetChanged();
                clearCredentials();
            }
        });
    }

    /**
     * Rebinds the shared refresh button so it runs a new sign-in and discovery.
     */
    private void showRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setText(R.string.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Reuses the same refresh button, now to open the sign-up form.
     */
    private void showSignUpButton() {
        refreshButton.setEnabled(true);
        refreshButton.setText(R.string.sign_up);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSignUpDialog();
            }
        });

    }

    /**
     * Builds a fresh login form each time it is called. The values it collects are not saved until
     * message 2 confirms them.
     */
    private void showLoginDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_fragment_auth_business, null);

        final EditText loginField = (EditText) view.findViewById(R.id.auth_login);
        final EditText passwordField = (EditText) view.findViewById(R.id.auth_password);
        final EditText serverInput = (EditText) view.findViewById(R.id.auth_server);
        final CheckBox sslCheckBox = (CheckBox) view.findViewById(R.id.checkbox_ssl);
        serverInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().toLowerCase().startsWith("https://")) {
                    sslCheckBox.setVisibility(View.GONE);
                } else {
                    sslCheckBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.app_name).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                username = loginField.getText().toString();
                password = passwordField.getText().toString();
                server = serverInput.getText().toString();
                useSsl = sslCheckBox.isChecked();
                signIn();
                // Switches to the logged-in buttons straight after starting sign-in. A later auth
                // error (message 3) switches them back.
                showLoggedInState();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    private void notifyNoPrinters() {
        // Shown only outside the wizard and only while the fragment is attached, because it needs
        // the activity and resources.
        if (!isWizard()) {
            if (!isAdded()) return;
            InstallDriverDialogBuilder builder = new InstallDriverDialogBuilder(activity, getResources().getString(R.string.no_printers_were_found),
                    R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }, 0);

            builder.show();
        }
    }

    /**
     * Each change to the server field calls discoverSoap with the current text. The reply comes
     * back as message 11 and fills groupsSpinner in this dialog.
     */
    private void showSignUpDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_fragment_business_signup, null);

        final EditText nameField = (EditText) view.findViewById(R.id.auth_name);
        final EditText passwordField = (EditText) view.findViewById(R.id.auth_password);
        final CheckBox sslCheckBox = (CheckBox) view.findViewById(R.id.checkbox_ssl);
        groupsSpinner = (Spinner) view.findViewById(R.id.auth_groups);
        groupsSpinner.setEnabled(true);
        serverField = (EditText) view.findViewById(R.id.auth_server);
        serverField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().toLowerCase().startsWith("https://")) {
                    sslCheckBox.setVisibility(View.GONE);
                } else {
                    sslCheckBox.setVisibility(View.VISIBLE);
                }
                ((App) requireContext().getApplicationContext()).getPrintersManager().discoverSoap(String.valueOf(s), sslCheckBox.isChecked(), businessCallback);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        final EditText emailField = (EditText) view.findViewById(R.id.auth_email);
        final EditText nickField = (EditText) view.findViewById(R.id.auth_nick);
        final EditText phoneField = (EditText) view.findViewById(R.id.auth_phone);
        final EditText countryField = (EditText) view.findViewById(R.id.auth_country);
        final EditText zipField = (EditText) view.findViewById(R.id.auth_zip);
        final EditText addressField = (EditText) view.findViewById(R.id.auth_address);
        final EditText stateField = (EditText) view.findViewById(R.id.auth_state);
        final EditText cityField = (EditText) view.findViewById(R.id.auth_city);
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.app_name).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameField.getText().toString();
                String password = passwordField.getText().toString();
                String server = serverField.getText().toString();
                String nick = nickField.getText().toString();
                String email = emailField.getText().toString();
                String phone = phoneField.getText().toString();
                String country = countryField.getText().toString();
                String zip = zipField.getText().toString();
                String address = addressField.getText().toString();
                String state = stateField.getText().toString();
                String city = cityField.getText().toString();
                // Stays empty unless a spinner label matches a groupsMap value.
                String group = "";
                boolean sslEnabled = sslCheckBox.isChecked();

                boolean sslActive = false;

                // An empty server falls back to the default service URL, with sslActive left
                // false.
                if((server == null) || (server.equals(""))) {
                    server = "https://server.example/paService.asmx";

                } else {

                    // A non-URL entry also falls back to the default, but with sslActive set true.
                    if(!isWebUrl(server)) {

                        // Invalid server

                        server = "https://server.example/paService.asmx";
                        sslActive = true;
                    } else {

                        server = server.toLowerCase();

                        if(!server.startsWith("http://") && !server.startsWith("https://")) {

                            // Prepend the protocol when missing
                            server = "http://" + server;
                        }

                        if(!server.endsWith("/paservice.asmx")) {

                            // Append the service path when missing
                            server += "/paservice.asmx";
                        }

                    }
                }

                // The SSL checkbox changes only the URL scheme. The useSsl flag sent to sign-up is
                // sslActive.
                if (sslEnabled) {
                    server = server.replace("http://", "https://");
                }

                // Maps the selected label back to its group key. If several entries share that
                // label, the last one iterated wins.
                if (groupsSpinner != null && groupsSpinner.getAdapter() != null && groupsSpinner.getAdapter().getCount() > 0) {
                    for (Object e:groupsMap.entrySet()) {
                        if(groupsSpinner.getSelectedItem().equals(((Map.Entry)e).getValue())) {
                            group = String.valueOf(((Map.Entry)e).getKey());
                        }
                    }
                }
                registerBusiness(name, password, server, sslActive, email, group, nick, phone, country, zip, address, state, city);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Starts sign-up on the service. The email becomes username, so once message 2 reports
     * success, the follow-up signIn uses the email with the new password and server.
     */
    private void registerBusiness(String name, String password, String server, boolean useSsl, String email, String group, String nick, String phone, String country, String zip, String address, String state, String city) {
        // A null name or password reopens the sign-up form instead of calling the service.
        if (name != null && password != null) {
            signingIn = true;

            activity.showProgress(getResources().getString(R.string.processing));
            username = email;
            this.password = password;
            this.server = server;
            ((App) requireContext().getApplicationContext()).getPrintersManager().signUpBusiness(name, password, server, useSsl, email, group, nick, phone, country, zip, address, state, city, businessCallback);
        } else {
            showSignUpDialog();
        }
    }

    /**
     * Adapts the service's LicenseCallback events into Handler messages, so all UI work happens in
     * messageHandler2. Being static, it reaches the fragment only through that handler.
     */
    public static class BusinessCallback implements LicenseCallback {

        private Handler handler;

        /**
         * Keeps the most recent list of found printers. Logout clears it.
         */
        private List<Printer> printers = new ArrayList<Printer>();

        public BusinessCallback(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onPrintersFound(List<PrinterBase> found) {
            // Each PrinterBase is cast to Printer into a new list. The handler copies its contents
            // into the fragment's own list.
            List<Printer> printers = new ArrayList<Printer>();
            for (PrinterBase printer : found) {
                printers.add((Printer) printer);
            }
            this.printers = printers;
            Message msg = new Message();
            msg.what = 0;
            msg.obj = printers;
            handler.sendMessage(msg);
        }

        @Override
        public void onStart() {
            // Message 1 makes the fragment clear its list while the refresh runs.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onFinish(Result status) {
            // Only Result.OK counts as success. Any other status is forwarded with message 3 so
            // the fragment can show it.
            if (status == Result.OK) {
                handler.sendEmptyMessage(2);
            } else {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = status;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onParameters(Map groups) {
            Message msg = new Message();
            msg.what = 11;
            msg.obj = groups;
            handler.sendMessage(msg);
        }

        @Override
        public void onMessage(String s) {

        }
    }

}
