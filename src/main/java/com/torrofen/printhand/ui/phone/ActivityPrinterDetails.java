/*
 * Printer details screen that closes unless the required permissions are granted. It then reads
 * any NFC tag in the starting intent, which may set the "type" extra. That extra chooses the
 * FragmentPrinterDetails and the title. handleNfcIntent passes the first NDEF record to
 * connectBluetooth, which reads the tag's query through parseQuery and getPrinterAddress.
 */
package com.torrofen.printhand.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;
import util.PermissionHelper;
import util.DateFormatter;

/**
 * Printer details screen. It can start from an NFC tag, whose query parameters may make the type
 * "bluetooth" or "wifi".
 */
public class ActivityPrinterDetails extends HostActivity {

    /**
     * Read from the "type" extra only after NFC handling, so a tag can change it.
     */
    private String type;

    /**
     * Reads the mB, mW and mE addresses from the query. A Bluetooth address sets the intent type to
     * "bluetooth"; otherwise a Wi-Fi or Ethernet address sets it to "wifi".
     */
    public void connectBluetooth(String json) {
        Map<String, String> data = parseQuery(json);

         String bluetooth  = getPrinterAddress(data, "mB");
         String wifi = getPrinterAddress(data, "mW");
         String ethernet = getPrinterAddress(data, "mE");

        if (bluetooth!=null) {
            getIntent().putExtra("type", "bluetooth");
            String macAddress = formatMacAddress(bluetooth);
        } else if (wifi != null || ethernet != null) {
            getIntent().putExtra("type", "wifi");
        }
    }

    /**
     * Returns the upper-cased value, so "ab12" becomes "AB12". Returns null when the key is
     * missing or its value equals the fixed constant.
     */
    private static String getPrinterAddress(Map<String, String> data, String prefix) {
        final boolean flag = data.containsKey(prefix) && !data.get(prefix).equals("000000000000");
        return flag ? data.get(prefix).toUpperCase():null;
    }

    /**
     * Inserts a colon after every two characters of a 12-character value, so "A1B2C3D4E5F6"
     * becomes "A1:B2:C3:D4:E5:F6". Any other length is returned unchanged.
     */
    private static String formatMacAddress(String macAddress) {
        if (macAddress.length() == 12) {
            String formatedMac = macAddress.substring(0, 2) + ":"
                    + macAddress.substring(2, 4) + ":"
                    + macAddress.substring(4, 6) + ":"
                    + macAddress.substring(6, 8) + ":"
                    + macAddress.substring(8, 10) + ":"
                    + macAddress.substring(10, 12);
            return formatedMac;
        } else {
            return macAddress;
        }
    }

    /**
     * Takes the text between the first and second "?" and keeps each "&" pair that has exactly one
     * "=". For example, "x?mB=a1&mW=b2" gives {mB=a1, mW=b2}, while "k=" and "a=b=c" are skipped.
     * Null input, or text without "?", gives an empty map, and a repeated key keeps its last
     * value.
     */
    public static Map<String, String> parseQuery(String question) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (question != null) {
            String[] qparts = question.trim().split("\\?");
            if (qparts.length >= 2) {
                String[] ppairs = qparts[1].split("&");
                for (String p : ppairs) {
                    String values[] = p.split("=");
                    if (values.length == 2) {
                        map.put(values[0], values[1]);
                    }
                }
            }
        }
        return map;
    }

    @SuppressLint("InlinedApi")
    private void handleNfcIntent(Intent intent) {
        // Only the first record of the first message is read, decoded with the platform default
        // charset, and payloads without the marker word are ignored. The messages are then
        // removed, so a later call on the same intent does nothing.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null && rawMsgs.length > 0) {
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            byte[] payload = msg.getRecords()[0].getPayload();
            String ndefString = new String(payload);
            // Detect a print related link
            if (ndefString.toLowerCase().contains("zebra")) {
                connectBluetooth(ndefString);
            }
            // Remove the NDEF messages from the intent
            intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the required permissions the screen closes before any layout or fragment is set
        // up.
        if(!PermissionHelper.hasPermissions(this)){
            finish();
            return;
        }

        setContentView(R.layout.activity_details);

        // Check if started from NFC and process if so
        try {
            // Must run before type is read, because a tag can rewrite the "type" extra. A
            // malformed tag is logged, and the screen continues with the extras it already has.
            handleNfcIntent(getIntent());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        type = getIntent().getStringExtra("type");
        if (savedInstanceState == null) {
            Fragment fragment = FragmentPrinterDetails.newInstance(type, false);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
        }

        // The looked-up Integer is unboxed, so type needs an entry in DateFormatter.printerTitles.
        int icon = DateFormatter.printerTitles.get(type);
        String title = getResources().getString(icon);

        getTitleBar().setTitle(title);
    }
}
