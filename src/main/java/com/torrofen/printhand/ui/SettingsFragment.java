/*
 * Builds a print-settings panel whose content all comes from the hosting activity through
 * PanelHost. refreshViews clears and refills four containers. First come extra rows from a
 * PrintPreviewActivity host, then a printer summary row, one row per option group and a two-sided
 * row, then one row per driver option, then driver and transport actions. Any section left empty
 * is hidden. Tapping a row opens a single-choice dialog backed by one of the list adapters, and
 * its handler writes the pick back into the host's objects. The containers are found in
 * onCreateView, which must run before refreshViews.
 */
package com.torrofen.printhand.ui;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.core.Printer;

import options.AttributeOption;
import options.MediaList;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.diagnostics.OptionLabelsKt;
import app.diagnostics.PrintOptionLabels;
import app.menu.AlertDialogBuilder;
import res.ResourceIds;
import res.layoutIds;
import res.viewIds;
import app.print.layout.DriverCatalog;
import app.printer.ui.TitledValueRow;

import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.PrinterFooter;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;

import app.transport.Transport;

import app.driver.DriverInfo;

public class SettingsFragment extends Fragment {
	
	/**
	 * Driver option values that the selected paper size does not support; refreshViews refills it
	 * and OptionListAdapter reads it through getDisabledItems.
	 */
	private final List disabledItems = new ArrayList();
	/**
	 * These views are null until onCreateView assigns them, and refreshViews uses them without
	 * checks.
	 */
	private ViewGroup settingsContainer, driversContainer;
	private ViewGroup extrasContainer;
	private ViewGroup actionsContainer;
	private View driversSection, actionsSection;
	/**
	 * When true, each header and row gets a listener that pads it left and right for system bars
	 * and display cutouts.
	 */
	private boolean useWindowInsets = false;

