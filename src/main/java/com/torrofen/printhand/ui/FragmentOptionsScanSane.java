package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.CheckableItemView2;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import log.ErrorLogger;
import option.OptionValue;
import printer.Printer;
import util.OptionUtils;

import java.util.List;

public class FragmentOptionsScanSane extends Fragment {

	private OptionView scanPathView;

	/**
	 * Never returns null. On API 21 and up the saved value is a URI string passed to e0.c_2.c and
	 * shown via d(); if that fails or yields nothing, "" is shown. Older versions show the stored
	 * string as is.
	 */
	private String getScanPath() {
		String scan_path = ActivityScan.getScanPath(D1());
		if (scan_path != null) {
			if (Build.VERSION.SDK_INT >= 21) {
				e0.c_2 file = null;
				try {
					file = e0.c_2.c(D1(), Uri.parse(scan_path));
				} catch (Exception e) {
					ErrorLogger.e(e);
				}
				if (file != null) {
					scan_path = file.d();
				} else {
					scan_path = "";
				}
			}
		} else {
			scan_path = "";
		}
		return scan_path != null ? scan_path : "";
	}
	
	/**
	 * Writes only when the value changes. Any exception is logged and the dialog is still
	 * dismissed.
	 */
	private void onOptionSelected(Printer printer, SaneOption saneOption, List saneOptionValues, View view, DialogInterface dialog, int item) {
		try {
			ParameterValue currentValue = printer.getOptionValue(saneOption.getId());
			ParameterValue newValue = (ParameterValue) saneOptionValues.get(item);
			if (!currentValue.equals(newValue)) {
				printer.setOptionValue(v(), saneOption.getId(), newValue);
				// Only OptionView rows have their shown value refreshed.
				if (view instanceof OptionView) {
					((OptionView) view).setValue(OptionUtils.getValueTitle(D1(), newValue));
				}
			}
		} catch (Exception e) {
			ErrorLogger.e(e);
		}
		dialog.dismiss();
	}

	private void showOptionDialog(final SaneOption saneOption, final Printer printer, final View view) {
		final List saneOptionValues = saneOption.getValuesList();

		// Read once when the dialog opens; rows compare against it to show the check mark.
		String valueId = printer.getOptionValue(saneOption.getId()).getId();
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return saneOptionValues.size();
			}
			@Override
			public Object getItem(int position) {
				return saneOptionValues.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position,View convertView, ViewGroup parent) {
				View view;
				OptionValue saneOptionValue = (ParameterValue) saneOptionValues.get(position);
				if (convertView == null) {
					view = new CheckableItemView2(D1(), saneOptionValue, saneOptionValue.getId().equals(valueId));
				} else {
					view = convertView;
					((CheckableItemView2) view).setName(OptionUtils.getValueTitle(D1(), saneOptionValue));
					((CheckableItemView2) view).setChecked(saneOptionValue.getId().equals(valueId));
				}
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(D1()).setTitle(Q().getString(R.string.choose_value));
		// No builder preselection (-1); the adapter's rows mark the current value themselves.
		builder.setSingleChoiceItems(adapter, -1, (dialog, item) -> onOptionSelected(printer, saneOption, saneOptionValues, view, dialog, item));
		builder.show();
	}

	/**
	 * Both pickers use request code 6785, which onActivityResult matches. API 21 and up uses the
	 * system folder-tree picker, older versions the in-app file dialog.
	 */
	private void chooseScanFolder(View v) {
		if (Build.VERSION.SDK_INT >= 21) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intent, 6785);
		} else {
			Intent intent = new Intent(B1(), FileDialogActivity.class);
			startActivityForResult(intent, 6785);
		}
	}

	public static FragmentOptionsScanSane newInstance() {
		FragmentOptionsScanSane f = new FragmentOptionsScanSane();

		Bundle args = new Bundle();
		f.L1(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_options, container, false);
		// Any failure while building is logged and the partly filled view is still returned.
		try {

			((TextView) view.findViewById(R.id.label_fo_device_options)).setText(R.string.scanner_options);
			ViewGroup optionsContainer = (ViewGroup) view.findViewById(R.id.printer_options);
			optionsContainer.removeAllViews();
			App app = (App) D1().getApplicationContext();
			Printer saneScanner = app.getPrintManager().getScanner();
			// Without a scanner only the scan path section is shown.
			if (saneScanner != null) {
				optionsContainer.addView(new OptionView(D1(), saneScanner.getName(), saneScanner.getDescription()));
				List<SaneOption> saneScannerOptions = saneScanner.getOptions();
				if (saneScannerOptions != null) {
					for (final SaneOption option : saneScannerOptions) {
						View optionView = new OptionView(o(), OptionUtils.getOptionTitle(D1(), option),
								OptionUtils.getValueTitle(D1(), option.getValue()));
						// Each row's listener captures its own option and the scanner.
						optionView.setOnClickListener(v -> showOptionDialog(option, saneScanner, v));
						optionsContainer.addView(optionView);
					}
				}
			}
			ViewGroup documentOptionsCaption = (ViewGroup) view.findViewById(R.id.document_options_caption);
			documentOptionsCaption.setVisibility(View.GONE);
			
			optionsContainer = (ViewGroup) view.findViewById(R.id.driver_options);
			optionsContainer.removeAllViews();
			scanPathView = new OptionView(D1(), X(R.string.scan_path), getScanPath());
			scanPathView.setOnClickListener(v -> chooseScanFolder(v));
			optionsContainer.addView(scanPathView);
			
			ViewGroup preferencesCaption = (ViewGroup) view.findViewById(R.id.requirements_caption);
			preferencesCaption.setVisibility(View.GONE);

		} catch (Exception e) {
			ErrorLogger.e(e);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, cancellations and empty results go to the superclass.
		if (requestCode == 6785 && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				ActivityScan.saveScanPath(D1(), uri.toString());
				// scanPathView stays null if view building failed before it was created.
				if (scanPathView != null) {
					scanPathView.setValue(getScanPath());
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
