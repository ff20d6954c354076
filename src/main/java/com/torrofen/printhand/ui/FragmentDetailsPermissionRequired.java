package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import helpers.PermissionHelper;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

/**
 * Explains why permissions are needed. Once they are granted, it continues to the stored intent or
 * replaces itself with the details fragment it stood in for.
 */
public class FragmentDetailsPermissionRequired extends FragmentDetails {

    /**
     * This holds whether the system request dialog can still be shown, not whether permissions are
     * granted. It starts true, so the button requests until refreshGrantState says otherwise. When
     * it is false, the button opens the app settings.
     */
    private boolean granted = true;
    private String[] permissions;
    private int rationaleResId;
    private Button actionButton;
    private TextView messageView;
    private Bundle oldBundle = null;
    private Intent oldIntent = null;
    private String sourceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(LayoutIds.fragment_details_permission_required, container, false);
        actionButton = (Button) content.findViewById(IdRes.permission_button);
        messageView = (TextView) content.findViewById(IdRes.rationale_text);
        return content;
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        if (s() != null) {
            permissions = s().getStringArray("permissions");
            rationaleResId = s().getInt("rationale", -1);
            oldBundle = s().getParcelable("old_bundle");
            oldIntent = s().getParcelable("old_intent");
            // Missing arguments fall back to -1 for the rationale and "" for the source type.
            sourceType = s().getString("source_type", "");
        }
    }

    private void refreshGrantState() {
        granted = PermissionHelper.canRequest(this, permissions);
        if (actionButton != null) {
            actionButton.setText(granted ? StringIds.button_grant_permission : StringIds.button_open_settings);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This code must match the one passed to requestPermissions below; results with other
        // codes are ignored. The check uses the callback's own permissions array, which hides the
        // field.
        if (requestCode == 34556) {
            if (PermissionHelper.isGranted(B1(), permissions)) {
                proceed();
            } else {
                refreshGrantState();
            }
        }
    }

    @Override
    public void R0() {
        super.R0();
        // This check runs apart from the request callback, so a grant made in the settings screen
        // also leads on.
        if (PermissionHelper.isGranted(B1(), permissions)) {
            proceed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView.setText(rationaleResId);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (granted) {
                    requestPermissions(permissions, 34556);
                } else {
                    // open settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", z1().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        refreshGrantState();
    }

    /**
     * Continues to the original intent or details fragment once the permissions are granted.
     */
    private void proceed() {
        // The stored intent wins over the stored bundle. The host is finished so that going back
        // does not return to this screen.
        if (oldIntent != null) {
            startActivity(oldIntent);
            z1().finish();
        } else if (e0()) {
            FragmentTransaction ft = I().l();
            // If the host is neither of these types, the transaction commits with nothing
            // replaced.
            if (z1() instanceof ActivityDetails) {
                ft.p(IdRes.details_container, FragmentDetails.newInstance(oldBundle, sourceType));
            } else if (z1() instanceof ActivityPrinterDetails) {
                ft.p(IdRes.details_container, FragmentPrinterDetails.newInstance(sourceType));
            }
            ft.i();
        }
    }

    /**
     * oldBundle and oldIntent may be null. With no intent, proceed rebuilds a details fragment
     * from oldBundle and sourceType.
     */
    static public void showPermissionRequired(FragmentManager fm, int layoutId, String[] permissions, int rationaleResId, String sourceType, Bundle oldBundle, Intent oldIntent) {
        Bundle args = new Bundle();
        args.putString("type", "permission_denied");
        args.putStringArray("permissions", permissions);
        args.putInt("rationale", rationaleResId);
        args.putParcelable("old_bundle", oldBundle);
        args.putParcelable("old_intent", oldIntent);
        args.putString("source_type", sourceType);
        Fragment fragment = new FragmentDetailsPermissionRequired();
        fragment.J1(args);
        FragmentTransaction ft = fm.l();
        ft.p(layoutId, fragment);
        ft.i();
    }

}
