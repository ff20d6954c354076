/*
 * Base class of the wizard's step fragments. Subclasses call one of the inflate methods from
 * onCreateView, which wraps the step's layout in the shared frame and fills in the view fields;
 * those fields are null until then. Each step reads its name and argument back from the hosting
 * ActivityWizard. SetupState ties a driver setup to that activity.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

/**
 * A step of the printer setup wizard: its own layout inside the wizard's frame (the step's number,
 * back and next buttons), its name and the argument the wizard keeps for it.
 */
public abstract class FragmentWizard extends Fragment {

	protected View rootView;
	protected TextView stepNumberText;
	/** The step's number, under the name some steps use. */
	protected TextView stepCodeText;
	/** Leaves the wizard; shown by the steps that offer it. */
	protected View finishButton;
	protected View nextButton;
	protected View backButton;
	protected ActivityWizard wizardActivity;
	/** The same wizard, under the name some steps use. */
	protected ActivityWizard activity;
	protected SetupState setupState;

	/** How the wizard is setting up its printer's driver. */
	public static class SetupState {
		/**
		 * The activity that a driver setup reports to; DriverInstaller runs its UI work on it.
		 */
		final ActivityWizard wizard;
		/** After a failed driver setup the wizard shows the error instead of the driver choice. */
		public boolean noDriverSelection;

		SetupState(ActivityWizard wizard) {
			this.wizard = wizard;
		}
	}

	/** Inflates the wizard's frame with this step's layout in it. */
	protected void inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		// The host must be an ActivityWizard; any other activity fails this cast with a
		// ClassCastException.
		wizardActivity = (ActivityWizard) requireActivity();
		activity = wizardActivity;
		// Each inflation creates a new SetupState, so noDriverSelection starts out false every
		// time the view is made.
		setupState = new SetupState(wizardActivity);
		rootView = inflater.inflate(R.layout.fragment_wizard, container, false);
		// The step layout is attached into the frame's content area. The frame itself is not
		// attached to container, because onCreateView must return it unattached.
		inflater.inflate(layoutId, (ViewGroup) rootView.findViewById(R.id.wizard_content), true);
		stepNumberText = rootView.findViewById(R.id.wizard_step_number);
		nextButton = rootView.findViewById(R.id.wizard_next);
		backButton = rootView.findViewById(R.id.wizard_back);
	}

	/**
	 * Gives the same result as inflateLayout: no finish button is shown, and stepCodeText is not
	 * set.
	 */
	protected void inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		inflateLayout(inflater, container, savedInstanceState, layoutId);
	}

	/** The wizard's frame with this step's layout, and its finish button shown. */
	protected void inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		inflateLayout(inflater, container, savedInstanceState, layoutId);
		stepCodeText = stepNumberText;
		finishButton = rootView.findViewById(R.id.wizard_finish);
		// The finish button is made visible only here; inflateLayout leaves it as the layout
		// defines it.
		finishButton.setVisibility(View.VISIBLE);
	}

	/** Ends the wizard where it is. */
	protected void finishWizard() {
		wizardActivity.finish();
	}

	/** The name the wizard showed this step under. */
	public String getStepName() {
		// requireArguments throws when the fragment was not shown through showStep, which is where
		// this argument is set.
		return requireArguments().getString("step");
	}

	protected String getStepArgument() {
		return ((ActivityWizard) requireActivity()).getStepArgument(getStepName());
	}

	/** Whether the printer's driver may be chosen: unless the wizard showed the step with NO_DRIVER_SELECTION. */
	protected boolean isDriverSelectable() {
		// A step that has no argument gets null here and therefore stays selectable.
		return !"NO_DRIVER_SELECTION".equals(getStepArgument());
	}

	/** Back to the step before. */
	protected void goBack() {
		// Pops the manager that holds the steps, which undoes the last showStep.
		getParentFragmentManager().popBackStack();
	}
}
