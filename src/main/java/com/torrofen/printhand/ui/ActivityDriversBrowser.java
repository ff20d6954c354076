/*
 * Screen that hosts the printer-driver browser fragment and gives that fragment the first chance
 * to handle back presses.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;

public class ActivityDriversBrowser extends DetailsHost {

    private FragmentDriversBrowser driversFragment = null;

    @Override
    public void onBackPressed() {
        // The activity handles back itself only when the fragment is absent or returns false.
        if (driversFragment == null || !driversFragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivers_browser);

        isHomeScreen = false;

        getSupportActionBar().setTitle(getResources().getString(R.string.printer_drivers));
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // made only when none is found. The intent's is_service flag, false if absent, goes to
        // newInstance.
        driversFragment = (FragmentDriversBrowser) getSupportFragmentManager().findFragmentById(R.id.activity_drivers_browser);
        if (driversFragment == null) {
            driversFragment = FragmentDriversBrowser.newInstance(false, getIntent().getBooleanExtra("is_service", false), false);
            FragmentTransaction fragmentsTransaction = getSupportFragmentManager().beginTransaction();
            fragmentsTransaction.add(R.id.activity_drivers_browser, driversFragment);
            fragmentsTransaction.commit();
        }
    }

}
