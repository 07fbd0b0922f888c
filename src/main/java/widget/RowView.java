/*
 * Builds a vertical two-line row of title and value text views in code, and keeps the value line
 * visible only while it has text.
 */
package widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One clickable row of the options list: a title with the current value below it. The value line
 * is hidden when there is no value.
 */
public class RowView extends LinearLayout {

    private final TextView title;
    private final TextView value;

    public RowView(Context context, CharSequence titleText, CharSequence valueText) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        // The 56 dp minimum keeps the row's height even when the value line is gone.
        setMinimumHeight(Math.round(56 * getResources().getDisplayMetrics().density));
        setClickable(true);
        setFocusable(true);
        title = new TextView(context);
        title.setTextSize(16);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        value = new TextView(context);
        value.setTextSize(14);
        addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setTitle(titleText);
        // Called after both views exist, so the value's visibility rule already holds for the
        // first text.
        setValue(valueText);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getTitle() {
        return title.getText();
    }

    public void setValue(CharSequence text) {
        value.setText(text);
        // GONE rather than INVISIBLE, so a row without a value takes no space for it. Null and
        // empty text are treated alike.
        value.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getValue() {
        return value.getText();
    }
}
