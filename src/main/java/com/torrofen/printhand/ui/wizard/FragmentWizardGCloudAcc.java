/*
 * Lets the user choose the Google account for cloud printing, or add or authorize one, and then
 * moves to the google_cloud step. onCreateView inflates the layout and finds the panel and add
 * button. onActivityCreated reads the accounts permission, shows or hides the account panel, and
 * wires both buttons. onResume repeats that setup when the permission result has changed and
 * rebuilds the account rows. The add button opens the system add-account chooser with permission,
 * or else starts a GoogleAuth request whose result onActivityResult stores as a refresh token.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.ErrorReporter;

import com.torrofen.printhand.AccountsLister;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentSettingsDetailsTheme;
import com.torrofen.printhand.util.AccountUtil;
import com.torrofen.printhand.util.GoogleAuth;

import java.util.List;

public class FragmentWizardGCloudAcc extends FragmentWizard {
    
    /**
     * Assigned in onActivityCreated; accountClickListener and onActivityResult write through it,
     * so they rely on that call having run.
     */
    private SharedPreferences preferences;
    private ViewGroup accountsPanel;
    private View addAccountButton;
    /**
     * Permission result from the last onActivityCreated; onResume compares it with a fresh check
     * to decide whether setup must run again.
     */
    private boolean canAddAccount;
    
	/**
	 * Clears the panel and adds one row per account name, so an empty list leaves the panel empty.
	 * Each row reads its theme background and shares accountClickListener, which reads the name
	 * back from the row's item_text.
	 */
	private void populateAccounts() {
		List<String> accountsList = AccountsLister.getAccountNames(requireContext());
		accountsPanel.removeAllViews();
		LayoutInflater inflater = wizardActivity.getLayoutInflater();
		for (String account : accountsList) {
			LinearLayout v = (LinearLayout) inflater.inflate(R.layout.row_account, accountsPanel, false);
			v.setBackgroundResource(FragmentSettingsDetailsTheme.isDarkTheme(requireContext()) ?
					R.drawable.dashboard_button_bg_dark :
						R.drawable.dashboard_button_bg);
            ((TextView) v.findViewById(R.id.item_text)).setText(account);
            v.setOnClickListener(accountClickListener);
            accountsPanel.addView(v);
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// If the accounts permission changed since onActivityCreated last ran, it runs again to recompute
    	// canAddAccount, the panel visibility and the button handler. The rows are rebuilt every
    	// time.
    	if (canAddAccount != AccountUtil.hasAccountsPermission(wizardActivity, false)) {
    		this.onActivityCreated(null);
    	}
    	populateAccounts();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        wizardActivity = (ActivityWizard) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(wizardActivity);
        // The check here passes true while onResume passes false; only the boolean result is kept.
        canAddAccount = AccountUtil.hasAccountsPermission(wizardActivity, true);
        
        // Without permission the panel is hidden, leaving just the add button, which then takes
        // the authorization path.
        accountsPanel.setVisibility(canAddAccount ? View.VISIBLE : View.GONE);
        addAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		if (canAddAccount) {
						wizardActivity.startActivity(Intent.createChooser(
										new Intent(Settings.ACTION_ADD_ACCOUNT),
										getResources().getString(R.string.cant_add_account)));
            		} else {
            			GoogleAuth.requestAuthorization(FragmentWizardGCloudAcc.this,
            					"https://www.googleapis.com/auth/cloudprint");
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            		ErrorReporter.logException("", "", e);
            	}
            }
        });
        
        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Progress is shown only when GoogleAuth accepts this result, and hidden once it answers.
        // A null token leaves the preferences and the current step unchanged.
        if (GoogleAuth.handleActivityResult(requestCode, data, wizardActivity, new GoogleAuth.AuthCallback() {
			
			@Override
			public void onResult(Pair<String, String> refreshToken) {
				wizardActivity.hideProgress();
				if (refreshToken != null) {
					// Only the pair's second element is stored, under cloudprint_refresh_token.
					String token = refreshToken.second;
                    SharedPreferences.Editor editor =
                        preferences.edit();
                    editor.putString("cloudprint_refresh_token", token);
                    editor.apply();
                    wizardActivity.showStep("google_cloud");
				}
			}
		})) {
			wizardActivity.showProgress();
		}
    }

    /**
     * Expects the clicked view to be a row from populateAccounts; it stores the row's text under
     * GoogleCloudAccount before moving to the google_cloud step.
     */
    View.OnClickListener accountClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String account = ((TextView) (((ViewGroup) v).findViewById(R.id.item_text))).getText().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("GoogleCloudAccount",account);
			editor.apply();
			wizardActivity.showStep("google_cloud");
		}
	};


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        inflateView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);
        stepCodeText.setText("#2.5.1");
        
        accountsPanel = (ViewGroup) rootView.findViewById(R.id.accounts_panel);
        addAccountButton = rootView.findViewById(R.id.add_account_button);
        
        return rootView;
    }
    
}
