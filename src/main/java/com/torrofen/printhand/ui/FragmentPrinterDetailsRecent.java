package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import lib.print.core.Printer;
import lib.print.core.TransportType;

import com.torrofen.printhand.App;
import com.torrofen.printhand.DriverInstaller;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentPrinterDetailsRecent extends FragmentPrinterDetails {
	private View rootView;
    @Override
    protected void selectPrinter(int position) {
		// Items that are not Printer objects are ignored.
		Object selectedItem = adapter.getItem(position);
		if (selectedItem instanceof Printer) {
			Printer selectedPrinter = (Printer) selectedItem;
			ActivityPrinter.currentPrinter = selectedPrinter;
			int printerType = selectedPrinter.getType();
			// Printer types 2 and 5 get a menu with the second flag off.
			showPrinterMenu(printerList.get(position).getName(), (printerType != 2 && printerType != 5), true);
			List<TransportType> transports = ActivityPrinter.currentPrinter.getTransports();
			// currentTransport is changed only when the printer has at least one transport;
			// otherwise the previous value stays.
			if (transports != null && transports.size() > 0) {
				ActivityPrinter.currentTransport = (TransportType) ActivityPrinter.currentPrinter.getTransports().get(0);
			}
		}
    }	
    
	@Override
	public void e0(Bundle savedInstanceState) {
		super.e0(savedInstanceState);

		// The current printer is added after the recent ones, so it comes last and may also appear
		// among them.
		List<Printer> printers = ((App) l1().getApplicationContext()).getPrintManager().getRecentPrinters();
		printerList = new ArrayList<Printer>();
		printerList.addAll(printers);
		Printer printer = ((App) l1().getApplicationContext()).getPrintManager().getCurrentPrinter();
		if (printer != null) {
			printerList.add(printer);
		}
		// With no printers the adapter is not set and an empty-state text is shown instead of the
		// list.
		if (printerList.size() > 0) {
			adapter = new PrinterListAdapter(j(), printerList, false, false, true);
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
		// hostActivity and driverInstaller are set here because e0 relies on the view and
		// onItemClick needs both.
		hostActivity = (HostActivity) j();
		driverInstaller = new DriverInstaller(installListener);		
		return rootView;
	}

	@Override
	public void F0() {
		super.F0();
	}

	@Override
	public void onItemClick(ListView l, View v, int position, long id) {
		// Progress is shown before the restore starts; it is hidden by the install listener, not
		// here.
		hostActivity.showProgress(F().getString(com.hammermill.premium.R.string.processing));
		ActivityPrinter.currentPrinter = printerList.get(position);
		((App) l1().getApplicationContext()).getPrintManager().restorePrinter(ActivityPrinter.currentPrinter, driverInstaller);
	}

}
