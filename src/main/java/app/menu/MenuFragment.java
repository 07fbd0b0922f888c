/*
 * Shows the menu sources as a drag-sortable, checkable list backed by the printhand_menu table,
 * where each row holds an id, a stored position and an enabled flag. onCreateView builds the list,
 * then onActivityCreated opens the database, fills the adapter through loadMenuItems and attaches
 * the drop listener, so the list view and database both exist before any handler runs. Clicks
 * toggle a row's enabled flag and drops rewrite stored positions in the database, while the
 * adapter and check states are changed in memory to match. The database is closed in onDestroy.
 */
package app.menu;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;
import com.torrofen.printhand.ui.ActivityMain;
import com.mobeta.android.dslv.DragSortListView;

import app.ui.MenuDbHelper;
import app.ui.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.hammermill.premium.R;

import items.MenuItem2;
import items.MenuAdapter;

public class MenuFragment extends Fragment {
    /**
     * Rebuilt on each loadMenuItems call; the drop and click handlers look items up in it by list
     * index.
     */
    MenuAdapter adapter;
    private DragSortListView listView;
    private SQLiteDatabase database;
    /**
     * List indices are turned into stored positions first, because rows for sources whose
     * capability is off stay in the table but not in the list, so an index need not equal a
     * position.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                MenuItem2 item = adapter.getItem(from);
                int fromPos = storedPosition(item.getId());
                int toPos = storedPosition(adapter.getItem(to).getId());

                adapter.removeItem(item);
                adapter.insertItem(item, to);
                // Keeps each checked state attached to its item after the reorder.
                listView.moveCheckState(from, to);

                // Shift the positions of the items between the old and the new slot
                String sign = from < to ? "-" : "+";
                String clause1 = from < to ? " >= " : " <= ";
                String clause2 = from < to ? " <= " : " >= ";
                // Moving down from position 2 to 5 turns rows 2..5 into 1..4; moving up from 5 to
                // 2 turns rows 2..5 into 3..6. The moved row is shifted too, so the update below
                // must come after this one to set it to toPos.
                database.execSQL("UPDATE printhand_menu SET position = position " + sign + " 1 WHERE position" + clause1 + fromPos + " AND position" + clause2 + toPos + ";");

                ContentValues values = new ContentValues();
                values.put("position", toPos);

                database.update("printhand_menu", values, "id=?", new String[]{item.getId()});
            }
        }
    };

    /**
     * Returns -1 when no row has the id; the cursor is closed even if reading throws.
     */
    private int storedPosition(String id) {
        Cursor cursor = database.query("printhand_menu", new String[]{"position"}, "id=?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Unknown source ids fall through to false, so their rows are left out of the list.
     */
    private boolean isSourceEnabled(String source) {
        PrintCapabilities capabilities = ((App) requireActivity().getApplicationContext()).getPrintHand();
        switch (source) {
            case "scan":
                return capabilities.isScanEnabled();
            case "files":
                return capabilities.isFilesEnabled();
            case "gallery":
                return capabilities.isImagesEnabled();
            case "contacts":
                return capabilities.isContactsEnabled();
            case "messages":
                return capabilities.isMessagesEnabled();
            case "emails":
                return capabilities.isMailEnabled();
            case "gmail":
                return capabilities.isGmailEnabled();
            case "web_pages":
                return capabilities.isWebEnabled();
            case "calendar":
                return capabilities.isCalendarEnabled();
            case "call_log":
                return capabilities.isCallLogEnabled();
            case "clipboard":
                return capabilities.isClipboardEnabled();
            case "google_docs":
                return capabilities.isDriveEnabled();
            case "dropbox":
                return capabilities.isDropboxEnabled();
            case "box":
                return capabilities.isBoxEnabled();
            case "skydrive":
                return capabilities.isOneDriveEnabled();
            case "facebook":
                return capabilities.isFacebookEnabled();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityMain.reloadMenu = true;
    }

    public void loadMenuItems() {
        List<MenuItem2> items = new ArrayList<>();
        List<String> enabledItems = new ArrayList<>();

        // With no projection, the columns below are read by index (0 id, 1 position, 2 enabled),
        // so this depends on the table's column order.
        Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                if (isSourceEnabled(id)) {
                    MenuItem2 item = new MenuItem2(id, (Integer) NetworkUtils.sourceIcons.get(id), (Integer) NetworkUtils.sourceLabels.get(id), cursor.getInt(1));
                    items.add(item);
                    if (cursor.getInt(2) == 1) {
                        enabledItems.add(id);
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Items are ordered by MenuItem2's natural ordering; check states are then applied by
        // index in that same order.
        Collections.sort(items);
        adapter = new MenuAdapter(requireContext(), items);

        listView.setAdapter(adapter);

        for (int i = 0; i < items.size(); i++) {
            if (enabledItems.contains(items.get(i).getId())) {
                listView.setItemChecked(i, true);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Only the stored flag is flipped here; the list's check state is not set by this
                // handler.
                database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[]{adapter.getItem(position).getId()});
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be opened before loadMenuItems runs, since it queries this database and both
        // handlers use it.
        database = (new MenuDbHelper(requireContext())).getWritableDatabase();
        loadMenuItems();
        listView.setDropListener(dropListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragSortListView listView = (DragSortListView) inflater.inflate(R.layout.menu_list, container, false);
        this.listView = listView;
        listView.setDragEnabled(true);

        // Each horizontal side takes the larger of the system bar and display cutout insets, the
        // top keeps its current padding and the bottom follows the system bar inset; the insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(listView, (v, windowInsets) -> {
            Insets initialPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(Math.max(initialPadding.left, navigationBarInsets.left), v.getPaddingTop(), Math.max(initialPadding.right, navigationBarInsets.right), initialPadding.bottom);
            return windowInsets;
        });

        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Still null if the fragment is destroyed before onActivityCreated opened it.
        if (database != null) {
            database.close();
        }
    }
}
