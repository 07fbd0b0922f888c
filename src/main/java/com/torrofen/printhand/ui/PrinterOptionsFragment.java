/*
 * Shows the hosting activity's print setup as rows in three sections and lets the user change it
 * through single-choice dialogs. The activity must implement OptionsHost: updateViews reads the
 * session, paper groups and option group from it, rebuilds every row, and recomputes the option
 * values that the chosen paper size cannot use, which ChoiceListAdapter then disables. Tapping a
 * row opens a dialog backed by one of the adapters; a new choice is written into the host's
 * objects and reported with setChanged, while a driver pick returns as an activity result and ends
 * in refresh. updateViews uses the containers found in onCreateView, so it must not run before
 * that.
 */
package com.torrofen.printhand.ui;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewKt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.render.RenderSource;
import app.util2.PrinterLabelsKt;
import app.util2.SettingTextKt;

import com.torrofen.printhand.DriversActivity;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;

import com.hammermill.premium.R;

import print.layout.BasePrintDocument;
import print.session.PrintSession;

import widget.RowView;

import options.AttributeSet2;
import options.MediaCapabilities;

import connection.Connection;

public class PrinterOptionsFragment extends Fragment {
	
	private ViewGroup mainContainer;
	private View secondaryTitle;
	private ViewGroup secondaryContainer;
	private View footerTitle;
	private ViewGroup footerContainer;
	/**
	 * Option values the chosen paper size cannot use; refilled by each updateViews and read by
	 * ChoiceListAdapter through getDisabledItems.
	 */
	private final List disabledItems = new ArrayList();
	/**
	 * Read from the "insets" argument in onCreate; when true, every row and title is padded
	 * sideways for the navigation bar and display cutout.
	 */
	private boolean insetsEnabled = false;
	/**
	 * Registered as a field initializer, which is early enough for registerForActivityResult,
	 * since registration must happen before the fragment is created.
	 */
	private final ActivityResultLauncher driverLauncher = registerForActivityResult(
			new DriversActivity.PickDriverContract(), result -> onDriverPicked((RenderSource) result));
	
	static List getDisabledItems(PrinterOptionsFragment fragment) {
		return fragment.disabledItems;
	}
	
	/**
	 * A null result, such as a cancelled pick, changes nothing; otherwise the new printer info is
	 * stored and the host redraws.
	 */
	private void onDriverPicked(RenderSource source) {
		if (source != null && getActivity() instanceof OptionsHost) {
			((OptionsHost) getActivity()).getDriverConfig().setPrinterInfo(source);
			((OptionsHost) getActivity()).refresh();
		}
	}
	
	private void showChoiceDialog(BasePrintDocument.OptionSetting setting, OptionsHost host, View view) {
		new AlertDialog.Builder(requireContext())
				.setTitle(getResources().getString(R.string.choose_option))
				.setSingleChoiceItems(new ChoiceListAdapter(this, setting), -1, (dialog, which) -> {
					String choice = setting.getValues()[which];
					// Picking the current value again only closes the dialog, so the host is told
					// of real changes only; false marks a non-paper change.
					if (!setting.getValue().equals(choice)) {
						setting.setValue(choice);
						host.setChanged(false);
					}
					dialog.dismiss();
				})
				.show();
	}
	
	private void onDriverClick(OptionsHost host, View view) {
		// The picker starts from a print config built from the current session.
		driverLauncher.launch(host.getDriverConfig().createPrintConfig());
	}
	
	private void onSelectionClick(OptionsHost host, View view) {
		new AlertDialog.Builder(requireContext())
				.setTitle(getResources().getString(R.string.choose_option))
				.setSingleChoiceItems(new SelectionListAdapter(this, host), -1, (dialog, which) -> {
					// The dialog position indexes the same connection list that
					// SelectionListAdapter draws, so both must read the list unchanged between
					// drawing and tapping.
					Connection connection = (Connection) host.getDriverConfig().getConnections().get(which);
					if (connection != host.getDriverConfig().getConnection()) {
						host.getDriverConfig().selectConnection(connection);
						host.setChanged(false);
					}
					dialog.dismiss();
				})
				.show();
	}
	
	/**
	 * Assumes the host is a BaseActivity, whose helper opens the printer list.
	 */
	private void onPrinterClick(View view) {
		((BaseActivity) getActivity()).getHelper().showPrinterList(true);
	}
	
