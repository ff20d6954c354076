package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

public class FragmentDetails extends Fragment {

    /**
     * gmail, emails and fb_albums (the Facebook albums) get their own subclasses. Every other type,
     * including splash, uses FragmentDetailsBase.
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
		    case "fb_albums":
			    fragment = new FragmentDetailsFBAlbums();
			    break;
		    default:
			    fragment = new FragmentDetailsBase();
	    }

	    fragment.setArguments(args);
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
		return getArguments() != null ? getArguments().getString("type") : "";
	}

	public boolean isTablet() {
		// Requires arguments, as set by create or newInstance.
		return getArguments().getBoolean("is_tablet");
	}

	void askForPermissions(String[] permissions, int requestCode) {
		// Inside ActivityDetails or ActivityPrinterDetails the fragment sits in details_content.
		// Elsewhere it sits in the dashboard's details_pane.
		int container = requireActivity() instanceof ActivityDetails || requireActivity() instanceof ActivityPrinterDetails ? R.id.details_content : R.id.details_pane;
		FragmentDetailsPermissionRequired.showPermissionRequired(getParentFragmentManager(), container, permissions, requestCode, getType(), getArguments(), null);
	}

	/** Beside the dashboard (a tablet's pane) rather than on a screen of its own. */
	public boolean isDualPane() {
		return isTablet();
	}

	/** On a phone, choices open as pop-up dialogs. */
	public boolean isPopupMode() {
		return !isTablet();
	}

	/** Puts the permission screen, with the text of rationaleResId, in this fragment's place. */
	public void showPermissionsRequired(String[] permissions, int rationaleResId) {
		askForPermissions(permissions, rationaleResId);
	}

	public void showPermissionRationale(String[] permissions, int rationaleResId) {
		askForPermissions(permissions, rationaleResId);
	}

	/** Drops the list a details screen shows below its toolbar; screens with one override it. */
	public void removeExplorerFragment() {
	}

	/** Whether the active network reaches the Internet, where the cloud screens' services are. */
	public boolean isServiceAvailable() {
		return util.UriResolver.isNetworkAvailable(requireContext());
	}

	/** Drops what the screen shows (its list or its panes) before a dashboard removes or replaces it. */
	public void clearContent() {
	}
	
}
