/*
 * Shows a caller-supplied list of FileEntry rows, which toggleGroup edits in place so that a
 * group's children appear as ordinary rows right after it. Each row is drawn as a FileItemView,
 * which is refilled when the list view passes one back.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import util.FileEntry;

/**
 * The rows of the older Evernote explorer: notebooks, notes and stacks, each a {@link FileItemView}.
 * A stack's notebooks are shown right below it while it is open ({@link #toggleGroup}).
 */
public class ExplorerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The constructor keeps the caller's list itself, so the adapter's insertions and removals
     * change that list.
     */
    private final List<FileEntry> items;

    public ExplorerAdapter(Context context, List<FileEntry> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Opens or closes a group: when the rows from {@code position} on are the group's children they
     * are taken out and true is returned (closed); otherwise the children are put in at
     * {@code position} and false is returned (opened).
     */
    public boolean toggleGroup(int position, List<FileEntry> children) {
        // A null or empty child list returns false and leaves the rows untouched.
        if (children == null || children.isEmpty()) {
            return false;
        }
        // The group counts as open only when these exact children, compared with equals element by
        // element, start at position. With 5 rows, position 2 and 3 children, rows 2 to 4 are
        // compared. With position 4, the range would run past the end, so the children are
        // inserted instead.
        boolean open = position + children.size() <= items.size()
                && items.subList(position, position + children.size()).equals(children);
        if (open) {
            // Clearing the subList view removes those rows from the backing list itself.
            items.subList(position, position + children.size()).clear();
        } else {
            items.addAll(position, children);
        }
        notifyDataSetChanged();
        return open;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileEntry entry = items.get(position);
        FileItemView view;
        // Only a FileItemView can be refilled; any other recycled view is ignored and a new row is
        // built.
        if (convertView instanceof FileItemView) {
            view = (FileItemView) convertView;
            view.setName(entry.name);
            view.setDescription(entry.description);
            view.setType(entry.type);
        } else {
            view = new FileItemView(context, entry.name, entry.type, entry.description);
        }
        return view;
    }

    /** Rows of type 1 (a file the app can't print, or an error line) can't be chosen. */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position).type != FileEntry.TYPE_FILE;
    }
}
