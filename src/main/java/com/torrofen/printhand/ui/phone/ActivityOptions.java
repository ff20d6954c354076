/*
 * Hosts the options fragment and keeps it in step with printer changes. onCreate chooses the
 * options type, switching to "system_print_service" when the system print framework passed a job,
 * then swaps the fragment in and sets the title and action-bar buttons. Each onResume looks up the
 * printer named by the intent or the print job, hands it to the action bar once, refreshes the
 * fragment and registers for option refresh events; onPause unregisters, so events arrive only
 * while the screen is in the foreground.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentOptions;

import app.diagnostics.AppLog;
import app.print.layout.DriverCatalog;
import app.printing.OptionsRefreshListener;
import app.core.Printer;

public class ActivityOptions extends BaseActivity implements OptionsRefreshListener {

	private FragmentOptions optionsFragment;

	/**
	 * Set after the intent's printer is first pushed to the action bar, so later resumes never
	 * override a printer the user picked since.
	 */
	private boolean printerSelected = false;

	/**
	 * Returns RESULT_OK with EXTRA_SELECT_PRINTER set, which lets the system print dialog offer a
	 * different printer.
	 */
	private void onSelectPrinterClicked(View view) {
		setResult(Activity.RESULT_OK,
				new Intent().putExtra(PrintService.EXTRA_SELECT_PRINTER, true));
		finish();
	}

	public static Bundle createArguments(DriverCatalog el) {
		return FragmentOptions.toBundle(el);
	}

	@Override
	public void onOptionsRefresh() {
		applyOptions();
	}

	@Override
	public void applyOptions() {
		if (optionsFragment != null) {
			optionsFragment.refreshView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);

		String type = getIntent().getStringExtra("type");

		if (getIntent().hasExtra(PrintService.EXTRA_PRINT_JOB_INFO)) {
			type = "system_print_service";
		}

		optionsFragment = FragmentOptions.newInstance(type, getIntent().getBundleExtra("options"));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.options_holder, optionsFragment);
		// fade transition
		transaction.setTransition(4099);
		transaction.commit();

		// No type means the screen edits printer settings; any type, including the system print
		// case, edits print settings.
		getActionBarController().setTitle(type == null ? getResources().getString(R.string.printer_options)
						: getResources().getString(R.string.print_options));

		// EXTRA_CAN_SELECT_PRINTER exists only from API 26, hence the version check.
		if (Build.VERSION.SDK_INT >= 26 && getIntent().hasExtra(PrintService.EXTRA_CAN_SELECT_PRINTER)) {
			getActionBarController().addButton(0, R.string.select, this::onSelectPrinterClicked);
		}

		if (getIntent().hasExtra("is_print_service")) {
			getActionBarController().setPrintServiceMode(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((App) getApplicationContext()).getEventDispatcher().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			Printer p1 = ((App) getApplicationContext()).getDocumentEngine().getCurrentPrinter();
			Printer p = null;
			String printerName = getIntent().getStringExtra("printer");

			// An explicit "printer" extra wins; only without it is the local id of the print job's
			// printer used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				PrintJobInfo printJobInfo = getIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
				if (printerName == null && printJobInfo != null && printJobInfo.getPrinterId() != null) {
					printerName = printJobInfo.getPrinterId().getLocalId();
				}
			}

			if (printerName != null) {
				// The loop does not stop at a match, so with duplicate names the last one listed
				// is chosen.
				for (Printer p2 : ((App) getApplicationContext()).getDocumentEngine().getPrinters()) {
					if (p2.getName().equals(printerName)) {
						p = p2;
					}
				}
			}
			// Nothing changes when the named printer is already the engine's current one.
			if (p != null && p != p1 && !printerSelected) {
				printerSelected = true;
				getActionBarController().setPrinter(p);
			}
		} catch (Exception e) {
			AppLog.e(e);
		}
		// Runs even when the lookup above threw, so the fragment still refreshes.
		applyOptions();
		((App) getApplicationContext()).getEventDispatcher().addListener(this);
	}
}
