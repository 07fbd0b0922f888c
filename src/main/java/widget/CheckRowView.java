/*
 * Builds a single-choice row as a padded horizontal LinearLayout holding one CheckedTextView; the
 * row's own methods forward their checked and enabled state to that view.
 */
package widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * One row of a single-choice dialog list: the value's name with a radio mark showing whether it is
 * the current choice. A disabled row is drawn greyed out.
 */
public class CheckRowView extends LinearLayout {

    private final CheckedTextView name;

    public CheckRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels: at density 2 this gives 32 px left and right and 16 px top and bottom.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setMinimumHeight(Math.round(48 * getResources().getDisplayMetrics().density));
        name = new CheckedTextView(context);
        // The system radio drawable follows the view's checked state, so setChecked alone redraws
        // the mark.
        name.setCheckMarkDrawable(android.R.drawable.btn_radio);
        name.setGravity(Gravity.CENTER_VERTICAL);
        // MATCH_PARENT stretches the text view across the row, which puts the mark at the row's
        // far edge.
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A row showing the given name, marked when it is the current choice. */
    public CheckRowView(Context context, CharSequence text, boolean checked) {
        this(context);
        setName(text);
        setChecked(checked);
    }

    public void setName(CharSequence text) {
        name.setText(text);
    }

    public CharSequence getName() {
        return name.getText();
    }

    public void setChecked(boolean checked) {
        name.setChecked(checked);
    }

    public boolean isChecked() {
        return name.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // LinearLayout.setEnabled does not reach its children, so the text view is disabled
        // explicitly to grey it out.
        name.setEnabled(enabled);
    }
}
