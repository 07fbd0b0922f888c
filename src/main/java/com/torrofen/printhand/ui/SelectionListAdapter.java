/*
 * Lists the current session's printer connections as check rows for PrinterOptionsFragment's
 * connection dialog. Every call reads the list afresh from the host's session, so positions are
 * indices into that list. The dialog's click handler uses the same index to pick the connection.
 * The check mark goes to the connection object that the session currently holds.
 */
package com.torrofen.printhand.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import widget.CheckRowView;

import connection.Connection;

class SelectionListAdapter extends BaseAdapter {
	
	final PrinterOptionsFragment fragment;
	final PrinterOptionsFragment.OptionsHost host;
	
	SelectionListAdapter(PrinterOptionsFragment fragment, PrinterOptionsFragment.OptionsHost host) {
		this.fragment = fragment;
		this.host = host;
	}
	
	@Override public int getCount() {
		// Assumes the host has a session; this adapter is only opened from the connection row,
		// which exists only when there is a session with a current connection.
		return host.getDriverConfig().getConnections().size();
	}
	
	@Override public Object getItem(int position) {
		return host.getDriverConfig().getConnections().get(position);
	}
	
	@Override public long getItemId(int position) {
		return position;
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		CheckRowView view;
		if (convertView instanceof CheckRowView) {
			view = (CheckRowView) convertView;
		} else {
			view = new CheckRowView(fragment.requireContext());
		}
		view.setName(((Connection) host.getDriverConfig().getConnections().get(position)).name);
		// Reference comparison: only the very object held as the session's connection is checked.
		view.setChecked(host.getDriverConfig().getConnections().get(position) == host.getDriverConfig().getConnection());
		return view;
	}
	
}
