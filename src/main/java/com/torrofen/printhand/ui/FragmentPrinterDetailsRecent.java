/*
 * Shows the recently used printers followed by the current printer, and selects one when it is
 * tapped. onCreateView inflates the view and sets activity and callback; onActivityCreated fills
 * the list from the printers manager and shows either the list or an empty text. A tap shows
 * progress and hands the printer to selectPrinter; a long press opens a context menu and records
 * the printer's first transport in ActivityPrinter.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.core.Printer;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import java.util.ArrayList;
import java.util.List;

import util.PrinterProgressCallback;

public class FragmentPrinterDetailsRecent extends FragmentPrinterDetails {
	private View rootView;
    @Override
    protected void onListItemLongClick(int position) {
		Object selectedItem = adapter.getItem(position);
		if (selectedItem instanceof Printer) {
			Printer selectedPrinter = (Printer) selectedItem;
			ActivityPrinter.selectedPrinter = selectedPrinter;
			int printerType = selectedPrinter.getType();
			// The title comes from printers at the same position; the second menu flag is false
			// for printer types 2 and 5.
			showContextMenu(printers.get(position).getTitle(), (printerType != 2 && printerType != 5), true);
			List<PrinterGroup> transports = ActivityPrinter.selectedPrinter.getTransportTypes();
			// The first transport is taken only when the printer reports at least one.
			if (transports != null && transports.size() > 0) {
				ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
			}
		}
    }	
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		List<PrinterBase> recent = ((App) requireContext().getApplicationContext()).getPrintersManager().getRecentPrinters();
		printers = new ArrayList<Printer>();
		for (PrinterBase p : recent) {
			printers.add((Printer) p);
		}
		Printer printer = (Printer) ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
		if (printer != null) {
			// The current printer is appended after the recent ones.
			printers.add(printer);
		}
		if (printers.size() > 0) {
			adapter = new PrinterListAdapter(requireActivity(), printers, false, false, true);
			rootView.findViewById(com.hammermill.premium.R.id.text_empty).setVisibility(View.GONE);
			rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
		} else {
			rootView.findViewById(com.hammermill.premium.R.id.text_empty).setVisibility(View.VISIBLE);
			rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			// no container to attach to, so there is no view to create
			return null;
		}
		rootView = (View) inflater.inflate(com.hammermill.premium.R.layout.fragment_printer_details_recent, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);		
		// hostActivity and driverInstaller are set here because onActivityCreated relies on the view and
		// onItemClick needs both.
		activity = (HostActivity) requireActivity();
		// onListItemClick needs both activity and callback.
		callback = new PrinterProgressCallback(messageHandler);		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		activity.showProgress(getResources().getString(com.hammermill.premium.R.string.processing));
		ActivityPrinter.selectedPrinter = printers.get(position);
		((App) requireContext().getApplicationContext()).getPrintersManager().selectPrinter(ActivityPrinter.selectedPrinter, false, callback);
	}

}
