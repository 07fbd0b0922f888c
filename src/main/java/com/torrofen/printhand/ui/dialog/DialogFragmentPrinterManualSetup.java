/*
 * Lets the user add a network printer by hand: a name, a protocol chosen in a spinner, an address,
 * a port and a queue. Pressing OK runs connectPrinter on a worker thread. For a network protocol
 * it builds a transport URI and tests it; for the Star Micronics entry it probes the address
 * through PrinterDiscovery. Results come back as messages to resultHandler. Code 0 reports an
 * error, and code 1 stores the new printer in ActivityPrinter's static fields and opens driver
 * selection in a parent FragmentPrinterDetails. Code 2 asks the printers manager for driver info,
 * and code 3 connects the printer with the first driver config and finishes the activity. The
 * worker writes serviceName and printerConnection, and the handler reads them afterwards.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import app.printer.PrinterDiscovery;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.Printer;

import logging.ErrorLogger;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeStarMicronics;
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT;

public class DialogFragmentPrinterManualSetup extends DialogFragment {

    /**
     * Default port for spinner positions 0 to 5, in the same order as the protocol cases of
     * connectPrinter; position 6 has no entry because its port fields are hidden.
     */
    private static final int[] DEFAULT_PORTS = {9100, 515, 631, 631, 8611, 80};

    private HostActivity activity;
    private View dialogView;
    private EditText printerNameField;
    private Spinner protocolSpinner;
    private EditText ipAddressField;
    private EditText portField;
    private EditText queueField;
    private TextView portLabel;
    private TextView queueLabel;
    private Button positiveButton;
    private SharedPreferences preferences;
    /**
     * The stored counter plus one; it is written back to preferences only when a connection test
     * succeeds, so a cancelled or failed setup reuses the same number.
     */
    private int printerIncrement;
    /**
     * Service name of the chosen transport, set by the worker thread and added to the printer's id
     * list in the handler.
     */
    private String serviceName;
    /**
     * Transport for the chosen protocol; the IPP retry replaces it, and the handler later reuses
     * it as ActivityPrinter.selectedDriver.
     */
    private TransportType printerConnection;
    /**
     * Built from printerIncrement, e.g. a stored counter of 2 gives "manual_printer3id"; for
     * positions 0 to 5 it is prefixed to the service type to form serviceName.
     */
    private String manualPrinterId;

    /**
     * Listener for changing the selected protocol (can change next params)
     */
    AdapterView.OnItemSelectedListener protocolSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 6 is the Star Micronics entry, which is reached by address only, so port
            // and queue are cleared and hidden; any other position fills in its default port,
            // overwriting what the user typed.
            if (position == 6) {
                portField.setText("");
                portField.setVisibility(View.GONE);
                queueField.setVisibility(View.GONE);
                portLabel.setVisibility(View.GONE);
                queueLabel.setVisibility(View.GONE);
            } else {
                portField.setText(Integer.toString(DEFAULT_PORTS[position]));
                portField.setVisibility(View.VISIBLE);
                queueField.setVisibility(View.VISIBLE);
                portLabel.setVisibility(View.VISIBLE);
                queueLabel.setVisibility(View.VISIBLE);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Shows progress and returns at once; the worker thread reports through resultHandler, whose
     * handling of codes 0, 1 and 3 hides the progress again.
     */
    private void connectPrinter() {
        activity.showProgress(getString(R.string.processing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String name = printerNameField.getText().toString();
                String address = ipAddressField.getText().toString();
                String port = portField.getText().toString();
                String queue = queueField.getText().toString();
                // A queue without a leading slash gets one, so "lp" becomes "/lp"; an empty queue
                // stays empty and adds nothing to the URI.
                if (queue.length() > 0 && !queue.startsWith("/")) {
                    queue = "/" + queue;
                }
                switch (protocolSpinner.getSelectedItemPosition()) {
                    case 0:
                        serviceName = manualPrinterId + "._pdl-datastream._tcp.local.";
                        address = "pdl://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeRAW(serviceName, address);
                        success = true;
                        break;
                    case 1:
                        serviceName = manualPrinterId + "._printer._tcp.local.";
                        address = "lpd://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeLPD(serviceName, address);
                        success = true;
                        break;
                    case 2:
                        serviceName = manualPrinterId + "._ipp._tcp.local.";
                        address = "ipp://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeIPP(serviceName, address, null);
                        success = true;
                        break;
                    case 3:
                        serviceName = manualPrinterId + "._ipps._tcp.local.";
                        address = "ipps://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeIPP(serviceName, address, null);
                        success = true;
                        break;
                    case 4:
                        serviceName = manualPrinterId + "._canon-bjnp1._tcp.local.";
                        address = "bjnp://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeBJNP(serviceName, address);
                        success = true;
                        break;
                    case 5:
                        serviceName = manualPrinterId + "._wprt._tcp.local.";
                        address = "wprt://" + address + ":" + port + queue;
                        printerConnection = new TransportTypeWRPT(serviceName, address);
                        success = true;
                        break;
                    case 6:
                        // The Star entry skips the connection test: success stays false, and the
                        // probe result goes to the handler as code 2 with the built Printer, or as
                        // code 0 with an IOException.
                        serviceName = "TCP:" + address + "_" + name;
                        printerConnection = new TransportTypeStarMicronics(serviceName, "TCP:" + address);
                        // The probe answers with the StarIO port name (address) and its settings
                        // string (portName), or null when no known settings string opened the port.
                        PrinterDiscovery.DiscoveredPrinter starconn = PrinterDiscovery.findTcpPrinter(getContext(), address);
                        Message msg = new Message();
                        if (starconn != null) {
                            // The printer is built here on the worker because the probe's port
                            // name and settings go into its capabilities, which the handler's case
                            // 1 does not set.
                            Printer device = new Printer(6);
                            device.title = name;
                            device.model = "Star Micronics " + starconn.modelName;
                            device.id.add(serviceName);
                            device.addTransportType(printerConnection);
                            device.capabilities = new Hashtable<String, String>();
                            device.capabilities.put("portName", starconn.address);
                            device.capabilities.put("portSettings", starconn.portName);
                            msg.what = 2;
                            msg.obj = device;
                        } else {
                            Exception error = new java.io.IOException("No Star printer answered at " + address);
                            ErrorLogger.log(error);
                            msg.what = 0;
                            msg.obj = error;
                        }
                        resultHandler.sendMessage(msg);
                        break;
                    default:
                        address = "";
                        success = true;
                        break;
                }
                // Each pass of the loop is one attempt: a successful connect and close sends code
                // 1 and ends it; a failure ends it with code 0 unless the single IPP retry is
                // still left.
                boolean retry = true;
                while (success) {
                    // A new Transport is taken on each attempt, so the IPP retry tests the
                    // rewritten address.
                    Transport connection = printerConnection.getTransport();
                    try {
                        connection.connect();
                        connection.close();
                        success = false;
                        resultHandler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        if (retry && printerConnection instanceof TransportTypeIPP) {
                            if (queue.length() > 0) {
                                address = address.replace(queue, "/printers" + queue);
                            } else {
                                address += "/printers";
                            }
                            printerConnection = new TransportTypeIPP(serviceName, address, null);
                            retry = false;
                        } else {
                            // Message.obtain puts the exception in obj, where the handler's case 0
                            // reads its message text.
                            Message.obtain(resultHandler, 0, e).sendToTarget();
                            success = false;
                        }
                    }
                }
            }
        }).start();

    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        d.setCanceledOnTouchOutside(false);
        positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            // Replacing the button's own listener after the dialog is shown keeps AlertDialog from
            // closing on a click, so the dialog stays open while connectPrinter works; the empty
            // builder listener only makes the button exist.
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    connectPrinter();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (HostActivity) requireActivity();
        preferences = activity.getPreferences(0);
        // Read each time the dialog is built; a missing key counts as 0, so the first manual
        // printer gets number 1.
        printerIncrement = preferences.getInt("printer_increment", 0) + 1;
        manualPrinterId = "manual_printer" + printerIncrement + "id";
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment_printer_manual_setup, null);
        printerNameField = (EditText) dialogView.findViewById(R.id.printer_name);
        protocolSpinner = (Spinner) dialogView.findViewById(R.id.protocol);
        ipAddressField = (EditText) dialogView.findViewById(R.id.ip_address);
        portField = (EditText) dialogView.findViewById(R.id.port_number);
        queueField = (EditText) dialogView.findViewById(R.id.queue);
        portLabel = (TextView) dialogView.findViewById(R.id.port_number_text);
        queueLabel = (TextView) dialogView.findViewById(R.id.queue_text);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.printing_protocols, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);
        // The listener keeps the default port and the visibility of the port and queue fields in
        // step with the chosen protocol.
        protocolSpinner.setOnItemSelectedListener(protocolSelectedListener);
        return new AlertDialog.Builder(requireActivity())
                .setView(dialogView)
                .setTitle(getResources().getString(R.string.app_name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Bound to the looper of the thread that creates the fragment; it receives the worker thread's
     * results and the driver info callback, and does the UI work for them.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activity.hideProgress();
                    activity.showMessage(getString(R.string.connection_error) + "\n\n" +
                            ((Exception) msg.obj).getMessage());
                    break;
                case 1:
                    activity.hideProgress();
                    // The counter is saved only here, so the next manual setup gets a new id.
                    preferences.edit().putInt("printer_increment", printerIncrement).apply();
                    Printer device = new Printer(6);
                    device.title = printerNameField.getText().toString();
                    device.id.add(serviceName);
                    device.addTransportType(printerConnection);
                    // Static fields shared with the driver selection step; printerConnection
                    // serves both as the printer's transport and as the selected driver.
                    ActivityPrinter.selectedPrinter = device;
                    ActivityPrinter.selectedDriver = printerConnection;
                    // Without a FragmentPrinterDetails parent the printer is still stored, but
                    // nothing further starts.
                    if (getParentFragment() instanceof FragmentPrinterDetails) {
                        ((FragmentPrinterDetails) getParentFragment()).launchDriverSelection();
                    }
                    break;
                case 2:
                    // The progress stays shown through codes 2 and 3; the driver info callback
                    // posts its map back as code 3.
                    ActivityPrinter.selectedPrinter = (Printer) msg.obj;
                    ActivityPrinter.selectedDriver = printerConnection;
                    ((App) requireContext().getApplicationContext()).getPrintersManager().getDriverInfo(ActivityPrinter.selectedPrinter, new PrintersListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> capabilities) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = capabilities;
                            resultHandler.sendMessage(msg);
                        }
                    });
                    break;
                case 3:
                    LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> capabilities = (LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>>) msg.obj;
                    // The map is keyed by the printer's transport types and looked up with the selected one;
                    // the first config of that list is used.
                    List<PrinterDriverInfo> printerConfigs = capabilities.get(ActivityPrinter.selectedDriver);
                    Printer printer = ActivityPrinter.selectedPrinter;
                    // The map must hold a present, non-empty list for the selected transport, or
                    // these calls throw.
                    PrinterDriverInfo printerConfig = printerConfigs.get(0);
                    ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(printer, printerConfig, ActivityPrinter.selectedDriver, true, new DriverInstallListener() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish(Result os) {
                            // runOnUiThread makes setResult and finish run on the UI thread,
                            // whatever thread calls onFinish.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    activity.setResult(Activity.RESULT_FIRST_USER);
                                    activity.finish();
                                }
                            });
                        }

                        @Override
                        public void onProgress(int code) {
                        }
                    });
                    // Progress is hidden as soon as connectPrinter is started, not when it
                    // finishes.
                    activity.hideProgress();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };

}
