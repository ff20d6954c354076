/*
 * Shows one category of advanced settings in a FragmentSettingsDetailsAdvancedDetails. Callers
 * open it through start, which packs the category and the system-print-service flag as extras.
 * onCreate reads those extras back, adds the fragment on first creation and titles the screen from
 * the category.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentSettingsDetailsAdvancedDashboard;
import com.torrofen.printhand.ui.FragmentSettingsDetailsAdvancedDetails;

import util.LaunchGuard;

public class ActivitySettingsAdvancedDetails extends BaseActivity {

    public boolean isSystemPrintService;

    public static void start(Activity context, int category, boolean isSystemPrintService) {
        Intent intent = new Intent(context, ActivitySettingsAdvancedDetails.class)
            .putExtra("category", category)
            .putExtra("is_system_print_service", isSystemPrintService);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so anything the base class runs during that call already
        // sees the intent's value instead of the field default false.
        isSystemPrintService = getIntent().getBooleanExtra("is_system_print_service", false);
        super.onCreate(savedInstanceState);

        if (LaunchGuard.shouldFinish(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_settings_advanced_details);

        int category = getIntent().getIntExtra("category", 0);

        if (savedInstanceState == null) {
            Fragment details = FragmentSettingsDetailsAdvancedDetails.newInstance(category, isSystemPrintService);
            details.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.details_content, details)
                    .commit();
        }

        // Rendering and protocol get their own titles. Every other value falls back to general,
        // including a missing extra read as 0 unless 0 matches one of those two.
        int titleId;
        if (category == FragmentSettingsDetailsAdvancedDashboard.categoryRendering) {
            titleId = R.string.rendering;
        } else if (category == FragmentSettingsDetailsAdvancedDashboard.categoryProtocol) {
            titleId = R.string.protocol;
        } else {
            titleId = R.string.general;
        }

        getSupportActionBar().setTitle(getString(titleId));
    }

}
