/*
 * Builds a single-choice dialog from three arguments packed by newInstance, so they survive the
 * fragment being recreated. On OK the choice becomes a page set (null for all pages, or the list's
 * checked positions), is trimmed to the allowance through firstPages, and goes to the hosting
 * preview's controller to print. Nothing happens when the host is not an ActivityPreviewV2.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.ActivityPreviewV2;
import com.hammermill.premium.R;

/**
 * The V2 preview's choice of pages to print: the pages checked in the list (offered when some are
 * checked and a range may be printed) or all pages; at most {@code page_allowed} pages are printed
 * when that is above 0. The choice goes to the preview's controller.
 */
public class PagesDialogFragment extends DialogFragment {

	public static PagesDialogFragment newInstance(boolean somePagesSelected, boolean printRangeEnabled, int pageAllowed) {
		PagesDialogFragment fragment = new PagesDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", somePagesSelected);
		args.putBoolean("print_range_enabled", printRangeEnabled);
		args.putInt("page_allowed", pageAllowed);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		final boolean selectedOffered = args.getBoolean("some_pages_selected") && args.getBoolean("print_range_enabled");
		final int pageAllowed = args.getInt("page_allowed");
		final CharSequence[] choices = selectedOffered
				? new CharSequence[] {getString(R.string.all_pages), getString(R.string.selected_pages)}
				: new CharSequence[] {getString(R.string.all_pages)};
		// A one-element array lets the click lambda change the choice; when the selected-pages
		// entry is offered it starts chosen (index 1), otherwise index 0 is the only entry.
		final int[] chosen = {selectedOffered ? 1 : 0};
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.print_options)
				.setSingleChoiceItems(choices, chosen[0], (dialog, which) -> chosen[0] = which)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					if (getActivity() instanceof ActivityPreviewV2) {
						ActivityPreviewV2 preview = (ActivityPreviewV2) getActivity();
						android.util.SparseBooleanArray pages = chosen[0] == 1 ? preview.getCheckedPositions() : null;
						// With a limit, even the all-pages choice (null) becomes an explicit set;
						// for example, limit 3 over 10 pages gives pages 0, 1 and 2.
						if (pageAllowed > 0) {
							pages = firstPages(pages, pageAllowed, preview.getController().getPageCount());
						}
						preview.getController().print(pages);
					}
				})
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/** The first {@code allowed} of the chosen pages (of all pages when none is chosen). */
	private static android.util.SparseBooleanArray firstPages(android.util.SparseBooleanArray chosen, int allowed, int pageCount) {
		android.util.SparseBooleanArray result = new android.util.SparseBooleanArray();
		int taken = 0;
		// Stops at the page count or once allowed pages are taken; for example, chosen {2, 5, 7}
		// with allowed 2 gives {2, 5}. An allowed count of 0 would give an empty set, which is why
		// the caller only calls this above 0.
		for (int i = 0; i < pageCount && taken < allowed; i++) {
			if (chosen == null || chosen.get(i)) {
				result.put(i, true);
				taken++;
			}
		}
		return result;
	}
}
