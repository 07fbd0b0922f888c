/*
 * Lets the user pick scan drivers from a dialog and returns the chosen list to a target fragment.
 * onCreateDialog builds either a plain message dialog or a list with a size label, and creates the
 * shared backends list. onCreateView then loads the scan driver registry entries, wraps each in a
 * BackendInfo, and passes them through a Handler that fills that list and sets the starting size
 * total. Checkbox clicks change each driver's selection and the total. OK sends the list back
 * wrapped in a BackendsParcel.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printservice.core.library.PrinterDriverRegistry;
import com.hammermill.premium.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DialogFragmentChooseScanDrivers extends DialogFragment {

	/**
	 * Set in onCreateDialog and read by updateMessage to look up the size label string.
	 */
	volatile Activity activity;
	/**
	 * One list shared by the dialog, the Handler, the adapter and the OK button; it is replaced
	 * each time onCreateDialog runs.
	 */
	ArrayList<BackendInfo> backends;
	/**
	 * Selects the message-only dialog, and makes the Handler keep only main drivers, each marked
	 * selected.
	 */
	boolean installing = false;
	TextView messageView = null;
	/**
	 * Sum in KB of the getSize values of counted drivers; updateMessage turns it into MB for
	 * display.
	 */
	int totalSize = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public static DialogFragmentChooseScanDrivers newInstance() {
		return new DialogFragmentChooseScanDrivers();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();

		AlertDialog.Builder builder;

		if (installing) {
			backends = new ArrayList<BackendInfo>();

			builder = new AlertDialog.Builder(activity).setMessage(R.string.dialog_install_scan_drivers_text);
		} else {

			View view = View.inflate(activity, R.layout.dialog_fragment_choose_scan_drivers, null);

			backends = new ArrayList<BackendInfo>();

			ListView listView = (ListView)view.findViewById(android.R.id.list);
			// The adapter holds the same list object as the field, so entries the Handler adds
			// later are the ones its rows read.
			listView.setAdapter(new BackendAdapter(activity, backends));

			builder = new AlertDialog.Builder(activity).setView(view);

			messageView = (TextView)view.findViewById(R.id.textMessage);
			// Shows 0.0 MB until the Handler has counted the starting sizes.
			messageView.setText(String.format(view.getResources().getString(R.string.label_choose_scan_drivers),0.0f));
		}

		// The target fragment's onActivityResult receives the list under "backends_data" with
		// result code 1, so the caller must have set a target fragment before showing the dialog.
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent();
				BackendsParcel parcel = new BackendsParcel(backends);
				intent.putExtra("backends_data", parcel);
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
			}
		});

		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					try {
						List<BackendInfo> backend_info = (List<BackendInfo>)msg.obj;
						for (BackendInfo info : backend_info) {
							// In installing mode only required drivers are kept, and they are
							// marked selected. Otherwise every driver is listed, and the sizes of
							// required and selected drivers go into the starting total.
							if (installing) {
								if (info.getBackend().isMain()) {
									info.setSelected(true);
									backends.add(info);
								}
							} else {
								if (info.getBackend().isMain() || info.getSelected()) {
									// Optional drivers that start out selected are counted
									// here. Their size is then added or removed when their
									// checkbox is clicked.
									totalSize += info.getBackend().getSize();
								}
								backends.add(info);
							}
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					updateMessage();
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				try {
					// Loads the TYPE_SANE registry entries; on IOException nothing is sent, so the
					// list stays empty and the label is not updated.
					List<PrinterDriverRegistry> backends = PrinterDriverRegistry.loadList(getActivity(), PrinterDriverRegistry.TYPE_SANE, false);
					List<BackendInfo> backend_info = new ArrayList<BackendInfo>();
					for (PrinterDriverRegistry backend : backends) {
						BackendInfo info = new BackendInfo(backend);
						// Every driver starts selected, so in list mode the Handler counts all
						// their sizes into the starting total.
						info.setSelected(true);
						// Main or already installed drivers are locked, so their checkboxes and
						// sizes are shown disabled.
						info.setLocked(backend.isMain() || backend.isInstalled());
						backend_info.add(info);
					}
					Message message = new Message();
					message.obj = backend_info;
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		};

		// executed on the calling thread
		t.run();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Pairs one registry entry with its selection and lock flags; a new instance is unselected and
	 * unlocked.
	 */
	public static class BackendInfo {
		PrinterDriverRegistry backend;
		boolean selected;
        boolean locked;

        public boolean getLocked(){
            return locked;
        }

        public void setLocked(boolean value){
            locked = value;
        }

		public BackendInfo(PrinterDriverRegistry backend) {
			this.backend = backend;
			selected = false;
            locked = false;
		}

		public boolean getSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public PrinterDriverRegistry getBackend() {
			return backend;
		}

	}

	/**
	 * Builds one row per driver: a checkbox with its name and selection, plus its size in KB.
	 */
	private class BackendAdapter extends ArrayAdapter<BackendInfo> {
		private final Context context;
		private final ArrayList<BackendInfo> backends;

		public BackendAdapter(Context context, ArrayList<BackendInfo> values) {
			super(context, R.layout.row_backend, values);
			this.context = context;
			this.backends = values;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_backend, parent, false);

			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox_backend_name);
			checkBox.setText(backends.get(position).getBackend().getName());
			checkBox.setChecked(backends.get(position).getSelected());
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks on main drivers are ignored, so their size stays in the total and
					// their selection is not changed.
					if (!backends.get(position).getBackend().isMain()) {
						backends.get(position).setSelected(checkBox.isChecked());
						if (checkBox.isChecked()) {
							// Adds or subtracts this driver's size to match the new checkbox
							// state, keeping totalSize equal to the sizes of main and selected
							// drivers.
							totalSize += backends.get(position).getBackend().getSize();
						} else {
							totalSize -= backends.get(position).getBackend().getSize();
						}
						updateMessage();
					}
				}
			});

			TextView sizeView = (TextView) rowView.findViewById(R.id.textLibrarySize);
			int library_size = backends.get(position).getBackend().getSize();
			sizeView.setText(String.format(rowView.getResources().getString(R.string.settings_library_size_kb), library_size));

            // Locked rows are disabled so their selection cannot be changed from the list.
            checkBox.setEnabled(!backends.get(position).getLocked());
            sizeView.setEnabled(!backends.get(position).getLocked());


			return rowView;
		}

	}

	/**
	 * Converts KB to MB truncated to two decimals: 1500 / 10.24 = 146.48, cast to 146, divided by
	 * 100 gives 1.46.
	 */
	private void updateMessage() {
		// size in KB converted to MB, truncated to two decimals
		float size_in_kb = (int) (totalSize / 10.24f);
		float size_in_mb = size_in_kb/100f;

		messageView.setText(String.format(activity.getResources().getString(R.string.label_choose_scan_drivers), size_in_mb));
	}

	/**
	 * Carries the driver list reference as a Serializable intent extra for the OK result.
	 */
	public class BackendsParcel implements Serializable {
		private static final long serialVersionUID = 1L;

		List<BackendInfo> info_list;

		public List<BackendInfo> getInfoList(){
			return info_list;
		}

		public BackendsParcel(List<BackendInfo> info_list){
			this.info_list = info_list;

		}

		
	}

}
