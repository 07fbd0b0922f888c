/*
 * Builds a scrolling list of option rows from the host activity's PageController and rebuilds it
 * whenever the fragment resumes or a value is chosen. Printer options come first, and only when
 * the controller has a printer; the rendering options follow. Tapping a row opens a single-choice
 * dialog. The chosen value goes to the controller, and the whole list is rebuilt so every row
 * shows current values.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.print.preview.PageController;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.OptionValue;
import com.hammermill.premium.R;

import java.util.List;

import util.OptionFormatter;

/**
 * The V2 preview's options: the current printer's options and the document's rendering options
 * of the host's controller (ActivityPreviewV2 or ActivityOptionsV2), one row each; a row offers
 * its values and the choice goes to the controller.
 */
public class OptionsFragment extends Fragment {

	private LinearLayout rows;

	public static OptionsFragment newInstance() {
		return new OptionsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(requireContext());
		rows = new LinearLayout(requireContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	private PageController getController() {
		// The controller is looked up from the host each time and never stored. Any other host
		// yields null, and update then does nothing.
		if (getActivity() instanceof ActivityPreviewV2) {
			return ((ActivityPreviewV2) getActivity()).getController();
		} else if (getActivity() instanceof ActivityOptionsV2) {
			return ((ActivityOptionsV2) getActivity()).getController();
		}
		return null;
	}

	/** Shows the rows again from the controller's options. */
	public void update() {
		final PageController controller = getController();
		// update may run before onCreateView, while rows is null, or in a host without a
		// controller. Then nothing is shown or changed.
		if (rows == null || controller == null) {
			return;
		}
		// Rows are rebuilt from scratch, so they always match the controller's current lists.
		rows.removeAllViews();
		if (controller.hasPrinter()) {
			for (final com.torrofen.printservice.Option option : controller.getPrinterOptions()) {
				OptionView row = new OptionView(requireContext(), option);
				row.setOnClickListener(v -> choosePrinterValue(controller, option));
				rows.addView(row);
			}
		}
		for (final Option option : controller.getRenderOptions()) {
			OptionView row = new OptionView(requireContext(), option.getTitle(), option.getSelectedLabel());
			row.setOnClickListener(v -> chooseRenderValue(controller, option));
			rows.addView(row);
		}
	}

	private void choosePrinterValue(final PageController controller, final com.torrofen.printservice.Option option) {
		final List<OptionValue> values = option.getValuesList();
		CharSequence[] labels = new CharSequence[values.size()];
		int checked = -1;
		for (int i = 0; i < values.size(); i++) {
			labels[i] = OptionFormatter.formatValue(requireContext(), values.get(i));
			// The preselected item is the value equal to the option's current one. With no match,
			// checked stays -1 and no item is preselected.
			if (values.get(i).equals(option.getValue())) {
				checked = i;
			}
		}
		new AlertDialog.Builder(requireContext()).setTitle(R.string.choose_value)
				.setSingleChoiceItems(labels, checked, (dialog, which) -> {
					dialog.dismiss();
					// The dialog closes before the controller changes, and update then redraws the
					// rows with the new value.
					controller.setPrinterOption(option, values.get(which));
					update();
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void chooseRenderValue(final PageController controller, final Option option) {
		List<String> values = option.getValues();
		CharSequence[] labels = new CharSequence[values.size()];
		int checked = -1;
		for (int i = 0; i < values.size(); i++) {
			// Labels are taken by position, so getLabelAt(i) must describe getValues().get(i).
			labels[i] = option.getLabelAt(i);
			if (values.get(i).equals(option.getSelectedValue())) {
				checked = i;
			}
		}
		new AlertDialog.Builder(requireContext()).setTitle(option.getTitle())
				.setSingleChoiceItems(labels, checked, (dialog, which) -> {
					dialog.dismiss();
					// Rendering options are set by index, while printer options are set by their
					// OptionValue.
					controller.setRenderOption(option, which);
					update();
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
