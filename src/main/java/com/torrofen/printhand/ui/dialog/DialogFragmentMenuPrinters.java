/*
 * Shows a dropdown-style printer list at given screen coordinates and reports the position of the
 * tapped row. newInstance puts x, y and the screen width in the arguments, but keeps the printer
 * list and listener in plain fields. onCreateView builds the list and sets its margins. A tap on a
 * row calls the listener and closes, while a tap elsewhere on the root view only closes. The back
 * key or a configuration change also dismisses the menu.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.hammermill.premium.R;

import java.util.List;

import app.ui.DisplayUtils;

import com.torrofen.printservice.PrinterBase;

import logging.ErrorLogger;

public class DialogFragmentMenuPrinters extends DialogFragment {

	/**
	 * Set only through newInstance; neither field is put in the arguments bundle.
	 */
	private List<PrinterBase> printers;
	private PrinterSelectListener listener;
	
	public static DialogFragmentMenuPrinters newInstance(List<PrinterBase> printers, PrinterSelectListener listener, int x, int y, int screenWidth) {
		Bundle bundle = new Bundle();
		bundle.putInt("x", x);
		bundle.putInt("y", y);
		bundle.putInt("screen_width", screenWidth);
		
		DialogFragmentMenuPrinters dialogFragmentActionMenu = new DialogFragmentMenuPrinters();
		dialogFragmentActionMenu.setArguments(bundle);
		dialogFragmentActionMenu.printers = printers;
		dialogFragmentActionMenu.listener = listener;
		
		return dialogFragmentActionMenu;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_dialog, container, false);
		
		// Taps on the root view outside the list close the menu without selecting anything.
		view.setOnClickListener(v -> {dismissOnClick(v);});
		
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(new PrinterListAdapter(requireActivity(), printers, true, false));
		listView.setOnItemClickListener((parent, rootView, item, id) -> {onItemClicked(parent, rootView, item, id);});
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Assumes the list's parent in actionbar_dialog is a LinearLayout, since the cast
			// requires LinearLayout.LayoutParams.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			// shift the list left by 8dp
			int leftMargin = bundle.getInt("x") - DisplayUtils.dpToPx(5 + 3.0);
			int width = bundle.getInt("screen_width");
			// keep the list from running past the right edge of the screen
			if ((leftMargin + params.width) > (width + DisplayUtils.dpToPx(6.0))) {
				// Example, assuming dpToPx(6.0) gives 18 px, with a 1080 px screen and a 600 px
				// wide list: a leftMargin of 700 gives 1300 > 1098, so the margin becomes 1080 -
				// 600 + 18 = 498.
				params.leftMargin = width - params.width + DisplayUtils.dpToPx(6.0);
			} else {
				params.leftMargin = leftMargin;
			}
			// The vertical position is taken from y without adjustment.
			params.topMargin = bundle.getInt("y");
		}
		
		return view;
	}
	
	private void dismissOnClick(View v) {
		dismiss();
	}
	
	/**
	 * item is the row position, reported as it is; without a listener the menu still closes.
	 */
	private void onItemClicked(AdapterView parent, View rootView, int item, long id) {
		if (listener != null) {
			listener.onPrinterSelected(item);
		}
		dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A fresh creation gets the themed dialog with custom back handling; a recreated one gets
		// the default dialog instead.
		if (savedInstanceState == null) {

			return new Dialog(requireActivity(), R.style.Theme_SemiDialog) {

				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					// Back closes the menu and consumes the key event.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
						return true;
					} else {
						return super.onKeyDown(keyCode, event);
					}
				}
				
			};

		} else {

			return super.onCreateDialog(savedInstanceState);

		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Any configuration change closes the menu. Exceptions from dismiss are logged and not
			// rethrown.
			dismiss();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Receives the position of the tapped row within the printers list.
	 */
	public interface PrinterSelectListener {
		void onPrinterSelected(int position);
	}
	
}
