/*
 * Receives driver setup progress on any thread and acts on it on the wizard's UI thread. A null
 * result means the setup is still running, and progress is shown as a percentage under one key. A
 * result ends the run: that progress is hidden, and the wizard moves on.
 */
package com.torrofen.printhand.ui.wizard;

import app.printing.ResultCallback;

import init.InitResult;

/**
 * Follows the wizard's driver setup: its progress, then the finish step, or on failure the driver
 * choice (or the error, when the wizard has no driver choice to offer).
 */
public class DriverInstaller implements ResultCallback {
	private static final String PROGRESS = "wizard_driver";
	private final FragmentWizard.SetupState state;

	public DriverInstaller(FragmentWizard.SetupState state) {
		this.state = state;
	}

	@Override
	public void onProgress(Integer progress, InitResult result) {
		ActivityWizard wizard = state.wizard;
		wizard.runOnUiThread(() -> {
			// The wizard may be closing by the time the posted work runs; in that case nothing is
			// shown.
			if (wizard.isFinishing()) {
				return;
			}
			if (result == null) {
				// For example, a progress of 40 shows "40%" under the same key, so it replaces the
				// previous value.
				wizard.showProgress(PROGRESS, progress + "%");
				return;
			}
			wizard.hideProgress(PROGRESS);
			if (!result.hasError) {
				wizard.showStep("finish");
			} else if (state.noDriverSelection) {
				wizard.onInitResult(0, result);
			} else {
				wizard.showStep("choose_driver");
			}
		});
	}
}
