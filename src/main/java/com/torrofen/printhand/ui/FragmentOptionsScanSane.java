/*
 * Shows the current scanner's options and the scan save folder as rows. onCreateView adds a row
 * with the scanner name and host, then one row per scan option; tapping an option opens a
 * single-choice dialog whose pick is written to the printer with setScanParam. The scan path row
 * opens a folder picker with request code 6785, and onActivityResult keeps access to the chosen
 * URI, saves it through ActivityScan and refreshes the row. Any exception while the rows are built
 * is logged and the view is returned as far as it got.
 */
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

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import app.printer.ui.CheckableRowView;
import app.printer.ui.TitledValueRow;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.scan.IScannerOption;
import com.torrofen.printservice.scan.IScannerOptionValue;
import app.diagnostics.AppLog;
import util.OptionUtils;

import java.util.List;

public class FragmentOptionsScanSane extends Fragment {

	/**
	 * Kept so onActivityResult can refresh the shown folder; stays null if building the view
	 * failed before this row was made.
	 */
	private TitledValueRow scanPathView;

	/**
	 * Never returns null. On API 21 and up the saved value is a URI string whose tree's name is
	 * shown; if that fails or yields nothing, "" is shown. Older versions show the stored
	 * string as is.
	 */
	private String getScanPath() {
		String scan_path = ActivityScan.getScanPath(requireContext());
		if (scan_path != null) {
			if (Build.VERSION.SDK_INT >= 21) {
				DocumentFile file = null;
				try {
					file = DocumentFile.fromTreeUri(requireContext(), Uri.parse(scan_path));
				} catch (Exception e) {
					AppLog.e(e);
				}
				if (file != null) {
					scan_path = file.getName();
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
	 * item indexes saneOptionValues. The printer is written only when the pick differs from the
	 * current value by equals, and the dialog is dismissed even when an exception was logged.
	 */
	private void onOptionSelected(Printer printer, IScannerOption saneOption, List saneOptionValues, View view, DialogInterface dialog, int item) {
		try {
			IScannerOptionValue currentValue = printer.getScanParam(saneOption.getId());
			IScannerOptionValue newValue = (IScannerOptionValue) saneOptionValues.get(item);
			if (!currentValue.equals(newValue)) {
				printer.setScanParam(saneOption.getId(), newValue);
				// Only TitledValueRow rows have their shown value refreshed.
				if (view instanceof TitledValueRow) {
					((TitledValueRow) view).setValue(OptionUtils.getValueTitle(requireContext(), newValue));
				}
			}
		} catch (Exception e) {
			AppLog.e(e);
		}
		dialog.dismiss();
	}

	private void showOptionDialog(final IScannerOption saneOption, final Printer printer, final View view) {
		final List saneOptionValues = saneOption.getValuesList();

		// valueId is read when the dialog opens. Since -1 is passed as the checked item, the check
		// mark comes only from comparing each value's id with it in getView.
		String valueId = printer.getScanParam(saneOption.getId()).getId();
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
				OptionValue saneOptionValue = (IScannerOptionValue) saneOptionValues.get(position);
				if (convertView == null) {
					view = new CheckableRowView(requireContext());
				} else {
					view = convertView;
				}
				((CheckableRowView) view).setName(OptionUtils.getValueTitle(requireContext(), saneOptionValue));
				((CheckableRowView) view).setChecked(saneOptionValue.getId().equals(valueId));
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(getResources().getString(R.string.choose_value));
		// view here is the tapped option row passed in by the click listener, not the row built
		// inside the adapter.
		builder.setSingleChoiceItems(adapter, -1, (dialog, item) -> onOptionSelected(printer, saneOption, saneOptionValues, view, dialog, item));
		builder.show();
	}

	private void chooseScanFolder(View v) {
		// API 21 and up uses the system folder-tree picker, older versions FileDialogActivity;
		// both use request code 6785, so one branch of onActivityResult handles either result.
		if (Build.VERSION.SDK_INT >= 21) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intent, 6785);
		} else {
			Intent intent = new Intent(requireActivity(), FileDialogActivity.class);
			startActivityForResult(intent, 6785);
		}
	}

	public static FragmentOptionsScanSane newInstance() {
		FragmentOptionsScanSane f = new FragmentOptionsScanSane();

		Bundle args = new Bundle();
		// An empty arguments bundle is attached; nothing is read back from it in this class.
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_options, container, false);
		try {

			((TextView) view.findViewById(R.id.label_fo_device_options)).setText(R.string.scanner_options);
			ViewGroup optionsContainer = (ViewGroup) view.findViewById(R.id.printer_options);
			optionsContainer.removeAllViews();
			App app = (App) requireContext().getApplicationContext();
			Printer saneScanner = PrintHand.printersManager.getScanner();
			// With no scanner, only the scan path row is added to the view.
			if (saneScanner != null) {
				optionsContainer.addView(new TitledValueRow(requireContext(), saneScanner.getScannerName(), saneScanner.getScannerHost()));
				List<IScannerOption> saneScannerOptions = saneScanner.getScanOptions();
				if (saneScannerOptions != null) {
					for (final IScannerOption option : saneScannerOptions) {
						View optionView = new TitledValueRow(getActivity(), OptionUtils.getOptionTitle(requireContext(), option),
								OptionUtils.getValueTitle(requireContext(), option.getValue()));
						// Each listener captures its own option, and the scanner's values are read
						// again each time the dialog opens.
						optionView.setOnClickListener(v -> showOptionDialog(option, saneScanner, v));
						optionsContainer.addView(optionView);
					}
				}
			}
			ViewGroup documentOptionsCaption = (ViewGroup) view.findViewById(R.id.document_options_caption);
			documentOptionsCaption.setVisibility(View.GONE);
			
			optionsContainer = (ViewGroup) view.findViewById(R.id.driver_options);
			optionsContainer.removeAllViews();
			scanPathView = new TitledValueRow(requireContext(), getString(R.string.scan_path), getScanPath());
			scanPathView.setOnClickListener(v -> chooseScanFolder(v));
			optionsContainer.addView(scanPathView);
			
			ViewGroup preferencesCaption = (ViewGroup) view.findViewById(R.id.requirements_caption);
			preferencesCaption.setVisibility(View.GONE);

		} catch (Exception e) {
			AppLog.e(e);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, cancelled picks and missing data go to the superclass.
		if (requestCode == 6785 && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				// Read and write permission is persisted so the saved tree URI can still be used
				// after a restart; the URI string is what getScanPath later resolves to the tree's
				// name.
				requireContext().getContentResolver().takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				ActivityScan.saveScanPath(requireContext(), uri.toString());
				if (scanPathView != null) {
					scanPathView.setValue(getScanPath());
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
