/*
 * Lists the advanced printer settings of one category (rendering, protocol or general) and lets
 * the user edit or reset them. onCreate reads the category from the arguments and fills an
 * ArrayAdapter with items, each wrapping a value object taken from the app's printer or rendering
 * settings. onCreateView binds that adapter to the list and wires up row taps and the reset
 * button. Each item subclass supplies its row text, its modified check, its reset and the content
 * of its edit dialog. Every edit writes straight into the wrapped value object and then calls
 * notifyDataSetChanged on the shared adapter, so the row redraws with the new value and weight.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import app.printer.ui.CheckableRowView;

import logging.ErrorLogger;
import rendering.RenderingSettings.ChoiceValue;
import settings.PrinterSettings;
import settings.PrinterSettings.NumberValue;
import settings.PrinterSettings.PaperValue;

public class FragmentSettingsDetailsAdvancedDetails extends FragmentSettingsDetails {

	/**
	 * Stays the general category when no arguments are given; any value other than the rendering
	 * or protocol constant falls into the general branch of onCreate.
	 */
	private int category = FragmentSettingsDetailsAdvancedDashboard.categoryGeneral;
	/**
	 * Built in onCreate and also passed to each item's dialog, so a change made in a dialog can
	 * refresh this list.
	 */
	private ArrayAdapter<AdvancedSettingItem<?>> adapter;

	/**
	 * These keys must match the ones read back in isSystemPrintService and onCreate.
	 */
	public static FragmentSettingsDetailsAdvancedDetails newInstance(int category, boolean isSystemPrintService) {
		FragmentSettingsDetailsAdvancedDetails f = new FragmentSettingsDetailsAdvancedDetails();
		Bundle args = new Bundle();
		args.putInt("category", category);
		args.putBoolean("is_system_print_service", isSystemPrintService);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_settings_details_advanced_details, container, false);

		ListView list = (ListView) fragment.findViewById(R.id.parameters_list);
		list.setEmptyView(fragment.findViewById(R.id.parameters_list_empty_message));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AdvancedSettingItem<?> item = adapter.getItem(position);
				if (item != null) {
					// Every item uses the same dialog layout, inflated without a parent because
					// the dialog supplies the container; each configureDialog makes visible only
					// the widgets it needs.
					View dialogView = getLayoutInflater().inflate(R.layout.dialog_advanced_setting, null);
					TextView description = (TextView) dialogView.findViewById(R.id.setting_description);
					description.setText(item.descriptionResId);

					AlertDialog dialog = new AlertDialog.Builder(requireContext())
							.setTitle(item.titleResId)
							.setView(dialogView)
							.create();

					// Runs before show so that any buttons an item adds with setButton are in
					// place when the dialog appears.
					item.configureDialog(requireContext(), dialog, dialogView, adapter);

					dialog.show();
				}
			}
		});

		fragment.findViewById(R.id.reset_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets only the items of the category on screen; one notifyDataSetChanged
				// afterwards redraws every row in a single pass.
				for (int i = 0; i < adapter.getCount(); i++) {
					AdvancedSettingItem<?> item = adapter.getItem(i);
					if (item != null) {
						item.resetValue();
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		return fragment;
	}

	@Override
	public boolean isSystemPrintService() {
		// Falls back to true when the key is absent, which hides the default paper row in
		// onCreate.
		return getArguments().getBoolean("is_system_print_service", true);
	}

	public int getCategory() {
		return category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView hands this adapter to the list and the click handlers read it, so it has to be built
		// here before the view is created.
		adapter = new ArrayAdapter<AdvancedSettingItem<?>>(requireContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row already has its background and height, so these are set only when
				// a new row is inflated.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.row_parameter_item, parent, false);
					convertView.setBackgroundResource(R.drawable.dashboard_button_bg);
					convertView.setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
				}

				TextView parameterName = (TextView) convertView.findViewById(R.id.parameter_name);
				TextView parameterDescription = (TextView) convertView.findViewById(R.id.parameter_description);
				TextView parameterValue = (TextView) convertView.findViewById(R.id.parameter_value);

				AdvancedSettingItem<?> item = getItem(position);
				if (item != null) {
					parameterName.setText(item.titleResId);
					parameterDescription.setText(item.descriptionResId);
					parameterValue.setText(item.getDisplayValue());
					// Rows whose value differs from its default are shown in bold, so after a
					// reset every row turns normal again.
					parameterValue.setTypeface(null, item.isModified() ? Typeface.BOLD : Typeface.NORMAL);
				}

				return convertView;
			}
		};

		// Without arguments, for example when the fragment was not made through newInstance,
		// category keeps its general default.
		if (getArguments() != null) {
			category = getArguments().getInt("category", FragmentSettingsDetailsAdvancedDashboard.categoryGeneral);
		}

		// Assumes the application object is App; the value objects come from its managers and are
		// edited in place.
		App app = (App) requireContext().getApplicationContext();
		final PrinterSettings settings = app.getSettingsManager().getPrinterSettings();

		// Only the category picks which rows appear; the order of the add calls is the order shown
		// in the list.
		if (category == FragmentSettingsDetailsAdvancedDashboard.categoryRendering) {
			adapter.add(new ChoiceSettingItem(
					R.string.pdf_rendering_library,
					R.string.pdf_document_rendering_library,
					app.getRenderingSettings().pdfRenderingLibrary
			));
		} else if (category == FragmentSettingsDetailsAdvancedDashboard.categoryProtocol) {
			adapter.add(new NumberSettingItem(R.string.bjnp_connect_timeout,
					R.string.timeout_for_bjnp_connection_in_ms, settings.bjnpConnectTimeout));
			adapter.add(new NumberSettingItem(R.string.bjnp_check_timeout,
					R.string.timeout_for_checking_bjnp_connection_in_ms, settings.bjnpCheckTimeout));
			adapter.add(new NumberSettingItem(R.string.ipp_timeout,
					R.string.timeout_for_ipp_printing_in_ms, settings.ippTimeout));
			adapter.add(new NumberSettingItem(R.string.lpd_timeout,
					R.string.timeout_for_lpd_printing_in_ms, settings.lpdTimeout));
			adapter.add(new NumberSettingItem(R.string.raw_timeout,
					R.string.timeout_for_raw_printing_in_ms, settings.rawTimeout));
			adapter.add(new NumberSettingItem(R.string.tpl_timeout,
					R.string.timeout_for_tpl_printing_in_ms, settings.tplTimeout));
			adapter.add(new NumberSettingItem(R.string.wprt_timeout,
					R.string.timeout_for_wprt_printing_in_ms, settings.wprtTimeout));
			adapter.add(new NumberSettingItem(R.string.usb_delay,
					R.string.delay_for_flush_usb_transport_in_ms, settings.usbDelay));
		} else {
			// The default paper row is offered only when not running as the system print service.
			if (!isSystemPrintService()) {
				adapter.add(new PaperSettingItem(R.string.default_paper, R.string.preferred_paper_text, settings.defaultPaper));
			}
			adapter.add(new NumberSettingItem(R.string.wifi_discover_timeout,
					R.string.timeout_for_wifi_printer_discovering_in_ms, settings.wifiDiscoverTimeout));
			adapter.add(new NumberSettingItem(R.string.bluetooth_discover_timeout,
					R.string.timeout_for_bluetooth_printer_discovering_in_ms, settings.bluetoothDiscoverTimeout));
			adapter.add(new NumberSettingItem(R.string.wifi_direct_discover_timeout,
					R.string.timeout_for_wifi_direct_printer_discovering_in_ms, settings.wifiDirectDiscoverTimeout));
			adapter.add(new NumberSettingItem(R.string.printer_initialization_timeout,
					R.string.timeout_for_printer_initialization_in_ms, settings.printerInitializationTimeout));
			adapter.add(new NumberSettingItem(R.string.bluetooth_printer_initialization_timeout,
					R.string.timeout_for_bluetooth_printer_initialization_in_ms, settings.bluetoothPrinterInitializationTimeout));
			adapter.add(new NumberSettingItem(R.string.wifi_direct_printer_initialization_timeout,
					R.string.timeout_for_wifi_direct_printer_initialization_in_ms, settings.wifiDirectPrinterInitializationTimeout));
		}
	}

	/**
	 * A single-choice setting: the dialog lists all allowed strings, and one tap stores the choice
	 * and closes the dialog.
	 */
	private static class ChoiceSettingItem extends AdvancedSettingItem<ChoiceValue> {

		ChoiceSettingItem(int titleResId, int descriptionResId, ChoiceValue value) {
			super(titleResId, descriptionResId, value);
		}

		@Override
		String getDisplayValue() {
			return value.getValue();
		}

		@Override
		boolean isModified() {
			// Compares strings with equals, so a value counts as unmodified whenever its text
			// matches the default.
			return !value.getValue().equals(value.getDefaultValue());
		}

		@Override
		void resetValue() {
			value.setValue(value.getDefaultValue());
		}

		@Override
		void configureDialog(final Context context, final AlertDialog dialog, View dialogView, final BaseAdapter adapter) {
			// Shows the separator above the choice list, which the number dialog does not use.
			dialogView.findViewById(R.id.settings_separator).setVisibility(View.VISIBLE);

			final ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(context, 0) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					CheckableRowView nameView;
					if (convertView == null) {
						nameView = new CheckableRowView(context);
					} else {
						nameView = (CheckableRowView) convertView;
					}
					nameView.setName(getItem(position));
					// The row is checked when its string equals the current value; with choices A
					// and B and current value B, only B is checked.
					nameView.setChecked(value.getValue().equals(getItem(position)));
					return nameView;
				}
			};
			choiceAdapter.addAll(value.getValues());

			ListView list = (ListView) dialogView.findViewById(R.id.settings_list);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(choiceAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The choice is stored at once, with no OK button; refreshing the outer
					// adapter updates the row text and its bold state.
					value.setValue(choiceAdapter.getItem(position));
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Works like the choice item, but the list offers the paper values from the printer settings.
	 */
	private static class PaperSettingItem extends AdvancedSettingItem<PaperValue> {

		PaperSettingItem(int titleResId, int descriptionResId, PaperValue value) {
			super(titleResId, descriptionResId, value);
		}

		@Override
		String getDisplayValue() {
			return value.getValue();
		}

		@Override
		boolean isModified() {
			return !value.getValue().equals(value.getDefaultValue());
		}

		@Override
		void resetValue() {
			value.setValue(value.getDefaultValue());
		}

		@Override
		void configureDialog(final Context context, final AlertDialog dialog, View dialogView, final BaseAdapter adapter) {
			dialogView.findViewById(R.id.settings_separator).setVisibility(View.VISIBLE);

			final ArrayAdapter<String> choiceAdapter = new ArrayAdapter<String>(context, 0) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					CheckableRowView nameView;
					if (convertView == null) {
						nameView = new CheckableRowView(context);
					} else {
						nameView = (CheckableRowView) convertView;
					}
					nameView.setName(getItem(position));
					nameView.setChecked(value.getValue().equals(getItem(position)));
					return nameView;
				}
			};
			choiceAdapter.addAll(value.getValues());

			ListView list = (ListView) dialogView.findViewById(R.id.settings_list);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(choiceAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					value.setValue(choiceAdapter.getItem(position));
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
		}
	}

	private static class NumberSettingItem extends AdvancedSettingItem<NumberValue> {

		NumberSettingItem(int titleResId, int descriptionResId, NumberValue value) {
			super(titleResId, descriptionResId, value);
		}

		@Override
		String getDisplayValue() {
			// The stored number is shown as plain decimal text, such as 5000.
			return String.valueOf(value.getValue());
		}

		@Override
		boolean isModified() {
			// A number counts as modified whenever it differs from its default, which drives the
			// bold row and whether the edit field starts filled.
			return value.getValue() != value.getDefaultValue();
		}

		@Override
		void resetValue() {
			value.setValue(value.getDefaultValue());
		}

		@Override
		void configureDialog(final Context context, final AlertDialog dialog, View dialogView, final BaseAdapter adapter) {
			final EditText input = (EditText) dialogView.findViewById(R.id.setting_value);
			input.setVisibility(View.VISIBLE);
			// The number keyboard accepts only digits, but the input can still exceed the int
			// range.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			// An unmodified value leaves the field empty so the hint shows the default; with
			// default 5000 and value 5000 the field is empty, the hint reads 5000, and pressing OK
			// keeps 5000.
			if (isModified()) {
				input.setText(String.valueOf(value.getValue()));
				input.setSelection(input.getText().length());
			}
			input.setHint(String.valueOf(value.getDefaultValue()));

			// A null listener lets the cancel button just dismiss the dialog without touching the
			// value.
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String stringValue = input.getText().toString();
					// NumberFormatException is an IllegalArgumentException, so text such as
					// 99999999999 that does not fit an int lands in this catch, as does an
					// IllegalArgumentException thrown from setValue; the value then stays as it
					// was.
					try {
						// an empty field restores the default value
						value.setValue("".equals(stringValue) ? value.getDefaultValue() : Integer.parseInt(stringValue));
					} catch (IllegalArgumentException e) {
						ErrorLogger.log(e);
						Toast.makeText(context.getApplicationContext(), R.string.incorrect_value, Toast.LENGTH_LONG).show();
					}
					// Runs on success and on failure alike; after a failure the row simply redraws
					// the unchanged value.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Base for one row of the list: the title and description resource ids for the row and dialog,
	 * plus the setting value object that the subclasses read and change.
	 */
	private static abstract class AdvancedSettingItem<T> {

		final int titleResId;
		final int descriptionResId;
		/**
		 * Final, so a subclass changes the setting through the object's setter and never replaces
		 * it; that is how edits reach the app's settings.
		 */
		protected final T value;

		AdvancedSettingItem(int titleResId, int descriptionResId, T value) {
			this.value = value;
			this.titleResId = titleResId;
			this.descriptionResId = descriptionResId;
		}

		abstract String getDisplayValue();
		abstract boolean isModified();
		abstract void resetValue();
		/**
		 * Receives the list's adapter so the item can refresh the rows once the user changes the
		 * value.
		 */
		abstract void configureDialog(Context context, AlertDialog dialog, View dialogView, BaseAdapter adapter);

	}

}
