/*
 * Shows the rows of the printhand_menu table as a drag-sortable, checkable list, leaving out
 * entries whose feature AppConfig turns off. onActivityCreated opens the writable database and
 * loads the items, then attaches the drop listener. Clicks flip a row's stored enabled flag, and
 * drops rewrite the stored positions of the rows between source and target. onDestroy closes the
 * database, and leaving the screen raises FragmentDashboard.refreshPending.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.App;
import com.mobeta.android.dslv.DragSortListView;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;

import app.ui.MenuDbHelper;
import app.ui.NetworkUtils;
import config.AppConfig;
import items.MenuAdapter;
import items.MenuItem2;

public class FragmentSettingsDetailsMenu extends FragmentSettingsDetails {
	
	private SQLiteDatabase database;
	private DragSortListView listView;
	MenuAdapter adapter;
	
	// whether the feature behind a menu entry is available
	private boolean isSettingEnabled(String name) {
		AppConfig appConfig= ((App)requireContext().getApplicationContext()).getConfig();
		switch (name) {
		case "last_printed":
			return appConfig.isLastPrintedEnabled();
		case "gmail":
			return appConfig.isGmailEnabled();
		case "emails":
			return appConfig.isEmailsEnabled();
		case "facebook":
			return appConfig.isFacebookEnabled();
		case "google_docs":
			return appConfig.isGoogleDocsEnabled();
		case "evernote":
			return appConfig.isEvernoteEnabled();
		case "dropbox":
			return appConfig.isDropboxEnabled();
		case "skydrive":
			return appConfig.isSkydriveEnabled();
		case "box":
			return appConfig.isBoxEnabled();
		case "gallery":
			return appConfig.isGalleryEnabled();
		case "call_log":
			return appConfig.isCallLogEnabled();
		case "contacts":
			return appConfig.isContactsEnabled();
		case "messages":
			return appConfig.isMessagesEnabled();
		case "files":
			return appConfig.isFilesEnabled();
		case "scan":
			return appConfig.isScanEnabled();
		case "web_pages":
			return appConfig.isWebPagesEnabled();
		case "calendar":
			return appConfig.isCalendarEnabled();
		}
		// Any id not named above, such as a row added later to the table, is left out of the list.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (DragSortListView)inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
		listView.setDragEnabled(true);
		return listView;
	}
	
	@Override
	public void onDestroy() {
		// The database opened in onActivityCreated is closed here, so the click and drop listeners must not run
		// after this point.
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The shared flag is raised every time this screen pauses, whether or not anything was
		// changed.
		FragmentDashboard.refreshPending= true;
	}

	public void loadMenuItems() {

		ArrayList<MenuItem2> menuItems= new ArrayList<MenuItem2>();
		ArrayList<String> checkedItemIds= new ArrayList<String>();
		
		// With no projection, columns come in table order: the id at 0, the int handed to
		// MenuItem2 at 1, and the flag compared with 1 at 2.
		Cursor cursor= database.query("printhand_menu", null, null, null, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				String id= cursor.getString(0);
				if (isSettingEnabled(id)) {
					menuItems.add(new MenuItem2(id, NetworkUtils.sourceIcons.get(id), NetworkUtils.sourceLabels.get(id), cursor.getInt(1)));
					if (cursor.getInt(2)==1) {
						checkedItemIds.add(id);
					}
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		// Sorting happens before binding, so the indices used by setItemChecked below match the
		// adapter's rows.
		Collections.sort(menuItems);
		adapter = new MenuAdapter(getActivity(), menuItems);
		listView.setAdapter(adapter);

		for (int i=0; i<menuItems.size(); i++) {
			if (checkedItemIds.contains(menuItems.get(i).getId())) {
				listView.setItemChecked(i, true);
			}
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// NOT flips the value stored in the table, so each click toggles it there without
				// reading the view's check state.
				database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[] { adapter.getItem(position).getId() });
			}

		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SQLiteOpenHelper sqLiteOpenHelper= new MenuDbHelper(getActivity());
		database= sqLiteOpenHelper.getWritableDatabase();
		
		loadMenuItems();
		// The listener is attached after loadMenuItems, so a drop always finds the adapter in
		// place.
		listView.setDropListener(dropListener);
		
	}
	
	private int storedPosition(String id) {
		Cursor cursor= database.query("printhand_menu", new String[] { "position" }, "id=?", new String[] { id }, null, null, null);
		try {
			// It gives -1 when no row has that id.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}
	
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				MenuItem2 menuItem= adapter.getItem(from);
				int fromPosition= storedPosition(menuItem.getId());
				int toPosition= storedPosition(adapter.getItem(to).getId());
				adapter.removeItem(menuItem);
				adapter.insertItem(menuItem, to);
				// The checked flags move with the row, so check marks stay on the same entries
				// after reordering.
				listView.moveCheckState(from, to);
				// shift the stored positions of the entries between the old and the new position
				String operator1= from < to ? "-" : "+";
				String operator2= from < to ? " >= " : " <= ";
				String operator3= from < to ? " <= " : " >= ";
				// If stored positions equal list indices, a move from 1 to 3 lowers rows 1 to 3 to
				// 0 to 2. The update below then sets the moved row to 3. A move from 3 to 1 raises
				// rows 1 to 3 to 2 to 4, and the moved row becomes 1.
				database.execSQL("UPDATE printhand_menu SET position = position " + operator1 + " 1 WHERE position" + operator2 + fromPosition + " AND position" + operator3 + toPosition + ";");
				ContentValues contentValues= new ContentValues();
				contentValues.put("position", toPosition);
				database.update("printhand_menu", contentValues, "id=?", new String[] { menuItem.getId() });
			}
		}
   };

}
