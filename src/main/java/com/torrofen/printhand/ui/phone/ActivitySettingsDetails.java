/*
 * Shows a settings detail fragment for a string type passed in by start, and titles the bar from
 * FragmentSettingsDashboard.titleResIds. A missing type or a LaunchGuard finish closes the
 * activity before any layout is set.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentSettingsDashboard;
import com.torrofen.printhand.ui.FragmentSettingsDetails;

import logging.ErrorLogger;
import util.LaunchGuard;

public class ActivitySettingsDetails extends BaseActivity {

    public static void start(Activity context, String type, boolean isSystemPrintService) {
        Intent intent = new Intent(context, ActivitySettingsDetails.class)
                .putExtra("type", type)
                .putExtra("is_system_print_service", isSystemPrintService);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        if (type == null || LaunchGuard.shouldFinish(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_details);

        // The type must be a key of titleResIds, since its mapped resource id names the screen.
        getSupportActionBar().setTitle(getString(FragmentSettingsDashboard.titleResIds.get(type)));

        if (savedInstanceState == null) {
            // Here a missing is_system_print_service extra defaults to true.
            Fragment details = FragmentSettingsDetails.createDetailsFragment(type, getIntent().getBooleanExtra("is_system_print_service", true));
            // A failed commit is logged rather than thrown, which leaves the activity open with an
            // empty details area.
            try {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.details_content, details)
                        .commit();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

}
