/*
 * Lists printers of the older engine in rows built in code: an icon, the title, and a details line
 * that joins the description and the transport name with a line break. Three flags chosen at
 * construction decide which details appear, and the shorter constructors fix their defaults.
 * setPrinters replaces the list and refreshes it; a null list becomes an empty one, so getCount
 * always has a list to count.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the older screens' printer lists (found printers, the recent ones, the settings' saved
 * printers, the printer menu): each printer of the older print engine with an icon, its title and,
 * below it, its description and the connection it prints over. The menu shows the title only
 * (compact), the settings list leaves out the connection, the recent list the description.
 */
public class PrinterListAdapter extends BaseAdapter {

    private final Context context;
    private final boolean compact;
    private final boolean showDescription;
    private final boolean showConnection;
    private List<? extends PrinterBase> printers;

    public PrinterListAdapter(Context context, List<? extends PrinterBase> printers) {
        // The default shows full rows with both the description and the connection.
        this(context, printers, false, true, true);
    }

    public PrinterListAdapter(Context context, List<? extends PrinterBase> printers, boolean compact, boolean showDescription) {
        // This form never shows the connection.
        this(context, printers, compact, showDescription, false);
    }

    public PrinterListAdapter(Context context, List<? extends PrinterBase> printers, boolean compact, boolean showDescription,
            boolean showConnection) {
        this.context = context;
        this.printers = printers != null ? printers : new ArrayList<PrinterBase>();
        this.compact = compact;
        this.showDescription = showDescription;
        this.showConnection = showConnection;
    }

    /** Shows another list of printers. */
    public void setPrinters(List<? extends PrinterBase> printers) {
        this.printers = printers != null ? printers : new ArrayList<PrinterBase>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public PrinterBase getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id doesn't follow a printer when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = convertView instanceof Row ? (Row) convertView : new Row(context);
        PrinterBase printer = printers.get(position);
        row.title.setText(printer.getTitle());
        StringBuilder details = new StringBuilder();
        // In compact mode the details stay empty and are hidden below.
        if (!compact) {
            appendLine(details, showDescription ? printer.getDescription() : null);
            appendLine(details, showConnection ? printer.getCurrentTransportTypeName() : null);
        }
        row.details.setText(details);
        // An empty details line, e.g. when both parts are null, is removed from the layout so the
        // title alone sits centred in the row.
        row.details.setVisibility(details.length() == 0 ? View.GONE : View.VISIBLE);
        return row;
    }

    /**
     * Skips null or empty lines and adds a break only between lines: "Office" then "Wi-Fi" gives
     * "Office\nWi-Fi", while an empty description then "Wi-Fi" gives just "Wi-Fi".
     */
    private static void appendLine(StringBuilder text, String line) {
        if (line != null && line.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }

    /**
     * Row view holding the two text views that getView fills; the icon is the same for every
     * printer, so the row doesn't keep it.
     */
    private static final class Row extends LinearLayout {
        final TextView title;
        final TextView details;

        Row(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Sizes are in dp: 8 dp padding, a 48 dp minimum height and a 32 dp icon; the text
            // column takes the rest of the width (width 0, weight 1).
            int padding = Math.round(8 * density);
            setPadding(padding, padding, padding, padding);
            setMinimumHeight(Math.round(48 * density));
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.print_service_ic_printer);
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
