package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.hammermill.premium.R;

import java.util.ArrayList;

import common.AddPrinterItem;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrintersManager;

import util.PrinterProgressCallback;

/**
 * Settings page listing the configured printers plus a trailing add-printer entry.
 */
public class FragmentSettingsDetailsPrinters extends FragmentSettingsDetails {

    PrinterListAdapter adapter;

    /**
     * Progress messages from printer selection and driver setup arrive through this callback and
     * are handled on the UI thread by PrinterHandler.
     */
    @SuppressLint("HandlerLeak")
    final DriverInstallListener handler= new PrinterProgressCallback(new PrinterHandler(this));

    // ---------- P A C K A G E ---------------------------------------------

    final void refreshPrinters() {

        // get a reference to the account manager
        PrintersManager manager= ((App)requireContext().getApplicationContext()).getPrintersManager();

        // add all available printers to the adapter
        ArrayList<PrinterBase> printers= new ArrayList<PrinterBase>(manager.getRecentPrinters());
        // the engine keeps the current printer apart from the other saved ones
        if (manager.getCurrentPrinter() != null) {
            printers.add(0, manager.getCurrentPrinter());
        }

        // add a statically defined item to the adapter for printer setup
        printers.add(new AddPrinterItem(getString(R.string.add_printer)));

        // push the refreshed printer list into the adapter
        adapter.setPrinters(printers);

    }

    // ---------- PRIVATE -----------------------------------------------------

    private void onPrinterClicked(AdapterView parent, View view, int position, long id) {

        // which printer is actually in focus
        PrinterBase defaultPrinter= ((App)requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();

        // the user selected a line from the list of printers
        PrinterBase printer= (PrinterBase) adapter.getItem(position);

        // check to see if the add-printer item was clicked
        if (printer instanceof AddPrinterItem) {

            // page to the printer selection page

            ActivityPrinter.start(requireActivity());

        }

        // if the selected printer is already selected, show more options
        else if (printer == defaultPrinter) {

            // evoke additional options for this printer

            Intent i= new Intent(requireActivity(), ActivityOptions.class);
            // Clicking the printer that is already current opens its options instead of selecting
            // it again.
            startActivity(i);

        }

        // otherwise, re-select the different printer
        else {

            HostActivity activity= (HostActivity)requireActivity();
            activity.showProgress(getString(R.string.processing));

            PrintersManager manager= ((App)requireContext().getApplicationContext()).getPrintersManager();
            // Selection runs asynchronously; the progress shown above is hidden when the handler
            // receives a finish or error message.
            manager.selectPrinter(printer, false, this.handler);
            

        }

    }

    // ---------- O V E R R I D E D -----------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.fragment_settings_details_printers, container, false);

        ListView listView= (ListView)view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> onPrinterClicked(parent, itemView, position, id));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so printers added or removed on other screens show up.
        this.refreshPrinters();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the view, since onCreateView attaches it to the list.
        adapter= new PrinterListAdapter(requireActivity(), new ArrayList<PrinterBase>(), false, true);
        this.refreshPrinters();
    }
}
