/*
 * Discovers Google Cloud Print printers on a background thread and reports them through a
 * CloudSearchListener. run first checks the network. It then gets a token either from
 * AccountManager for a named account, sent as a GoogleLogin header, or from the listener by key,
 * sent as a Bearer header. loadCloudPrinters calls the search endpoint, turns each JSON printer
 * into a Printer with its driver named, stores the token and reports the list. A 401, 403 or
 * expired-token reply gets one retry with a fresh token. A token that needs user consent is handed
 * to the listener instead, and the run stops there.
 */
package com.torrofen.printservice.discover;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import android.util.Log;

import app.ui.NetworkUtils;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.CloudSearchListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeCloud;
import com.torrofen.printservice.util.JsonUtils;
import com.torrofen.printservice.util.User;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DiscoverCloud extends DiscoverThread {
    private OkHttpClient httpClient;
    CloudSearchListener callback;
    private SharedPreferences prefs;
    /** Drivers matched so far by model and title, to name the found printers' drivers. */
    private Map<String, List<PrinterDriverInfo>> driverCache;
    /**
     * Index 0 holds the account name, set only in requestAuthToken, and index 1 holds the token; a
     * null token makes loadCloudPrinters report an authorization failure.
     */
    private String[] tokens;
    /**
     * Key passed to the listener's getToken, used when accountName is null.
     */
    private String tokenKey;
    private Vector<PrinterBase> printers;
    private String accountName;
    /**
     * Set on the first 401, 403 or expired-token reply, so a second such reply falls to the
     * generic error branch and is reported as "Error: 401 " plus the reason phrase.
     */
    private boolean retried;
    /**
     * 1 while a consent intent has been handed to the listener, 0 otherwise; a further intent seen
     * while it is 1 is not forwarded, so the token stays null.
     */
    private int intentPending;

    public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, Map<String, List<PrinterDriverInfo>> driverCache, String accountName, String key, CloudSearchListener callback) {
        super(context, timeout, null);
        httpClient = new OkHttpClient();
        this.prefs = prefs;
        this.driverCache = driverCache;
        this.callback = callback;

        printers = new Vector<>();
        retried = false;

        this.accountName = accountName;
        this.tokenKey = key;
    }

    /**
     * Pauses 250 ms, picks the Google account whose name matches (the last one if several match)
     * and fetches a cloudprint token without prompting. getResult blocks, so this must run off the
     * main thread. A missing account or any exception leaves tokens[1] null, which
     * loadCloudPrinters turns into an authorization failure.
     */
    private void requestAuthToken(String account) {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException e) {
        }
        tokens = new String[2];
        tokens[0] = account;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        try {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            Account accountSelected = null;
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].name.equals(account)) {
                    accountSelected = accounts[i];
                }
            }
            if (accountSelected != null) {
                AccountManagerFuture<Bundle> bundleAccountManagerFuture = accountManager.getAuthToken(accountSelected, "cloudprint", null, false, null, null);
                Bundle bundle = bundleAccountManagerFuture.getResult();
                // With notifyAuthFailure false, getAuthToken returns an intent under this key
                // instead of a token when the user must approve access.
                Intent intent = (Intent) bundle.getParcelable("intent");
                if (intent != null) {
                    if (intentPending == 0) {
                        intentPending = 1;
                        // The listener takes over with the intent, and this run ends without
                        // loading printers or calling onFinished.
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
            Log.e("", "", e);
        }
        intentPending = 0;
        loadCloudPrinters();
    }

    /**
     * Runs one search request with tokens[1] and ends in onFinished, unless it hands the work to a
     * retry call first.
     */
    private void loadCloudPrinters() {
        Result result = Result.OK;
        String errorMessage = null;
        Response response = null;
        if (tokens[1] != null) {
            try {
                String auth;
                if (accountName != null) {
                    auth = "GoogleLogin auth=" + tokens[1];
                } else {
                    auth = "Bearer " + tokens[1];
                }
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url("https://www.google.com/cloudprint/search?output=json");
                requestBuilder.header("Authorization", auth);
                requestBuilder.header("X-CloudPrint-Proxy", "PrintService");
                requestBuilder.get();
                response = httpClient.newCall(requestBuilder.build()).execute();

                if (response.isSuccessful() && response.body() != null) {
                    // parse
                    GPrinterList printerList = (GPrinterList) JsonUtils.fromJson(new BufferedInputStream(response.body().byteStream()), GPrinterList.class);

                    // create printer models
                    if (printerList != null && printerList.printers != null) {
                        for (int i = 0; i < printerList.printers.size(); i++) {
                            GPrinter gp = printerList.printers.get(i);
                            Printer pi = toPrinterInfo(gp);
                            NetworkPrinters.nameDriver(pi, driverCache);
                            printers.add(pi);
                        }
                    }
                    // The token that just worked is saved, whether or not any printers came back.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cloud_token", tokens[1]);
                    editor.apply();
                } else if ((response.code() == 403 || response.code() == 401 || "Token expired".equalsIgnoreCase(response.message())) && !retried) {
                    retried = true;
                    if (accountName == null) {
                        tokens[1] = callback.getToken(tokenKey);
                        // With no new token the call ends in the missing-token branch, which
                        // reports the failure through onFinished.
                        loadCloudPrinters();
                        return;
                    } else {
                        AccountManager accounts = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                        // Without an AccountManager, the cached per-account token is removed from
                        // prefs and a new token is requested anyway.
                        if (accounts == null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("cloud_token_" + tokens[0]);
                            editor.apply();
                            requestAuthToken(tokens[0]);
                            return;
                        }
                        try {
                            // Invalidating first makes the next getAuthToken fetch a fresh token
                            // rather than return the cached, rejected one.
                            accounts.invalidateAuthToken("com.google", tokens[1]);
                            requestAuthToken(tokens[0]);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("", "", e);
                        }
                    }
                } else {
                    // Any other reply, including a second auth failure, becomes an ERROR_CLOUD
                    // message such as "Error: 500 " followed by the reason phrase.
                    errorMessage = "Error: " + response.code() + " " + response.message();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Network and parse failures are reported as ERROR_CLOUD with the exception's
                // message.
                errorMessage = e.getMessage();
                Log.e("", "", e);
            } finally {
                // Runs when the try exits, so on the retry paths the response is closed only after
                // the nested call returns.
                if (response != null) {
                    response.close();
                }
            }
        } else {
            // With no token, onPrintersFound still runs below with the empty list, and onFinished
            // follows with the authorization error.
            result = Result.DISCOVER_ERROR;
            result.setError(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
        }

        if (errorMessage == null) {
            callback.onPrintersFound(printers);
        } else {
            result = Result.DISCOVER_ERROR;
            ResultType error = ResultType.ERROR_CLOUD;
            // Result and ResultType values are shared constants, so the message set here
            // stays on them for later users.
            error.setMessage(errorMessage);
            result.setError(error);
        }
        callback.onFinished(result);
    }

    /**
     * Reinterprets text whose UTF-8 bytes were read one byte per char: each char's low 8 bits
     * become a byte, and the bytes are decoded as UTF-8. For example, the chars U+00C3 U+00A9
     * become bytes C3 A9, which decode to "é". Pure ASCII passes through unchanged, and null
     * returns null.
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
                // Java always supports UTF-8, so in practice this fallback is not reached; it
                // would return the input unchanged.
                return inString;
            }
        }
        return null;
    }

    public Printer toPrinterInfo(GPrinter gprinter) {
        Printer pi = new Printer(2);
        pi.id.add(gprinter.id + "@cloudprint.google.");
        // Online when status is null, empty or "0"; any other value, such as "1", marks the
        // printer offline.
        pi.online = gprinter.status == null || "".equals(gprinter.status) || "0".equals(gprinter.status);
        pi.title = decodeUtf8(gprinter.displayName != null ? gprinter.displayName : gprinter.name);
        pi.model = decodeUtf8(gprinter.name);
        pi.owner = new User();
        pi.owner.name = "Google Cloud";
        // The flag is true only for account-based discovery, where no token key was given.
        pi.addTransportType(new TransportTypeCloud(gprinter.id + "@cloudprint.google.", prefs, !(tokenKey != null)));
        return pi;
    }

    /**
     * Reports ERROR_ETHERNET when offline; if there is neither an account name nor a token key, it
     * reports nothing at all.
     */
    @Override
    public void run() {
        super.run();
        if (NetworkUtils.isNetworkConnected(context)) {
            if (accountName != null) {
                requestAuthToken(accountName);
            } else if (tokenKey != null) {
                // Listener tokens skip requestAuthToken, so tokens[0] stays null on this path.
                tokens = new String[2];
                tokens[1] = callback.getToken(tokenKey);
                if (tokens[1] != null) {
                    loadCloudPrinters();
                } else {
                    Result result = Result.DISCOVER_ERROR;
                    result.setError(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
                    callback.onFinished(result);
                }
            }
        } else {
            Result result = Result.DISCOVER_ERROR;
            result.setError(ResultType.ERROR_ETHERNET);
            callback.onFinished(result);
        }
    }

    /**
     * Does nothing, so a request in progress runs to its end.
     */
    @Override
    public void cancel() {
    }

    /**
     * JSON shape of the search reply; only printers is read in this class.
     */
    static public class GPrinterList {
        public String success;
        public ArrayList<DiscoverCloud.GPrinter> printers;
    }

    /**
     * One printer entry; toPrinterInfo reads only id, name, displayName and status.
     */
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

    /**
     * Capability tree nested under each printer entry, with every option value held as a string.
     */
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