	/**
	 * The flag is kept in the arguments bundle so it is available again when the fragment is
	 * recreated; onCreate reads it back.
	 */
	public static SettingsFragment newInstance(boolean useWindowInsets) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean("insets", useWindowInsets);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void refreshViews() {
		// Without a PanelHost there is nothing to show, so the panel keeps its previous rows.
		if (!(getActivity() instanceof PanelHost)) {
			return;
		}
		PanelHost host = (PanelHost) getActivity();
		// Cleared first so values ruled out by an earlier paper size stop being disabled; without
		// selections or a driver the list stays empty.
		disabledItems.clear();
		if (host.getSelections() != null && host.getDriver() != null) {
			MediaList.MediaSize currentSize = null;
			// If several groups hold a MediaSize, the last one in the list decides which values
			// are disabled.
			for (PrintPreviewActivity.OptionGroup group : (List<PrintPreviewActivity.OptionGroup>)host.getSelections()) {
				if (group.selected instanceof MediaList.MediaSize) {
					currentSize = (MediaList.MediaSize)group.selected;
				}
			}
			if (currentSize != null) {
				disabledItems.addAll(DriverCatalog.Companion.getUnsupportedValues(currentSize, host.getDriver().getOptions()));
			}
		}
		extrasContainer.removeAllViews();
		if (getActivity() instanceof PrintPreviewActivity) {
			// Only a PrintPreviewActivity host supplies extra rows; for other hosts the extras
			// container is emptied and hidden.
			List extras = ((PrintPreviewActivity)getActivity()).buildOptionRows(requireContext(), false);
			for (View extra : (List<View>)extras) {
				extrasContainer.addView(extra);
			}
		}
		extrasContainer.setVisibility(extrasContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		settingsContainer.removeAllViews();
		// The pair gives the summary row's title and value; without printer settings the row shows
		// the no-printer text with a null value.
		kotlin.Pair summary = host.getPrintSettings() != null ?
				PrintOptionLabels.describeJob(host.getPrintSettings(), requireContext()) : null;
		final View paperSizeItem = new TitledValueRow(requireContext(), 
				summary != null ? (String) summary.getFirst() : getString(ResourceIds.no_printer_selected), 
				summary != null ? (String) summary.getSecond() : null);
		if (useWindowInsets) {
			// The side padding is the larger of the system-bar and cutout insets on each side. For
			// example, a left bar of 0 and a cutout of 48 give 48. Top and bottom padding are
			// kept, and the insets are returned as they came.
			ViewCompat.setOnApplyWindowInsetsListener(paperSizeItem, (v, insets) -> {
				androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int l = Math.max(sys0.left, ime0.left);
				int r = Math.max(sys0.right, ime0.right);
				v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
				return insets;
			});
		}
		// Tapping the summary row opens the printer chooser rather than a value dialog.
		paperSizeItem.setOnClickListener(view -> openPrintSettings(view));
		settingsContainer.addView(paperSizeItem);
		if (host.getSelections() != null) {
			for (final PrintPreviewActivity.OptionGroup group : (List<PrintPreviewActivity.OptionGroup>)host.getSelections()) {
				String value = PrintOptionLabels.optionLabel(group.selected, requireContext());
				// Reference comparison: only the group whose selection is the host's default
				// object gets its label wrapped in the default format.
				if (group.selected == host.getDefaultSelection()) {
					value = getString(ResourceIds.default_value_format, value);
				}
				final View item = new TitledValueRow(getActivity(), PrintOptionLabels.summaryFor(group.selected, requireContext()), value);
				if (useWindowInsets) {
					ViewCompat.setOnApplyWindowInsetsListener(item, (v, insets) -> {
						androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
						int l = Math.max(sys0.left, ime0.left);
						int r = Math.max(sys0.right, ime0.right);
						v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
						return insets;
					});
				}
				// A group with one option has nothing to choose, so its row is disabled, dimmed to
				// 0.4 alpha and has no click listener.
				if (group.options.size() > 1) {
					item.setEnabled(true);
					item.setAlpha(1.0f);
					item.setOnClickListener(view -> showChoiceDialog(group, host, view));
				} else {
					item.setEnabled(false);
					item.setAlpha(0.4f);
				}
				settingsContainer.addView(item);
			}
		}
		// The two-sided row is added whether or not a printer is selected.
		final View layoutItem = new TitledValueRow(requireContext(), getString(ResourceIds.two_sided), 
				getString(host.isTwoSided() ? ResourceIds.yes : ResourceIds.no));
		layoutItem.setOnClickListener(view -> showToggleDialog(host, view));
		settingsContainer.addView(layoutItem);
		driversContainer.removeAllViews();
		if (host.getDriver() != null) {
			for (final DriverCatalog.DriverOption option : (List<DriverCatalog.DriverOption>)host.getDriver().getOptions()) {
				final View item = new TitledValueRow(requireContext(), 
						OptionLabelsKt.getKeyLabel(option, requireContext()), OptionLabelsKt.getValueLabel(option, requireContext()));
				if (useWindowInsets) {
					ViewCompat.setOnApplyWindowInsetsListener(item, (v, insets) -> {
						androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
						int l = Math.max(sys0.left, ime0.left);
						int r = Math.max(sys0.right, ime0.right);
						v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
						return insets;
					});
				}
				// Driver options follow the same rule: fewer than two values gives a dimmed row
				// that cannot be tapped.
				if (option.getValues().length > 1) {
					item.setEnabled(true);
					item.setAlpha(1.0f);
					item.setOnClickListener(view -> showOptionDialog(option, host, view));
				} else {
					item.setEnabled(false);
					item.setAlpha(0.4f);
				}
				driversContainer.addView(item);
			}
		}
		// The header is hidden together with the container so an empty section leaves no title
		// behind.
		driversSection.setVisibility(driversContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		actionsContainer.removeAllViews();
		if (host.getPrintSettings() != null) {
			// The driver row needs both a printer that allows choosing a driver and a current
			// driver to name.
			if (host.getPrintSettings().canSelectDriver() && host.getPrintSettings().getDriver() != null) {
				final View driverItem = new TitledValueRow(requireContext(), getString(ResourceIds.driver), host.getPrintSettings().getDriver().getName());
				if (useWindowInsets) {
					ViewCompat.setOnApplyWindowInsetsListener(driverItem, (v, insets) -> {
						androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
						int l = Math.max(sys0.left, ime0.left);
						int r = Math.max(sys0.right, ime0.right);
						v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
						return insets;
					});
				}
				driverItem.setOnClickListener(view -> launchDriverPicker(host, view));
				actionsContainer.addView(driverItem);
			}
			// The transport row appears only for network printers with a current transport, and
			// tapping it opens the transport dialog.
			if (host.getPrintSettings().isNetwork() && host.getPrintSettings().getTransport() != null) {
				final View paperSizeBtn = new TitledValueRow(requireContext(), 
						getString(ResourceIds.transport), host.getPrintSettings().getTransport().name);
				if (useWindowInsets) {
					ViewCompat.setOnApplyWindowInsetsListener(paperSizeBtn, (v, insets) -> {
						androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
						int l = Math.max(sys0.left, ime0.left);
						int r = Math.max(sys0.right, ime0.right);
						v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
						return insets;
					});
				}
				paperSizeBtn.setOnClickListener(view -> showPaperDialog(host, view));
				actionsContainer.addView(paperSizeBtn);
			}
		}
		actionsSection.setVisibility(actionsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void openPrintSettings(View view) {
		// The cast requires the hosting activity to be a BaseActivity; any other host throws
		// ClassCastException here.
		PrinterFooter.showChooser((BaseActivity) requireActivity(), true);
	}

	/**
	 * Registered as a field so it exists before the fragment is created, as the activity result
	 * API requires; the picked driver arrives in onDriverPicked.
	 */
	private final ActivityResultLauncher driverPicker = registerForActivityResult(new DriversActivity.PickDriverContract(), 
			result -> onDriverPicked(result));

	// Gives the option adapter access to the values ruled out by the current paper size.
	static List getDisabledItems(SettingsFragment fragment) {
		return fragment.disabledItems;
	}

	private void onDriverPicked(DriverInfo driver) {
		// A null result is ignored; otherwise the driver goes into the host's printer settings and
		// the host is asked to refresh.
		if (driver != null && getActivity() instanceof PanelHost) {
			((PanelHost) getActivity()).getPrintSettings().setDriver(driver);
			((PanelHost) getActivity()).refresh();
		}
	}

	private void showToggleDialog(PanelHost host, View view) {
		// Index 0 is yes and 1 is no, so the item checked at first is 0 when two-sided is on and 1
		// when it is off.
		new AlertDialogBuilder(requireContext()).setTitle(ResourceIds.two_sided).setSingleChoiceItems(new String[]{getString(ResourceIds.yes), getString(ResourceIds.no)},
				!host.isTwoSided() ? 1 : 0, (dialog, which) -> applyTwoSided(host, dialog, which)).show();
	}

	private void showOptionDialog(DriverCatalog.DriverOption option, PanelHost host, View view) {
		// Passing -1 leaves no item preselected, because the adapter draws the check itself.
		// Picking the current value only closes the dialog. This handler does not call
		// refreshViews itself.
		new AlertDialogBuilder(requireContext()).setTitle(getResources().getString(ResourceIds.select_option)).setSingleChoiceItems(new OptionListAdapter(this, option), -1, (dialog, which) -> {
			String value = option.getValues()[which];
			if (!option.getValue().equals(value)) {
				option.setValue(value);
				host.setDuplexChanged(false);
			}
			dialog.dismiss();
		}).show();
	}

	private void launchDriverPicker(PanelHost host, View view) {
		// The picker is given the printer's model.
		driverPicker.launch(host.getPrintSettings().getModel());
	}

	private void showPaperDialog(PanelHost host, View view) {
		new AlertDialogBuilder(requireContext()).setTitle(getResources().getString(ResourceIds.select_option)).setSingleChoiceItems(new ItemListAdapter(this, host), -1, (dialog, which) -> {
			Transport transport = (Transport) host.getPrintSettings().getTransports().get(which);
			// Transports are compared by reference, as in ItemListAdapter; picking the active one
			// only closes the dialog.
			if (transport != host.getPrintSettings().getTransport()) {
				host.getPrintSettings().setTransport(transport);
				host.setDuplexChanged(false);
			}
			dialog.dismiss();
		}).show();
	}

	private void showChoiceDialog(PrintPreviewActivity.OptionGroup group, PanelHost host, View view) {
		new AlertDialogBuilder(requireContext()).setTitle(getResources().getString(ResourceIds.select_option)).setSingleChoiceItems(new ChoiceListAdapter(this, group), -1, (dialog, which) -> {
			AttributeOption.OptionValue value = (AttributeOption.OptionValue) group.options.get(which);
			// setDuplexChanged receives true only when the new value is a MediaSize. A paper size
			// change passes true; any other attribute passes false.
			if (!group.selected.equals(value)) {
				group.selected = value;
				host.setDuplexChanged(value instanceof MediaList.MediaSize);
			}
			dialog.dismiss();
		}).show();
	}

	private void applyTwoSided(PanelHost host, DialogInterface dialog, int which) {
		// The dialog closes first, even when the choice matches the current state.
		dialog.dismiss();
		// == and != share one precedence level and group left to right, so this reads (which == 0)
		// != isTwoSided(). Picking yes (0) while off gives true != false, so the setting turns on
		// and the panel is rebuilt.
		if (which == 0 != host.isTwoSided()) {
			host.setTwoSided(which == 0);
			refreshViews();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (getArguments() != null) {
			// A missing key falls back to false, so insets are ignored unless newInstance asked
			// for them.
			useWindowInsets = getArguments().getBoolean("insets", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View root = inflater.inflate(layoutIds.fragment_print_settings, container, false);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the rows.
		root.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		View settingsHeader = root.findViewById(viewIds.settings_header);
		extrasContainer = (ViewGroup) root.findViewById(viewIds.extras);
		settingsContainer = (ViewGroup) root.findViewById(viewIds.settings);
		driversSection = root.findViewById(viewIds.driver_options_header);
		driversContainer = (ViewGroup) root.findViewById(viewIds.driver_options);
		actionsSection = root.findViewById(viewIds.actions_header);
		actionsContainer = (ViewGroup) root.findViewById(viewIds.actions);
		// The section headers get the same side padding as the rows that refreshViews builds.
		if (useWindowInsets) {
			ViewCompat.setOnApplyWindowInsetsListener(settingsHeader, (v, insets) -> {
				androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int l = Math.max(sys0.left, ime0.left);
				int r = Math.max(sys0.right, ime0.right);
				v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
				return insets;
			});
			ViewCompat.setOnApplyWindowInsetsListener(driversSection, (v, insets) -> {
				androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int l = Math.max(sys0.left, ime0.left);
				int r = Math.max(sys0.right, ime0.right);
				v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
				return insets;
			});
			ViewCompat.setOnApplyWindowInsetsListener(actionsSection, (v, insets) -> {
				androidx.core.graphics.Insets sys0 = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				androidx.core.graphics.Insets ime0 = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int l = Math.max(sys0.left, ime0.left);
				int r = Math.max(sys0.right, ime0.right);
				v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
				return insets;
			});
		}
		// The first fill happens only after every container has been found above.
		refreshViews();
		return root;
	}

	/**
	 * Must be implemented by the hosting activity. Otherwise refreshViews does nothing and a
	 * picked driver is dropped. getSelections must hold PrintPreviewActivity.OptionGroup items,
	 * because refreshViews casts the list to that type.
	 */
	interface PanelHost {
		DriverCatalog getDriver();

		boolean isTwoSided();

		void setTwoSided(boolean twoSided);

		List getSelections();

		MediaList.MediaSize getDefaultSelection();

		Printer getPrintSettings();

		void refresh();

		void setDuplexChanged(boolean mediaSizeChanged);
	}

}
