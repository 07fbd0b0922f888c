/*
 * Lets the user pick a storage device and a file filter, then asks the parent files fragment to
 * list that device's files. newInstance stores the parent fragment id, the current device name and
 * the current filter index in the arguments. onCreateDialog adds one radio button per device and
 * one per filter string, tags each with its list index, and checks the ones matching the current
 * values. On OK the checked tags are mapped back to a device and a filter index and passed to
 * FragmentDetailsFiles.showFiles.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.FragmentDetailsFiles;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import java.util.ArrayList;

import util.DateFormatter;
import util.StorageDevice;

public class DialogFragmentDeviceAndFilter extends DialogFragment  {

	/**
	 * id is the fragment id of the FragmentDetailsFiles to update. currentDevice is compared with
	 * device names, and currentFilter with positions in the file_filters array.
	 */
	public static DialogFragmentDeviceAndFilter newInstance(int id, String currentDevice, int currentFilter) {
		DialogFragmentDeviceAndFilter dialogFragment = new DialogFragmentDeviceAndFilter();
		Bundle bundle = new Bundle();
		bundle.putInt("parent_id", id);
		bundle.putString("device", currentDevice);
		bundle.putInt("filter", currentFilter);
		dialogFragment.setArguments(bundle);		
		return dialogFragment;
	}
	
	/**
	 * RadioGroup gives each added child a generated id, which is how getCheckedRadioButtonId later
	 * identifies the chosen button.
	 */
	private RadioButton createRadioButton(HostActivity activity) {
		return new RadioButton(activity, null);
	}
	
	private View rootView;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final HostActivity activity = (HostActivity) getActivity();
		rootView = (activity.getLayoutInflater()).inflate(R.layout.dialog_fragment_device_and_filter, null);
		String currentDevice = getArguments().getString("device");
		int currentFilter = getArguments().getInt("filter");
		
		// The OK handler captures this list and indexes it with the tag stored on each button, so
		// its order must match the order in which the buttons were built.
		final ArrayList devices = StorageDevice.listDevices(activity);
		RadioGroup radio_group_devices = (RadioGroup) rootView.findViewById(R.id.radio_group_devices);
		RadioButton radio_button_device; 
		StorageDevice device;
		String deviceName;
		int count = devices.size();
		for (int a = 0; a < count; a++) {
			device = (StorageDevice) devices.get(a);
			radio_button_device = createRadioButton(activity);
			deviceName = device.name;
			radio_button_device.setText(deviceName);
			// The tag is the device's index in devices: the third device gets tag 2, and OK reads
			// it back to call devices.get(2).
			radio_button_device.setTag(a);  
			radio_group_devices.addView(radio_button_device);
			// Matching is by name. If no name matches, no device is preselected, and OK does
			// nothing until the user picks one.
			if (currentDevice.equals(deviceName)) {
				radio_button_device.setChecked(true);
			}
		}
		
		String[] filters = activity.getResources().getStringArray(R.array.file_filters);
		RadioGroup radio_group_filters = (RadioGroup) rootView.findViewById(R.id.radio_group_filters);
		count = filters.length;
		RadioButton radio_button_filter;
		for (int a = 0; a < count; a++) {
			radio_button_filter = createRadioButton(activity);
			radio_button_filter.setText(filters[a]);
			radio_button_filter.setTag(a);
			radio_group_filters.addView(radio_button_filter);
			// currentFilter is an index into file_filters; a value outside the array leaves the
			// filter group with nothing checked.
			if (a == currentFilter) {
				radio_button_filter.setChecked(true);
			}
		}
		
		// formiruem pozicii i obrabativaem ih_____________________________
		return new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.choose))
				.setView(rootView)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// -1 means no button is checked. In that case, and likewise for the filter
						// group, the dialog just closes without calling the parent.
						int deviceId = radio_group_devices.getCheckedRadioButtonId();
						if (deviceId >= 0) {
							int deviceNumber = (Integer) ((RadioButton) radio_group_devices.findViewById(deviceId)).getTag();
							StorageDevice device = (StorageDevice) devices.get(deviceNumber);
							
							int filterId = radio_group_filters.getCheckedRadioButtonId();
							if (filterId >= 0) {
								int filterNumber = (Integer) ((RadioButton) radio_group_filters.findViewById(filterId)).getTag();
		
				                // The parent is found by the fragment id saved in newInstance, so
				                // it must still be in the same fragment manager when OK is
				                // pressed.
				                FragmentDetailsFiles fragmentDetailsFiles = (FragmentDetailsFiles) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
			                    // The listing starts at the chosen device's own path with the
			                    // chosen filter index, and the last argument is passed as null.
			                    fragmentDetailsFiles.showFiles(device, device.getPath(), filterNumber, null);
							}
						}
						dialog.cancel();
					}
				})
	            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		dialog.cancel();
	            	}
	            })
	            .create();		
		
		
	}

}
