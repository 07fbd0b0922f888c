/*
 * An image view that acts as a Checkable toggle, showing a checked or unchecked icon over a round
 * button background.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.hammermill.premium.R;

public class CheckButton extends ImageView implements Checkable {
	private boolean checked;

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(getResources().getDrawable(R.drawable.round_button));
		// Only the field is reset here; no icon is set until setChecked is first called.
		checked = false;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Each call sets the image again, even when the checked state does not change.
		this.checked = checked;
		setImageResource(checked ? R.drawable.icon_checked : R.drawable.icon_unchecked);
	}

	@Override
	public void toggle() {
		setChecked(! checked);
	}
}
