/*
 * Offers recovery options after a wrong test print. When a driver is selectable, Next acts on two
 * radio choices: changing the driver pops the back stack through "test_print". Sharing through
 * Google Cloud pops through "connection" and then shows the account step. With nothing checked, a
 * toast keeps the user here. Otherwise the radio group is hidden, the description text is
 * replaced, and Next pops through "google_cloud_acc". Finish ends the wizard in both layouts.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.R;

public class FragmentWizardWrongPrint extends FragmentWizard {
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        inflateView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);
        stepCodeText.setText("#4.3.3");
        
        // The radio buttons are only looked up in this branch, because the other branch hides
        // their group.
        if (isDriverSelectable()) {
            final RadioButton changeDriverButton = (RadioButton) rootView.findViewById(R.id.change_driver);
            final RadioButton shareWithGoogleCloudButton = (RadioButton) rootView.findViewById(R.id.share_with_google_cloud);
            
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (changeDriverButton.isChecked()) {
                        // This branch only calls popBackStack and never calls showStep, unlike the Google
                        // Cloud branch below.
                        getParentFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (shareWithGoogleCloudButton.isChecked()) {
                        // "connection" is passed to popBackStack with the inclusive flag first, and only
                        // then is the account step shown.
                        getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ActivityWizard wizard = wizardActivity;
                        wizard.showStep("google_cloud_acc");
                    } else {
                        // Neither option checked: the toast is shown and the back stack is left
                        // untouched.
                        Toast.makeText(wizardActivity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            
        } else {
            
            ((TextView) rootView.findViewById(R.id.wizard_text)).setText(
                    getResources().getString(R.string.test_print_wrong_and_remote_printing_description_text));
            
            // Hiding the whole group means Next has no choice to read and always takes the single
            // path below.
            rootView.findViewById(R.id.wizard_radiogroup).setVisibility(View.GONE);
            
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops back through the "google_cloud_acc" entry with the inclusive flag and
                    // shows no new step itself.
                    getParentFragmentManager().popBackStack("google_cloud_acc", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
            
        }
        
        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });
        
        return rootView;
    }
    
}
