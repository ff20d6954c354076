/*
 * Shows one detail screen chosen by the intent's type extra. It closes at once when there is no
 * type, or when RestrictionChecker reports a restriction and the type is not the permission
 * screen. The type picks the action bar title through MenuConstants.titles and the fragment for
 * the details container: permission_denied sends the intent's permission data to
 * FragmentDetailsPermissionRequired, and any other type builds a FragmentDetails.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import res.IdRes;
import res.LayoutIds;

import app.diagnostics.AppLog;

import util.MenuConstants;
import util.RestrictionChecker;

public class ActivityDetails extends DetailsHost {
    private String detailType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailType = getIntent().getStringExtra("type");
        Intent intent = getIntent();
        // Only the permission screen stays open when the helper says details should not be shown here
        if (detailType == null || (RestrictionChecker.isRestricted(this) && !"permission_denied".equals(detailType))) {
            finish();
            // Returning keeps onCreate from setting the layout and title on an activity that is
            // already finishing.
            return;
        }

        setContentView(LayoutIds.activityDetails);

        String type = detailType == null ? getIntent().getStringExtra("type") : detailType;
        String title = getResources().getString(MenuConstants.titles.get(String.valueOf(type)));

        getSupportActionBar().setTitle(title);

        Fragment fragment;
        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them itself.
        if (savedInstanceState == null) {
            if ("permission_denied".equals(detailType)) {
                String[] permissions = intent.getStringArrayExtra("permissions");
                int rationale = intent.getIntExtra("rationale", 0);
                String sourceType = intent.getStringExtra("source_type");
                Intent oldIntent = intent.getParcelableExtra("old_intent");
                FragmentDetailsPermissionRequired.showPermissionRequired(getSupportFragmentManager(), IdRes.detailsContainer, permissions, rationale, sourceType, null, oldIntent);
            } else {
                fragment = FragmentDetails.newInstance(detailType, false);

                Bundle extras = getIntent().getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString("type", detailType);
                // The intent extras replace the arguments made by newInstance, so the service
                // value is copied across first or it would be lost.
                extras.putString("service", fragment.getArguments().getString("service"));

                fragment.setArguments(extras);

                // A failed commit is only logged, and the container stays empty.
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(IdRes.detailsContainer, fragment)
                            .commit();
                } catch (Exception e) {
                    AppLog.e(e);
                }
            }
        }
    }
}
