/*
 * Shows the Google Cloud step of the wizard and switches its layout with the network state. When
 * online, it shows a printer list with a cloud printer-details child fragment; when offline, it
 * shows a status message and a settings button. onCreateView builds the views and a connectivity
 * receiver. onResume reads the network, applies it and registers the receiver, and onPause
 * unregisters it. The receiver compares each broadcast with the cached online flag: going online
 * is deferred through connectionHandler, going offline is applied at once, and no change only
 * updates the flag.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.util.DisplayUtils;

public class FragmentWizardGCloud extends FragmentWizard {

    protected TextView onlineStatusText;
    protected TextView wizardText;
    protected View dontSeePrinterButton;
    protected View listPanel;
    protected View settingsButton;
    protected BroadcastReceiver connectivityReceiver = null;
    /**
     * Last network state applied by updateState or recorded by the receiver; the receiver compares
     * each new reading against it to spot a transition.
     */
    boolean online;

    /**
     * Only message 0 is acted on, and it rechecks the network 200 ms later, so the state shown
     * comes from that later reading rather than from the broadcast itself.
     */
    protected Handler connectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    postDelayed( new Runnable() {

                        @Override
                        public void run() {
                            // The delayed runnable can fire after the activity begins finishing or
                            // the fragment is detached; updateState touches views and the child
                            // fragment manager, so it is skipped then.
                            if (wizardActivity == null || wizardActivity.isFinishing()) {
                                return;
                            }
                            if (isAdded()) {
                                boolean isOnline = isNetworkAvailable();
                                updateState(isOnline);
                            }
                        }

                    }, 200);
                    break;
                default:
                    break;
            }
        }     
    };


    private void showConnectivityOff(boolean online) {
        onlineStatusText.setText(getResources().getString(R.string.connectivity_service_off));
    }

    /**
     * Applies one network state to the whole step. For online=true: wizard text shows the
     * found-printers description, status text and settings button are hidden, and the don't-see
     * button and list panel are shown. Offline gives exactly the opposite visibilities.
     */
    private void updateState(boolean online) {

        this.online = online;

        stepCodeText.setText("#2.5.2");
        wizardText.setText(getResources().getString(online ? R.string.google_cloud_description_text_and_found_printers_ : R.string.no_internet_text));

        showConnectivityOff(online);
        onlineStatusText.setVisibility(!online ? View.VISIBLE : View.GONE);

        settingsButton.setVisibility(!online ? View.VISIBLE : View.GONE);
        dontSeePrinterButton.setVisibility(online ? View.VISIBLE : View.GONE);

        listPanel.setVisibility(!online ? View.GONE : View.VISIBLE);

        // Every online update builds a new cloud details fragment, so the list is rebuilt on each
        // resume or reconnect while online.
        if (online) {
        	final FragmentPrinterDetails cloudDetails = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
        		FragmentPrinterDetails fragmentPrinterDetails = FragmentPrinterDetails.newInstance("cloud",true);
    			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // replace swaps out whatever sits in R.id.details, so repeated online updates
                // leave one details fragment rather than stacking them.
                transaction.replace(R.id.details, fragmentPrinterDetails);
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			transaction.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. Keep these two calls paired.
        wizardActivity.unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is read directly here because broadcasts sent while paused were not received.
        boolean isOnline = isNetworkAvailable();
        updateState(isOnline);
        // Registration comes after updateState, so a first broadcast reporting the same state
        // falls into the receiver's no-change branch.
        wizardActivity.registerReceiver(connectivityReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));       
    }
    
    public boolean isNetworkAvailable() {
        return(DisplayUtils.isNetworkConnected(wizardActivity));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflateView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);
        
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean nowonline = isNetworkAvailable();
                // Example: cached false and now true posts the delayed recheck; cached true and
                // now false updates the views immediately.
                if ( nowonline && !online) {
                    // all goes online
                    connectionHandler.sendEmptyMessage(0);
                } else if (!nowonline && online) {
                    // all dies
                    updateState(nowonline);
                } else {
                    // No transition: only the flag is refreshed and the views are left as they
                    // are.
                    online = nowonline;
                }
            }
        };

        settingsButton = rootView.findViewById(R.id.settings_button);
        dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
        onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
        wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
        listPanel = rootView.findViewById(R.id.list_panel);
        
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Opens system wireless settings; on return, onResume re-reads the network and
                 // refreshes the step.
                 wizardActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
            }
        });

        dontSeePrinterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityWizard wizard = wizardActivity;
                wizard.showStep("google_cloud_no_printer");
            }
        });
        
        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWizard();
            }
        });

        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView builds a fresh receiver, and onResume registers whatever this field then holds.
        connectivityReceiver = null;
    }

}
