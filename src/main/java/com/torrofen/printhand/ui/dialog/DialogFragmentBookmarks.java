/*
 * Lists the bookmarks from the browser content provider in a dialog. Picking one opens its URL in
 * the FragmentDetailsWeb whose id was passed to newInstance, then closes the dialog. The query
 * runs each time the view is created, and the same cursor backs both the adapter and the click
 * handler.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.FragmentDetailsWeb;
import com.torrofen.printhand.ui.widget.BookmarksAdapter;
import com.hammermill.premium.R;

public class DialogFragmentBookmarks extends DialogFragment {

    private BookmarksAdapter adapter;
    private View v;
    private ListView listView;

    /**
     * id is the fragment id of the FragmentDetailsWeb that receives the chosen URL. It travels in
     * the arguments bundle, so it survives re-creation of the dialog.
     */
    public static DialogFragmentBookmarks newInstance(int id) {
        DialogFragmentBookmarks frag = new DialogFragmentBookmarks();
        Bundle args = new Bundle();
        args.putInt("parent_id", id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        String title = getResources().getString(R.string.bookmarks);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dialog_fragment_bookmarks, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        Uri uri = Uri.parse("content://browser/bookmarks");
        // Only rows with bookmark=1 come back, oldest first. The projection order fixes the column
        // indices used below, with the URL at index 2.
        final Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {
                "_id", "title", "url", "favicon"
        }, "bookmark=1", null, "created ASC");
        adapter = new BookmarksAdapter(getActivity(), cursor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If the query returned null, clicks are ignored and the dialog stays open.
                if (cursor != null) {
                    // Click positions match the cursor rows because the adapter shows the same
                    // cursor in the same order.
                    cursor.moveToPosition(i);
                    FragmentDetailsWeb details = (FragmentDetailsWeb) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
                    details.openUrl(cursor.getString(2));
                    dismiss();
                }
            }
        });
        return v;
    }

}
