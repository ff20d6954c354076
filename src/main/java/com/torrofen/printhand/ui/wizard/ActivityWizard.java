/*
 * Hosts the setup wizard's steps as fragments in one container, and showStep puts each step on the
 * back stack under its name. createStep maps a name to a fragment class, and several names share
 * one class; that class reads its own name back from the "step" argument. Per-step string
 * arguments live in stepArguments and pass through the saved-instance Bundle, so steps that are
 * rebuilt after recreation still find them. Back with a single step left finishes the activity, so
 * the container is never left empty.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityWithProgress;

import java.util.HashMap;
import java.util.Map;

/**
 * The printer setup wizard: shows its steps by name, one after the other (back goes to the step
 * before), starting with the choice of connection, and keeps an argument for a step.
 */
public class ActivityWizard extends ActivityWithProgress {

	/**
	 * Maps a step name to its argument; a step reads its own entry through
	 * FragmentWizard.getStepArgument.
	 */
	private final Map<String, String> stepArguments = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map is filled before super.onCreate, where the fragment manager restores the steps,
		// so it is ready before any restored step runs.
		if (savedInstanceState != null) {
			Bundle arguments = savedInstanceState.getBundle("stepArguments");
			if (arguments != null) {
				for (String step : arguments.keySet()) {
					stepArguments.put(step, arguments.getString(step));
				}
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		setTitle(R.string.printer_setup_wizard);
		// The first step is shown only on a fresh start. After recreation the fragment manager
		// already holds the steps and their back stack, and showing "connection" again would stack
		// a second copy.
		if (savedInstanceState == null) {
			showStep("connection");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle arguments = new Bundle();
		for (Map.Entry<String, String> entry : stepArguments.entrySet()) {
			arguments.putString(entry.getKey(), entry.getValue());
		}
		outState.putBundle("stepArguments", arguments);
	}

	public void showStep(String name) {
		Fragment step = createStep(name);
		Bundle args = new Bundle();
		// The name travels in the fragment's arguments, which survive recreation;
		// FragmentWizard.getStepName reads it back.
		args.putString("step", name);
		step.setArguments(args);
		// Because replace is paired with addToBackStack, popping the back stack brings back the
		// step shown before.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.wizard_step, step)
				.addToBackStack(name)
				.commit();
	}

	/**
	 * An unknown name throws IllegalArgumentException, so a misspelled step fails at once instead
	 * of showing an empty frame.
	 */
	private static Fragment createStep(String name) {
		switch (name) {
			case "connection": return new FragmentWizardConnection();
			case "computer": return new FragmentWizardComputer();
			case "wifi":
			case "smb": return new FragmentWizardWifi();
			case "wifi_no_printer":
			case "smb_no_printer": return new FragmentWizardWifiNoPrinter();
			// These three share one fragment, which passes its step name on as the kind of printer
			// to list.
			case "bluetooth":
			case "wifidirect":
			case "usb": return new WizardPrinterFragment();
			case "remote": return new FragmentWizardBusiness();
			case "business_no_printer": return new FragmentWizardBusinessNoPrinter();
			case "google_cloud_acc": return new FragmentWizardGCloudAcc();
			case "google_cloud": return new FragmentWizardGCloud();
			case "google_cloud_no_printer": return new FragmentWizardGCloudNoPrinter();
			case "install_our": return new FragmentWizardInstallOur();
			case "choose_driver": return new FragmentWizardChooseDriver();
			case "driver": return new FragmentWizardDriver();
			case "finish": return new FragmentWizardFinish();
			default: throw new IllegalArgumentException("no wizard step " + name);
		}
	}

	/** Back from the first step leaves the wizard, as that step's back button does. */
	@Override
	public void onBackPressed() {
		// One entry means only the first step is on the stack, and popping it would leave the
		// container empty.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	public void showProgress() {
		showProgress(getString(R.string.please_wait));
	}

	/**
	 * A later value for the same step replaces the earlier one.
	 */
	public void setStepArgument(String step, String value) {
		stepArguments.put(step, value);
	}

	public String getStepArgument(String step) {
		return stepArguments.get(step);
	}
}