	private void showOptionDialog(PrintPreviewActivity.PaperGroup group, OptionsHost host, View view) {
		new AlertDialog.Builder(requireContext())
				.setTitle(getResources().getString(R.string.choose_option))
				.setSingleChoiceItems(new OptionListAdapter(this, group), -1, (dialog, which) -> {
					AttributeSet2.Attribute attribute = (AttributeSet2.Attribute) group.sizes.get(which);
					if (!group.paper.equals(attribute)) {
						group.paper = attribute;
						// True only when a paper size was chosen, so the host can tell a size
						// change from other paper attributes.
						host.setChanged(attribute instanceof MediaCapabilities.PaperSize);
					}
					dialog.dismiss();
				})
				.show();
	}
	
	/**
	 * The flag travels in the arguments Bundle so it survives recreation of the fragment.
	 */
	public static PrinterOptionsFragment newInstance(boolean insets) {
		PrinterOptionsFragment fragment = new PrinterOptionsFragment();
		Bundle args = new Bundle();
		args.putBoolean("insets", insets);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void updateViews() {
		// 0 is View.VISIBLE and 8, used below, is View.GONE.
		int visible = 0;
		if (getActivity() instanceof OptionsHost) {
			OptionsHost host = (OptionsHost) getActivity();
			disabledItems.clear();
			List items = host.getItems();
			String subtitle = null;
			if (items != null && host.getOptionGroup() != null) {
				MediaCapabilities.PaperSize paperSize = null;
				// After the loop, paperSize holds the paper of the last group whose choice is a
				// PaperSize, and only that size decides the disabled values.
				for (PrintPreviewActivity.PaperGroup group : (List<PrintPreviewActivity.PaperGroup>) host.getItems()) {
					AttributeSet2.Attribute attribute = group.paper;
					if (attribute instanceof MediaCapabilities.PaperSize) {
						paperSize = (MediaCapabilities.PaperSize) attribute;
					}
				}
				if (paperSize != null) {
					disabledItems.addAll(BasePrintDocument.PaintFactory.getUnsupportedValues(paperSize, host.getOptionGroup().getOptions()));
				}
			}
			// Each call rebuilds every row from scratch, so it reflects the host's current state.
			mainContainer.removeAllViews();
			// The first row names the printer from the session, or the no-printer text when there
			// is no session; tapping it opens the printer list.
			View view = new RowView(
					requireContext(),
					host.getDriverConfig() != null ? PrinterLabelsKt.getPrinterName(host.getDriverConfig(), requireContext()) : getString(R.string.no_printer),
					host.getDriverConfig() != null ? PrinterLabelsKt.getPrinterLocation(host.getDriverConfig(), requireContext()) : subtitle);
			if (insetsEnabled) {
				// Left and right padding are set to the larger of the navigation bar and cutout
				// insets, replacing the row's own side padding; top and bottom are kept.
				ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
					Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
					Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
					int left = Math.max(insetsA.left, insetsB.left);
					int right = Math.max(insetsA.right, insetsB.right);
					ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
					return insets;
				});
			}
			view.setOnClickListener(this::onPrinterClick);
			mainContainer.addView(view);
			if (host.getItems() != null) {
				for (PrintPreviewActivity.PaperGroup group : (List<PrintPreviewActivity.PaperGroup>) host.getItems()) {
					String label = PrinterLabelsKt.getOptionLabel(group.paper, requireContext());
					// Identity test: only the group whose paper is the host's selected object gets
					// the selected-format label.
					if (group.paper == host.getSelectedItem()) {
						label = getString(R.string.selected_format, label);
					}
					view = new RowView(getActivity(), PrinterLabelsKt.getOptionTitle(group.paper, requireContext()), label);
					if (insetsEnabled) {
						ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
							Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
							Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
							int left = Math.max(insetsA.left, insetsB.left);
							int right = Math.max(insetsA.right, insetsB.right);
							ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
							return insets;
						});
					}
					view.setOnClickListener(v -> showOptionDialog(group, host, v));
					mainContainer.addView(view);
				}
			}
			secondaryContainer.removeAllViews();
			if (host.getOptionGroup() != null) {
				// One row per option setting, showing its label and the label of its default.
				for (BasePrintDocument.OptionSetting setting : (List<BasePrintDocument.OptionSetting>) host.getOptionGroup().getOptions()) {
					view = new RowView(
							requireContext(),
							SettingTextKt.getSettingLabel(setting, requireContext()),
							SettingTextKt.getDefaultLabel(setting, requireContext()));
					if (insetsEnabled) {
						ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
							Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
							Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
							int left = Math.max(insetsA.left, insetsB.left);
							int right = Math.max(insetsA.right, insetsB.right);
							ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
							return insets;
						});
					}
					view.setOnClickListener(v -> showChoiceDialog(setting, host, v));
					secondaryContainer.addView(view);
				}
			}
			// The section title is hidden when no option rows were added.
			secondaryTitle.setVisibility(secondaryContainer.getChildCount() > 0 ? visible : 8);
			footerContainer.removeAllViews();
			if (host.getDriverConfig() != null) {
				// The driver row needs a session that can print directly and has printer info; the
				// connection row below needs direct printing and a current connection.
				if (host.getDriverConfig().canPrintDirectly() && host.getDriverConfig().getPrinterInfo() != null) {
					view = new RowView(
							requireContext(),
							getString(R.string.driver),
							host.getDriverConfig().getPrinterInfo().getName());
					if (insetsEnabled) {
						ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
							Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
							Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
							int left = Math.max(insetsA.left, insetsB.left);
							int right = Math.max(insetsA.right, insetsB.right);
							ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
							return insets;
						});
					}
					view.setOnClickListener(v -> onDriverClick(host, v));
					footerContainer.addView(view);
				}
				if (host.getDriverConfig().canPrintDirectly() && host.getDriverConfig().getConnection() != null) {
					view = new RowView(
							requireContext(),
							getString(R.string.connection),
							host.getDriverConfig().getConnection().name);
					if (insetsEnabled) {
						ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
							Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
							Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
							int left = Math.max(insetsA.left, insetsB.left);
							int right = Math.max(insetsA.right, insetsB.right);
							ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
							return insets;
						});
					}
					view.setOnClickListener(v -> onSelectionClick(host, v));
					footerContainer.addView(view);
				}
			}
			// The footer title is hidden when neither the driver nor the connection row was added.
			footerTitle.setVisibility(footerContainer.getChildCount() > 0 ? visible : 8);
		}
	}
	
	@Override
	public void onCreate(Bundle status) {
		super.onCreate(status);
		if (getArguments() != null) {
			insetsEnabled = getArguments().getBoolean("insets", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle status) {
		View view = inflater.inflate(R.layout.printer_options, container, false);
		// Full width (-1) and wrap-content height (-2).
		view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		View mainTitle = view.findViewById(R.id.main_title);
		mainContainer = (ViewGroup) view.findViewById(R.id.main_container);
		secondaryTitle = view.findViewById(R.id.secondary_title);
		secondaryContainer = (ViewGroup) view.findViewById(R.id.secondary_container);
		footerTitle = view.findViewById(R.id.footer_title);
		footerContainer = (ViewGroup) view.findViewById(R.id.footer_container);
		if (insetsEnabled) {
			// Titles get the same side padding as the rows so headings and rows stay aligned.
			ViewCompat.setOnApplyWindowInsetsListener(mainTitle, (v, insets) -> {
				Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int left = Math.max(insetsA.left, insetsB.left);
				int right = Math.max(insetsA.right, insetsB.right);
				ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
				return insets;
			});
			ViewCompat.setOnApplyWindowInsetsListener(secondaryTitle, (v, insets) -> {
				Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int left = Math.max(insetsA.left, insetsB.left);
				int right = Math.max(insetsA.right, insetsB.right);
				ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
				return insets;
			});
			ViewCompat.setOnApplyWindowInsetsListener(footerTitle, (v, insets) -> {
				Insets insetsA = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Insets insetsB = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int left = Math.max(insetsA.left, insetsB.left);
				int right = Math.max(insetsA.right, insetsB.right);
				ViewKt.updatePadding(v, left, v.getPaddingTop(), right, v.getPaddingBottom());
				return insets;
			});
		}
		// Runs last because it needs all containers and titles found above.
		updateViews();
		return view;
	}
	
	/**
	 * Implemented by the hosting activity; updateViews skips all work when the activity does not
	 * implement it.
	 */
	interface OptionsHost {
		BasePrintDocument getOptionGroup();
		List getItems();
		MediaCapabilities.PaperSize getSelectedItem();
		PrintSession getDriverConfig();
		/**
		 * Called after a user change; true only for a paper size change.
		 */
		void setChanged(boolean isPaperMode);
		void refresh();
	}

}
