/*
 * Inflates item_library into itself, keeps its name, details and button views, then fills them
 * from a LibraryInfo. The setters let the owner update a row in place, for example flipping the
 * button label after an install. The button's action is the listener the owner sets; the view only
 * picks the label.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hammermill.premium.R;

/**
 * A row of the older libraries list: the library's name, its description and version, and a button
 * that installs it or, once installed, deletes it.
 */
public class LibraryItemView extends FrameLayout {

	private final TextView nameView;
	private final TextView detailsView;
	private final Button manageButton;

	public LibraryItemView(Context context, LibraryInfo info, boolean installed) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_library, this, true);
		nameView = (TextView) findViewById(R.id.item_name);
		detailsView = (TextView) findViewById(R.id.item_size);
		manageButton = (Button) findViewById(R.id.button_manage);
		setName(info.getName());
		setDetails(info.getDescription(), info.getVersion());
		setInstalled(installed);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	/** The description followed by the version in brackets, when there is one. */
	public void setDetails(String description, String version) {
		// A null description counts as empty. Description "d" with version "v" gives "d (v)", and
		// a missing description gives "(v)" with no leading space.
		StringBuilder text = new StringBuilder(description == null ? "" : description);
		if (version != null && version.length() > 0) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append('(').append(version).append(')');
		}
		detailsView.setText(text);
	}

	/** The button deletes an installed library and installs one that is not. */
	public void setInstalled(boolean installed) {
		// Only the label changes here; the click listener stays the same either way.
		manageButton.setText(installed ? R.string.delete : R.string.install);
	}

	public void setOnManageButtonClickListener(View.OnClickListener listener) {
		manageButton.setOnClickListener(listener);
	}
}
