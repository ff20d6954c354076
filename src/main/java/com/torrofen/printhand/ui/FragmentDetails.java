package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

public class FragmentDetails extends Fragment {

    /**
     * gmail and emails get their own subclasses. Every other type, including splash, uses
     * FragmentDetailsBase.
     */
    public static FragmentDetails create(Bundle args, String type) {
	    FragmentDetails fragment;
	    switch (type) {
		    case "gmail":
			    fragment = new FragmentDetailsGmail();
			    break;
		    case "emails":
			    fragment = new FragmentDetailsEmails();
			    break;
		    default:
			    fragment = new FragmentDetailsBase();
	    }

	    fragment.J1(args);
		return fragment;
	}

	public static FragmentDetails newInstance(String type, boolean isTablet) {
	    Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("is_tablet", isTablet);
	    return create(args, type);
	}

	public void onClose() {		
	}
	
	public String getType() {
		// Returns an empty string when the fragment has no arguments.
		return s() != null ? s().getString("type") : "";
	}

	public boolean isTablet() {
		// Requires arguments, as set by create or newInstance.
		return s().getBoolean("is_tablet");
	}

	void askForPermissions(String[] permissions, int requestCode) {
		// Inside ActivityDetails or ActivityPrinterDetails the fragment sits in details_content.
		// Elsewhere it sits in the dashboard's details_pane.
		int container = z1() instanceof ActivityDetails || z1() instanceof ActivityPrinterDetails ? R.id.details_content : R.id.details_pane;
		FragmentDetailsPermissionRequired.showPermissionRequired(I(), container, permissions, requestCode, getType(), s(), null);
	}
	
}
