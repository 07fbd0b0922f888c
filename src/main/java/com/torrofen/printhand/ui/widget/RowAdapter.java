/*
 * Shows a mixed list of the up row, servers and printers, telling them apart by type in getView.
 * The list is held, not copied, so the caller changes it and calls notifyDataSetChanged to show
 * the change. Rows are built in code and reused across kinds, so getView sets the icon, title and
 * details every time.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hammermill.premium.R;
import com.torrofen.printservice.PrinterBase;

import java.util.List;

/**
 * The rows of the older Windows shared printers browse: the row going one level up
 * ({@link ListRows.ParentRow}), the servers (folder icon, their name) and the printers (printer
 * icon, title and where it is shared). The list is the caller's and is shown as it is now.
 */
public class RowAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list; any object that is neither the up row nor a printer is shown as a server,
     * by its string form.
     */
    private final List<Object> items;

    public RowAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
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
        Row row = convertView instanceof Row ? (Row) convertView : new Row(context);
        Object item = items.get(position);
        String details = null;
        // ParentRow and PrinterBase must be tested before the last branch, which takes any other
        // object.
        if (item instanceof ListRows.ParentRow) {
            row.icon.setImageResource(R.drawable.accounts_ic_up);
            row.title.setText("..");
        } else if (item instanceof PrinterBase) {
            PrinterBase printer = (PrinterBase) item;
            row.icon.setImageResource(R.drawable.print_service_ic_printer);
            row.title.setText(printer.getTitle());
            details = printer.getDescription();
        } else {
            row.icon.setImageResource(R.drawable.accounts_ic_folder);
            // String.valueOf also accepts a null item and shows "null".
            row.title.setText(String.valueOf(item));
        }
        // Set even when null, so a reused printer row loses its old description; a null or empty
        // value hides the line.
        row.details.setText(details);
        row.details.setVisibility(details == null || details.length() == 0 ? View.GONE : View.VISIBLE);
        return row;
    }

    private static final class Row extends LinearLayout {
        final ImageView icon;
        final TextView title;
        final TextView details;

        /**
         * Same layout as the printer list's rows, but the icon is kept because it changes with the
         * kind of row.
         */
        Row(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int padding = Math.round(8 * density);
            setPadding(padding, padding, padding, padding);
            setMinimumHeight(Math.round(48 * density));
            icon = new ImageView(context);
            int size = Math.round(32 * density);
            LayoutParams iconParams = new LayoutParams(size, size);
            iconParams.rightMargin = padding;
            addView(icon, iconParams);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            title = new TextView(context);
            texts.addView(title);
            details = new TextView(context);
            texts.addView(details);
            addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
