/*
 * Rows use the platform's multiple-choice row, whose check state the list view sets. getView lets
 * the base class inflate or reuse the row, then puts in the item's label and its icon on the start
 * side.
 */
package items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** The source menu's rows in a checkable list: each shows its icon and label. */
public final class MenuAdapter extends ArrayAdapter<MenuItem2> {

    public MenuAdapter(Context context, List<MenuItem2> items) {
        // The list passed in is the adapter's storage, so removeItem and insertItem change it and
        // need a mutable list.
        super(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, items);
    }

    public void removeItem(MenuItem2 item) {
        remove(item);
    }

    public void insertItem(MenuItem2 item, int index) {
        insert(item, index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MenuItem2 item = getItem(position);
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(item.getLabel());
        // Both arguments are resource ids; the icon goes on the start side, so it follows
        // right-to-left layouts.
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        return view;
    }
}
