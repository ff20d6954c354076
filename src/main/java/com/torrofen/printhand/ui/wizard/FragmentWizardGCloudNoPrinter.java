package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.R;

public class FragmentWizardGCloudNoPrinter extends FragmentWizard {
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        inflateView(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
        stepCodeText.setText("#3.5");
        
        final RadioButton checkGcloudButton = (RadioButton) rootView.findViewById(R.id.check_gcloud);
        final RadioButton anotherPrintingButton = (RadioButton) rootView.findViewById(R.id.another_printing);
                
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first option finishes the wizard. The second passes "connection" with the
                // inclusive pop flag to popBackStack and then shows the connection step. With nothing
                // checked, a toast is shown and the wizard stays on this step.
                if (checkGcloudButton.isChecked()) {
                    finishWizard();
                } else if (anotherPrintingButton.isChecked()) {
                    getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ActivityWizard wizard = wizardActivity;
                    wizard.showStep("connection");
                } else {
                    Toast.makeText(wizardActivity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }
    
}
