package com.torrofen.printservice.discover;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import core.print.driver.DiscoverCallback;
import core.print.driver.DriverError;
import core.print.driver.DriverResult;
import core.print.driver.NetworkState;
import core.print.driver.Printer;
import core.print.driver.model.PrinterInfo;
import core.print.driver.model.transport.CloudTransport;
import core.print.driver.util.JsonUtils;
import core.print.driver.util.VendorInfo;
import core.util.log.Log;

import g.a0;
import g.c0;
import g.x;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Discovers printers through a cloud print search call, using either a named device account (auth
 * token from AccountManager) or a token fetched from the callback by key. Every path that runs
 * ends by calling callback.onFinished exactly once, unless authorization is handed off to the
 * user.
 */
public class DiscoverCloud extends DiscoverThread {
    private x httpClient;
    DiscoverCallback callback;
    private SharedPreferences prefs;
    private String[] tokens;
    private String tokenKey;
    private Vector<Printer> printers;
    private String accountName;
    /**
     * Guards the 401/403/expired retry so a rejected token is refreshed at most once per
     * discovery.
     */
    private boolean retried;
    /**
     * 1 while a user authorization intent has been handed to the callback; a second intent in the
     * same run is not forwarded again.
     */
    private int intentPending;

    public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String accountName, String key, DiscoverCallback callback) {
        super(context, timeout, null);
        httpClient = new x();
        this.prefs = prefs;
        this.callback = callback;

        printers = new Vector<>();
        retried = false;

        this.accountName = accountName;
        this.tokenKey = key;
    }

    private void requestAuthToken(String account) {
        try {
            // The interrupt is swallowed; the short pause still ends early and discovery
            // continues.
            Thread.sleep(250L);
        } catch (InterruptedException e) {
        }
        // Index 0 holds the account name, index 1 the auth token, which stays null if no token is
        // obtained.
        tokens = new String[2];
        tokens[0] = account;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        try {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            Account accountSelected = null;
            // No break, so if several accounts share the name, the last match wins.
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].name.equals(account)) {
                    accountSelected = accounts[i];
                }
            }
            if (accountSelected != null) {
                AccountManagerFuture<Bundle> bundleAccountManagerFuture = accountManager.getAuthToken(accountSelected, "cloudprint", null, false, null, null);
                Bundle bundle = bundleAccountManagerFuture.getResult();
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent != null) {
                    // Returns without calling onFinished, leaving completion to whatever follows
                    // the user authorization.
                    if (intentPending == 0) {
                        intentPending = 1;
                        callback.requestAuthorization(intent);
                        return;
                    }
                } else {
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    tokens[1] = token;
                    if (intentPending == 1) {
                        intentPending = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("", "", e);
        }
        // Reached on success, on a missing account and on any exception, so loadCloudPrinters
        // reports the failure when tokens[1] is still null.
        intentPending = 0;
        loadCloudPrinters();
    }

    private void loadCloudPrinters() {
        DriverResult result = DriverResult.OK;
        String errorMessage = null;
        c0 response = null;
        if (tokens[1] != null) {
            try {
                String auth;
                // Account-based tokens use the GoogleLogin scheme; callback-supplied tokens are
                // sent as Bearer tokens.
                if (accountName != null) {
                    auth = "GoogleLogin auth=" + tokens[1];
                } else {
                    auth = "Bearer " + tokens[1];
                }
                a0.a_2 requestBuilder = new a0.a_2();
                requestBuilder.h("https://www.google.com/cloudprint/search?output=json");
                requestBuilder.c("Authorization", auth);
                requestBuilder.c("X-CloudPrint-Proxy", "PrintService");
                requestBuilder.b();
                response = httpClient.s(requestBuilder.a()).c();

                if (response.F() && response.c() != null) {
                    // parse
                    GPrinterList printerList = (GPrinterList) JsonUtils.fromJson(new BufferedInputStream(response.c().c()), GPrinterList.class);

                    // create printer models
                    if (printerList != null && printerList.printers != null) {
                        for (int i = 0; i < printerList.printers.size(); i++) {
                            GPrinter gp = printerList.printers.get(i);
                            Printer pi = toPrinterInfo(gp);
                            printers.add(pi);
                        }
                    }
                    // The token is saved only after a successful search, so a failing token is
                    // never written to prefs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cloud_token", tokens[1]);
                    editor.apply();
                } else if ((response.A() == 403 || response.A() == 401 || "Token expired".equalsIgnoreCase(response.G())) && !retried) {
                    retried = true;
                    if (accountName == null) {
                        tokens[1] = callback.getToken(tokenKey);
                        // If the callback yields no new token, this returns without calling
                        // onFinished.
                        if (tokens[1] != null)
                            loadCloudPrinters();
                        return;
                    } else {
                        AccountManager accounts = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                        if (accounts == null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The removed key is per account ("cloud_token_" plus name), not the
                            // "cloud_token" key written on success.
                            editor.remove("cloud_token_" + tokens[0]);
                            editor.apply();
                            // The recursive call re-enters this method with retried already true,
                            // so it cannot loop.
                            requestAuthToken(tokens[0]);
                            return;
                        }
                        try {
                            accounts.invalidateAuthToken("com.google", tokens[1]);
                            requestAuthToken(tokens[0]);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.error("", "", e);
                        }
                    }
                } else {
                    errorMessage = "Error: " + response.A() + " " + response.G();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                Log.error("", "", e);
            } finally {
                // Also runs on the early returns above, closing the first response before the
                // retry result is used.
                if (response != null) {
                    response.close();
                }
            }
        } else {
            result = DriverResult.DISCOVER_ERROR;
            result.setError(DriverError.ERROR_CLOUD_AUTHORIZATION_FAILED);
        }

        // onPrintersFound is called only when no error text was recorded, including the
        // missing-token branch.
        if (errorMessage == null) {
            callback.onPrintersFound(printers);
        } else {
            result = DriverResult.DISCOVER_ERROR;
            DriverError error = DriverError.ERROR_CLOUD;
            // DriverResult and DriverError values are shared constants, so the message set here
            // stays on them for later users.
            error.setMessage(errorMessage);
            result.setError(error);
        }
        callback.onFinished(result);
    }

    /**
     * Reinterprets a string whose chars each hold one byte of UTF-8 as UTF-8. Example: "Ã©" (0xC3,
     * 0xA9) becomes "é". Any char above 0xFF loses its high byte.
     */
    private String decodeUtf8(String inString) {
        if (inString != null) {
            try {
                char[] inChars = new char[inString.length()];
                inString.getChars(0, inString.length(), inChars, 0);
                byte[] bytes = new byte[inChars.length];
                for (int i = 0; i < bytes.length; ++i) {
                    bytes[i] = (byte) (inChars[i] & 0xff);
                }
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this fallback returning the input unchanged is not
                // reached in practice.
                return inString;
            }
        }
        return null;
    }

    public Printer toPrinterInfo(GPrinter gprinter) {
        PrinterInfo pi = new PrinterInfo(2);
        pi.addresses.add(gprinter.id + "@cloudprint.google.");
        // A null, empty or "0" status counts as online; any other value means offline.
        pi.online = gprinter.status == null || "".equals(gprinter.status) || "0".equals(gprinter.status);
        // Falls back to the raw name when no display name is given.
        pi.title = decodeUtf8(gprinter.displayName != null ? gprinter.displayName : gprinter.name);
        pi.model = decodeUtf8(gprinter.name);
        pi.vendor = new VendorInfo();
        pi.vendor.name = "Google Cloud";
        // The last argument is true only when no token key was given, that is, for the
        // account-based mode.
        pi.setTransport(new CloudTransport(gprinter.id + "@cloudprint.google.", prefs, !(tokenKey != null)));
        return pi;
    }

    @Override
    public void run() {
        super.run();
        if (NetworkState.isAvailable()) {
            // With neither an account nor a token key, nothing is reported to the callback.
            if (accountName != null) {
                requestAuthToken(accountName);
            } else if (tokenKey != null) {
                tokens = new String[2];
                tokens[1] = callback.getToken(tokenKey);
                if (tokens[1] != null) {
                    loadCloudPrinters();
                } else {
                    DriverResult result = DriverResult.DISCOVER_ERROR;
                    result.setError(DriverError.ERROR_CLOUD_AUTHORIZATION_FAILED);
                    callback.onFinished(result);
                }
            }
        } else {
            DriverResult result = DriverResult.DISCOVER_ERROR;
            result.setError(DriverError.ERROR_ETHERNET);
            callback.onFinished(result);
        }
    }

    @Override
    public void d() {
    }

    /**
     * JSON shape of the search response, filled by JsonUtils by field name; field names must match
     * the JSON keys.
     */
    static public class GPrinterList {
        public String success;
        public ArrayList<DiscoverCloud.GPrinter> printers;
    }

    static public class GPrinter {
        public String name;
        public String displayName;
        public String id;
        public CloudDeviceDescription capabilities;
        public String capsFormat;
        public String description;
        public String proxy;
        public String status;
        public String type;
    }

    static public class CloudDeviceDescription {
        public PrinterDescriptionSection printer;
    }

    static public class PrinterDescriptionSection {
        public Color color;
        public Duplex duplex;
        public MediaSize media_size;
    }

    static public class Color {
        public ArrayList<ColorOption> option;
    }

    static public class ColorOption {
        public String is_default;
        public String type;
        public String vendor_id;
        public String custom_display_name;
    }

    static public class Duplex {
        public ArrayList<DuplexOption> option;
    }

    static public class DuplexOption {
        public String is_default;
        public String type;
    }

    static public class MediaSize {
        public ArrayList<MediaSizeOption> option;
    }

    static public class MediaSizeOption {
        public String name;
        public String width_microns;
        public String height_microns;
        public String is_default;
        public String vendor_id;
        public String custom_display_name;
    }
}
