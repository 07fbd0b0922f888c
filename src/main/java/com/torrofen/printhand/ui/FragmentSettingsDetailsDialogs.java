/*
 * Shows a checkable list of boolean dialog settings and saves them to the default shared
 * preferences. onActivityCreated builds the items, each with a preference key and a default, and
 * checks each row from its stored value. onStop writes the row states back under the same keys.
 * The inflated layout's root must itself be a ListView.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.ui.widget.DialogSettingAdapter;
import com.torrofen.printhand.ui.widget.DialogSettingItem;
import com.hammermill.premium.R;

import java.util.ArrayList;

public class FragmentSettingsDetailsDialogs extends FragmentSettingsDetails {

	private View rootView;
	private ListView listView;
	private SharedPreferences preferences;
	private ArrayList<DialogSettingItem> settingItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_details_dialogs, container, false);
		// The layout root is the ListView itself, so no child lookup is needed.
		listView = (ListView)rootView;
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences.Editor editor = preferences.edit();
		// Row i's state is paired with item i, so the list order must match settingItems. commit
		// writes before onStop returns.
		for (int i = 0; i < settingItems.size(); i++) {
			editor.putBoolean(settingItems.get(i).getKey(), listView.getCheckedItemPositions().valueAt(i));
		}
		editor.commit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		settingItems = new ArrayList<>();
		// These key strings are the stored preference names, so changing one loses the value saved
		// under it. Only the first item defaults to checked.
		settingItems.add(new DialogSettingItem(getString(R.string.keep_screen_on_while_printing), "keep_sreen_on", true));
		settingItems.add(new DialogSettingItem(getString(R.string.dont_show_print_result_dialog), "dontshowprintsuccess", false));
		settingItems.add(new DialogSettingItem(getString(R.string.dont_show_welcome_screen_dialog), "DontAskSetupPrinter", false));
		settingItems.add(new DialogSettingItem(getString(R.string.dont_show_turn_wifi_on_dialog_if_ethernet_connection_active), "dont_show_ethernet_check_dialog", false));

		DialogSettingAdapter adapter = new DialogSettingAdapter(getActivity(), settingItems);
		listView.setAdapter(adapter);
		for (int i = 0; i < settingItems.size(); i++) {
			// A key that was never saved shows the item's default.
			listView.setItemChecked(i, preferences.getBoolean(settingItems.get(i).getKey(), settingItems.get(i).getDefaultValue()));
		}
	}

}
