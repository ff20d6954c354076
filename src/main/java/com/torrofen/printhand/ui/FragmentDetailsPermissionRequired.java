/*
 * Shows a rationale and one button for getting runtime permissions, in place of a details screen
 * or a pending activity launch. showPermissionRequired packs the request into fragment arguments,
 * which onCreate reads back. The button either requests the permissions with code 34556 or, when
 * PermissionUtils.canRequest says they cannot be requested, opens this app's settings page. Once
 * PermissionUtils.isGranted reports them granted, either from the request result or on resume,
 * proceed either starts the saved intent or rebuilds the details fragment.
 */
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

import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import util.PermissionUtils;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

public class FragmentDetailsPermissionRequired extends FragmentDetails {

    /**
     * Holds the result of PermissionUtils.canRequest; it picks the button label and action, and
     * starts true until refreshGrantState runs.
     */
    private boolean granted = true;
    private String[] permissions;
    private int rationaleResId;
    private Button actionButton;
    private TextView messageView;
    private Bundle oldBundle = null;
    private Intent oldIntent = null;
    private String sourceType;
    /**
     * Makes proceed act once, since onResume and the permission result can both reach it.
     */
    private boolean proceeded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(LayoutIds.fragment_details_permission_required, container, false);
        actionButton = (Button) content.findViewById(IdRes.permission_button);
        messageView = (TextView) content.findViewById(IdRes.rationale_text);
        return content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            permissions = getArguments().getStringArray("permissions");
            // -1 when the argument is absent.
            rationaleResId = getArguments().getInt("rationale", -1);
            oldBundle = getArguments().getParcelable("old_bundle");
            oldIntent = getArguments().getParcelable("old_intent");
            sourceType = getArguments().getString("source_type", "");
        }
    }

    private void refreshGrantState() {
        // The label is skipped while no view exists yet.
        granted = PermissionUtils.canRequest(this, permissions);
        if (actionButton != null) {
            actionButton.setText(granted ? StringIds.button_grant_permission : StringIds.button_open_settings);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for request codes this fragment did not issue.
        if (requestCode == 34556) {
            // Checks the permissions passed to this callback, which shadow the field.
            if (PermissionUtils.isGranted(requireActivity(), permissions)) {
                proceed();
            } else {
                refreshGrantState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers returning from the settings screen after the user granted access there.
        if (PermissionUtils.isGranted(requireActivity(), permissions)) {
            proceed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rationaleResId is used as a string resource id.
        messageView.setText(rationaleResId);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (granted) {
                    requestPermissions(permissions, 34556);
                } else {
                    // open settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI opens this app's own details page in settings.
                    Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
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
        if (proceeded) {
            return;
        }
        proceeded = true;
        // A saved intent is launched and the host activity finished, so it takes the place of this
        // screen.
        if (oldIntent != null) {
            startActivity(oldIntent);
            requireActivity().finish();
        } else if (isAdded()) {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            // The host activity type decides what replaces this fragment; any other host gets an
            // empty transaction committed.
            if (requireActivity() instanceof ActivityDetails) {
                ft.replace(IdRes.details_container, FragmentDetails.create(oldBundle, sourceType));
            } else if (requireActivity() instanceof ActivityPrinterDetails) {
                ft.replace(IdRes.details_container, FragmentPrinterDetails.newInstance(sourceType));
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Replaces the view with id layoutId with a new instance. Every value it needs travels in the
     * arguments, so they are kept when the fragment is recreated.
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
        fragment.setArguments(args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(layoutId, fragment);
        ft.commitAllowingStateLoss();
    }

}
