/*
 * Binds a list of print sessions to the platform's icon-and-text row layout. The adapter keeps the
 * caller's list itself rather than a copy, so count, items and rows always follow that list. A
 * null element becomes the add-printer row with a fixed icon and label, while a session's icon,
 * name and location come from PrinterLabelsKt.
 */
package t1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.PrinterLabelsKt;

import com.hammermill.premium.R;

import java.util.List;

import print.session.PrintSession;

/**
 * Rows of the printer chooser: each saved printer with its icon, name and location; a null
 * entry is the row that adds a printer.
 */
public class PrinterListAdapter extends BaseAdapter {

    private final Context context;
    private final List<PrintSession> printers;

    public PrinterListAdapter(Context context, List<PrintSession> printers) {
        this.context = context;
        this.printers = printers;
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public Object getItem(int position) {
        // May return null, for the add-printer row.
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; both branches below set the icon and the text, so
        // no earlier content remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.activity_list_item, parent, false);
        ImageView icon = row.findViewById(android.R.id.icon);
        TextView text = row.findViewById(android.R.id.text1);
        PrintSession printer = printers.get(position);
        if (printer == null) {
            icon.setImageResource(R.drawable.ic_printer);
            text.setText(R.string.a_printer_btn_add);
        } else {
            String location = PrinterLabelsKt.getPrinterLocation(printer, context);
            icon.setImageDrawable(PrinterLabelsKt.getPrinterIcon(printer, context));
            // The location goes on a second line only when it is non-null and non-empty, e.g. name
            // "Office" and location "Floor 2" give "Office\nFloor 2".
            text.setText(PrinterLabelsKt.getPrinterName(printer, context)
                    + (location == null || location.isEmpty() ? "" : "\n" + location));
        }
        return row;
    }
}
