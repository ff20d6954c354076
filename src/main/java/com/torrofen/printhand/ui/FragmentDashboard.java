/*
 * Builds the dashboard's list of print sources and opens whichever one is tapped. rebuildMenu
 * walks the sources enabled in the app settings in a fixed order and reads or creates each one's
 * row in the SQLite table printhand_menu, which holds its position and enabled flag. It then sorts
 * the resulting PrinterItemView items into the dashboard container. A tap goes through
 * openMenuItem: it launches a picker, starts scanning, previews the clipboard, or shows a details
 * screen in the side pane or in ActivityDetails. Picker results come back through static
 * forwarders to handlers that start a preview activity. onCreateView must run before rebuildMenu,
 * because it creates rootView and dbHelper.
 */
package com.torrofen.printhand.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BoxPickerActivity;
import com.torrofen.printhand.CalendarPickerActivity;
import com.torrofen.printhand.CallLogPickerActivity;
import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.DropboxPickerActivity;
import com.torrofen.printhand.FacebookPickerActivity;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.GoogleDrivePickerActivity;
import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.OneDrivePickerActivity;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ScanActivity;
import com.torrofen.printhand.WebSitePickerActivity;

import app.printer.ui.PrinterItemView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import logging.Log2;

import menu.MenuDatabaseHelper;
import menu.UriResolver;

import util.LaunchGuard;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentDashboard extends Fragment {
	
	/**
	 * Read and cleared in onResume; while it is true, or ActivityMain.rebuildPending is true, each
	 * resume rebuilds the menu.
	 */
	public static boolean printerChanged;

	ActivityWithProgress hostActivity;

	/**
	 * Static so that the static setProgressVisible can reach it; each onCreateView replaces it
	 * with the newest inflated view.
	 */
	static ViewGroup rootView;
	/**
	 * Raw list of PrinterItemView items; Collections.sort orders it, so the views must be
	 * Comparable or sorting throws ClassCastException.
	 */
	ArrayList menuItems;
	
	Button backButton;
	
	/**
	 * Id of the last source opened, or "splash" for the placeholder details screen; saved across
	 * state loss unless it is "facebook".
	 */
	String currentType;
	
	boolean isTablet;
	/**
	 * Set in onActivityCreated, true only when the host shows a visible details_pane; it decides
	 * whether other types open in the pane or in ActivityDetails.
	 */
	boolean hasDetailsPane;
	
	/**
	 * Counter that addMenuItem advances before each lookup; rebuildMenu starts it at -1, so the
	 * first source considered gets 0.
	 */
	int menuPosition;
	
	private MenuDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * One instance is kept in a field so the same object is passed to both addListener in onResume
	 * and removeListener in onPause.
	 */
	private final Function1<Boolean, Unit> liveDataObserver = isVisible -> progressVisibilityChanged(isVisible);

	/**
	 * Launchers must be registered while the fragment is being created, so they are field
	 * initializers; each callback hands the result to a static forwarder along with this fragment.
	 */
	private final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new App.OpenDocumentContract(), given -> filePicked(this, given));
	private final ActivityResultLauncher  galleryPickerLauncher = registerForActivityResult(new GalleryPickerActivity.PickerContract(), given -> galleryPicked(this, given));
	private final ActivityResultLauncher  contactsPickerLauncher = registerForActivityResult(new ContactsPickerActivity.ContactsPickerContract(), given -> contactsPicked(this, given));
	private final ActivityResultLauncher  messagesPickerLauncher = registerForActivityResult(new MessagesPickerActivity.PickerContract(), given -> messagesPicked(this, given));
	private final ActivityResultLauncher  callLogPickerLauncher = registerForActivityResult(new CallLogPickerActivity.PickerContract(), given -> callLogPicked(this, given));
	private final ActivityResultLauncher  calendarPickerLauncher = registerForActivityResult(new CalendarPickerActivity.CalendarPickerContract(), given -> calendarPicked(this, given));
	private final ActivityResultLauncher  webPickerLauncher = registerForActivityResult(new WebSitePickerActivity.PageIntentContract(), given -> webPagePicked(this, given));
	private final ActivityResultLauncher  googleDrivePickerLauncher = registerForActivityResult(new GoogleDrivePickerActivity.IntentBuilder(), given -> googleDocsPicked(this, given));
	private final ActivityResultLauncher  boxPickerLauncher = registerForActivityResult(new BoxPickerActivity.FilePickContract(), given -> boxPicked(this, given));
	private final ActivityResultLauncher  oneDrivePickerLauncher = registerForActivityResult(new OneDrivePickerActivity.PickerContract(), given -> oneDrivePicked(this, given));
	private final ActivityResultLauncher  dropboxPickerLauncher = registerForActivityResult(new DropboxPickerActivity.PickFileContract(), given -> dropboxPicked(this, given));
	/**
	 * The Facebook contract's result is cast to a raw ArrayList of photos before it is forwarded.
	 */
	private final ActivityResultLauncher  facebookPickerLauncher = registerForActivityResult(new FacebookPickerActivity.PickerContract(), given -> facebookPicked(this, (ArrayList) given));

	/**
	 * A cancelled or incomplete pick (null result, URI or MIME type) opens nothing.
	 */
	private void onGoogleDocsPicked(GoogleDrivePickerActivity.IntentBuilder.FileSelection result) {
		if (result != null && result.getUri() != null && result.getMimeType() != null) {
			openPreview("google_docs", result.getUri(), result.getMimeType());
		}
	}

	private void onBoxPicked(BoxPickerActivity.FilePickContract.PickedFile result) {
		if (result != null && result.getUri() != null && result.getMimeType() != null) {
			openPreview("box", result.getUri(), result.getMimeType());
		}
	}

	private void onPurchaseClick(View view) {
		PurchaseActivity.launchWithSource(requireActivity(), "main");
	}

	/**
	 * Picks the preview screen from the MIME type; the tests run in order and the first match
	 * wins, so a type that is both image and supported opens as images, and a type matching none
	 * opens nothing.
	 */
	private void openPreview(String src, Uri from, String type) {
		if (PrintHandSettings.isImageMimeType(type)) {
			ActivityPreviewImages.startWithUri(requireContext(), src, from);
		} else if (PrintHandSettings.isPlainTextMimeType(type)) {
			ActivityPreviewText.start2(requireContext(), src, from);
		} else if (PrintHandSettings.isHtmlMimeType(type)) {
			ActivityPreviewHtml.startHtmlPreview(requireContext(), src, from);
		} else if (PrintHandSettings.isSupportedMimeType(type)) {
			ActivityPreviewFilesPDF.show(requireActivity(), src, from);
		}
	}

	/**
	 * Static forwarders called by the launcher callbacks; each passes the result to the private
	 * handler of the given fragment.
	 */
	public static void contactsPicked(FragmentDashboard d, Uri r) {
		d.onContactsPicked(r);
	}

	public static void webPagePicked(FragmentDashboard d, WebSitePickerActivity.PageIntentContract.PageResult r) {
		d.onWebPagePicked(r);
	}

	public static void googleDocsPicked(FragmentDashboard d, GoogleDrivePickerActivity.IntentBuilder.FileSelection r) {
		d.onGoogleDocsPicked(r);
	}

	public static void facebookPicked(FragmentDashboard d, ArrayList r) {
		d.onFacebookPicked(r);
	}

	public static void galleryPicked(FragmentDashboard d, ClipData r) {
		d.onGalleryPicked(r);
	}

	public static void messagesPicked(FragmentDashboard d, Uri r) {
		d.onMessagesPicked(r);
	}

	public static void callLogPicked(FragmentDashboard d, Uri r) {
		d.onCallLogPicked(r);
	}

	/**
	 * Adapts the listener's Boolean to the static setProgressVisible and returns Unit so it fits
	 * Function1.
	 */
	public static Unit progressVisibilityChanged(Boolean it) {
		return FragmentDashboard.setProgressVisible(it);
	}

	public static void oneDrivePicked(FragmentDashboard d, OneDrivePickerActivity.PickerContract.PickerResult r) {
		d.onOneDrivePicked(r);
	}

	public static void calendarPicked(FragmentDashboard d, Uri r) {
		d.onCalendarPicked(r);
	}

	public static void dropboxPicked(FragmentDashboard d, DropboxPickerActivity.PickFileContract.PickResult r) {
		d.onDropboxPicked(r);
	}

	public static void boxPicked(FragmentDashboard d, BoxPickerActivity.FilePickContract.PickedFile r) {
		d.onBoxPicked(r);
	}

	public static void filePicked(FragmentDashboard d, Uri r) {
		d.onFilePicked(r);
	}

	/**
	 * Adds the view for one source when its row is enabled, or when the source has no row yet.
	 * Column 1 is read as the position and column 2 as the enabled flag, so this depends on the
	 * table's column order. An existing disabled row adds nothing. A missing row is inserted at
	 * the counter, and for a new source at counter 3, rows at positions 3 and 4 move to 4 and 5.
	 */
	private void addMenuItem(String type) {
		// The counter advances even when the item is skipped, so a new source's default position
		// is its index among the sources considered in this rebuild.
		menuPosition++;
		int position = menuPosition;

		boolean addToMenu = false;
		
		Cursor cursor = database.query("printhand_menu", null, "id=?", new String[] { type }, null, null, null, null);
        if (cursor.moveToFirst()) {
        	addToMenu = cursor.getInt(2) == 1;
        	if (addToMenu) {
        		position = cursor.getInt(1);
	        }
        } else {
        	// unknown source: insert it at the current position and shift the following entries down
        	database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= " + position + ";");
            
        	ContentValues row = new ContentValues();
        	row.put("id", type);
        	row.put("position", position);
        	row.put("enabled", true);
    		
        	database.insert("printhand_menu", null, row);
        	
        	addToMenu = true;
        }
        
        if (addToMenu) {
        	// type must have entries in both UriResolver menu maps, or unboxing the null Integer
        	// throws NullPointerException.
        	int iconRes = UriResolver.MENU_ICONS.get(type);
        	int menuNameRes = UriResolver.MENU_TITLES.get(type);
    		// The tag carries the source id, which the click listener reads and findViewWithTag
    		// searches for.
    		View item = new PrinterItemView(getActivity(), iconRes, getString(menuNameRes), null, position);
    		item.setTag(type);
        	// On phones each item fills the cross axis with weight 1, so in a LinearLayout the
        	// items split the dashboard's length equally.
        	if (!isTablet) {
				item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        	}
        	menuItems.add(item);
    	}
        cursor.close();        
        
	}

	/**
	 * Rebuilds the list from scratch: it clears the items, restarts the counter, opens the
	 * database, and adds each enabled source in this fixed order. The order matters because the
	 * counter gives newly seen sources their stored position. Needs rootView and dbHelper from
	 * onCreateView.
	 */
	private void rebuildMenu() {
		menuItems = new ArrayList();
		menuPosition = -1;
		
		database = dbHelper.getWritableDatabase();

		PrintHandSettings ss = ((App) requireContext().getApplicationContext()).getAppSettings();

		if (ss.isScanEnabled()) {
			addMenuItem("scan");
		}

		if (ss.isFilesSourceEnabled()) {
			addMenuItem("files");
		}

		if (ss.isImagesSourceEnabled()) {
			addMenuItem("gallery");
		}

		if (ss.isWebSourceEnabled()) {
			addMenuItem("web_pages");
		}

		if (ss.isDriveSourceEnabled()) {
			addMenuItem("google_docs");
		}

		if (ss.isMessagesSourceEnabled()) {
			addMenuItem("messages");
		}

		if (ss.isGmailSourceEnabled()) {
			addMenuItem("gmail");
		}

		if (ss.isMailSourceEnabled()) {
			addMenuItem("emails");
		}

		if (ss.isContactsSourceEnabled()) {
			addMenuItem("contacts");
		}

		if (ss.isCalendarSourceEnabled()) {
			addMenuItem("calendar");
		}

		if (ss.isCallLogSourceEnabled()) {
			addMenuItem("call_log");
		}

		if (ss.isFacebookSourceEnabled()) {
			addMenuItem("facebook");
		}

		if (ss.isBoxSourceEnabled()) {
			addMenuItem("box");
		}

		if (ss.isDropboxSourceEnabled()) {
			addMenuItem("dropbox");
		}

		if (ss.isOneDriveSourceEnabled()) {
			addMenuItem("skydrive");
		}

		if (ss.isClipboardSourceEnabled()) {
			addMenuItem("clipboard");
		}

		// Closed only after every addMenuItem call, because each one queries or writes through
		// this handle.
		if (database != null) {
			database.close();
		}
				
		// The views' own ordering decides the order on screen, not the order of the calls above.
		Collections.sort(menuItems);		
		
		ViewGroup dashboard = (ViewGroup) rootView.findViewById(R.id.dashboard);
		// Old children are removed first so a repeated rebuild does not duplicate items.
		dashboard.removeAllViews();
		for (Object o : menuItems) {
			View view = (View) o;
			view.setOnClickListener(menuClickListener);
			dashboard.addView(view);
		}
		
	}

	/**
	 * Hides the progress view when the flag is true and shows it when false. Any exception is
	 * logged rather than thrown, such as a null rootView before any view exists.
	 */
	private static Unit setProgressVisible(Boolean it) {
		try {
			rootView.findViewById(R.id.fragment_progress).setVisibility((it ? View.GONE : View.VISIBLE));
		} catch (Exception e) {
			Log2.e(e);
		}
		return Unit.INSTANCE;
	}


	/**
	 * Inflates into the static rootView before rebuildMenu, which looks up the dashboard inside
	 * it. Casting the host to ActivityWithProgress throws if it is another activity.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);

		hostActivity = (ActivityWithProgress) getActivity();
		isTablet = LaunchGuard.isTablet(hostActivity);
		dbHelper = new MenuDatabaseHelper(hostActivity);

		rebuildMenu();

		backButton = (Button) rootView.findViewById(R.id.purchase_button);
		backButton.setOnClickListener(this::onPurchaseClick);

		return rootView;
	}

	/**
	 * The MIME type comes from the content resolver; when it is unknown (null), nothing is
	 * previewed.
	 */
	private void onFilePicked(Uri from) {
		if (from != null) {
			String type = requireContext().getContentResolver().getType(from);
			if (type != null) {
				openPreview("files", from, type);
			}
		}
	}

	private void onOneDrivePicked(OneDrivePickerActivity.PickerContract.PickerResult result) {
		if (result != null && result.getUri() != null && result.getMimeType() != null) {
			openPreview("skydrive", result.getUri(), result.getMimeType());
		}
	}

	private void onDropboxPicked(DropboxPickerActivity.PickFileContract.PickResult result) {
		if (result != null && result.getUri() != null && result.getMimeType() != null) {
			openPreview("dropbox", result.getUri(), result.getMimeType());
		}
	}

	private void onFacebookPicked(ArrayList photos) {
		if (photos != null) {
			ActivityPreviewImages.startWithUris(requireContext(), "facebook", photos);
		}
	}

	private void onGalleryPicked(ClipData photos) {
		if (photos != null) {
			ActivityPreviewImages.startWithClipData(requireContext(), "gallery", photos);
		}
	}

	/**
	 * The contacts and messages pickers hand back only the address of what they exported, which the
	 * preview reads.
	 */
	private void onContactsPicked(Uri result) {
		if (result != null) {
			ActivityPreviewContacts.startContactsPreview(requireContext(), "contacts", result);
		}
	}

	private void onMessagesPicked(Uri result) {
		if (result != null) {
			ActivityPreviewMessages.startMessagesPreview(requireContext(), "messages", result);
		}
	}

	private void onCallLogPicked(Uri result) {
		if (result != null) {
			ActivityPreviewCallLog.startCallLogPreview(requireContext(), "call_log", result);
		}
	}

	private void onCalendarPicked(Uri result) {
		if (result != null) {
			ActivityPreviewCalendar.startCalendarPreview(requireContext(), "calendar", result);
		}
	}

	/**
	 * The web preview gets both the page URL and the picker's URI.
	 */
	private void onWebPagePicked(WebSitePickerActivity.PageIntentContract.PageResult result) {
		if (result != null) {
			ActivityPreviewHtml.startHtmlPreviewWithTitle(requireContext(), "web_pages", result.getUrl(), result.getUri());
		}
	}

	/**
	 * Dispatches on the source id. Launcher sources start their picker with no input, "scan"
	 * starts ScanActivity, and "clipboard" previews the current clip. Every other id, including
	 * "gmail", "emails" and "splash", opens a details screen: in the side pane when there is one,
	 * otherwise in ActivityDetails.
	 */
	void openMenuItem(String type) {
		currentType = type;
		if (currentType != null && currentType.equals("facebook")) {
			facebookPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("scan")) {
        	ScanActivity.start(requireActivity());
        } else if (currentType != null && currentType.equals("gallery")) {
			galleryPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("contacts")) {
        	contactsPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("messages")) {
        	messagesPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("call_log")) {
        	callLogPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("calendar")) {
        	calendarPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("web_pages")) {
        	webPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("clipboard")) {
	        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
	        // Only a primary clip with a text MIME type is previewed; an empty clipboard or
	        // non-text clip shows a toast instead.
	        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription() != null && clipboard.getPrimaryClipDescription().hasMimeType("text/*")) {
	        	// Only the first item of the clip is used, with its text and URI both passed on.
	        	ClipData.Item item = clipboard.getPrimaryClip() != null ? clipboard.getPrimaryClip().getItemAt(0) : null;
	        	CharSequence text = null;
	        	Uri uri = null;
	        	if (item != null) {
	        		text = item.getText();
	        		uri = item.getUri();
	        	}
	        	ActivityPreviewText.startWithText(requireActivity(), "clipboard", uri, text);
	        } else {
                Toast.makeText(requireContext().getApplicationContext(), R.string.phone_no_text_clipping, Toast.LENGTH_LONG).show();
	        }
        } else if (currentType != null && currentType.equals("files")) {
        	filePickerLauncher.launch(null);
		} else if (currentType != null && currentType.equals("google_docs")) {
        	googleDrivePickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("box")) {
			boxPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("skydrive")) {
        	oneDrivePickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("dropbox")) {
        	dropboxPickerLauncher.launch(null);
		} else if (hasDetailsPane) {
			if (currentType != null && !"splash".equals(currentType)) {
	            PrinterItemView item = (PrinterItemView) rootView.findViewWithTag(currentType);
	        	if (item != null) {
					item.setChecked(true);
					for (Object o : menuItems) {
						if (item != o) ((PrinterItemView) o).setChecked(false);
					}
				} else {
					currentType = "splash";
				}
			}
			
			FragmentDetails detailsFragment = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details_pane);
			// The pane is replaced only when it is empty or shows another type, so tapping the
			// shown source again keeps the fragment; the old one's onClose runs first.
			if (detailsFragment == null || !currentType.equals(detailsFragment.getType())) {
				
				if (detailsFragment != null) {
					detailsFragment.onClose();
				}
				
				FragmentDetails newDetailsFragment = FragmentDetails.newInstance(currentType, isTablet);
				FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.details_pane, newDetailsFragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Committing after the state is saved throws IllegalStateException; that is logged
				// and the change is dropped.
				try {
					fragmentTransaction.commit();
				} catch (Exception e) {
					Log2.e(e);
				}
			}

        } else {
        	// Without a pane, the details screen opens as its own activity, given the type as the
        	// "type" extra.
        	Intent i = new Intent();
        	i.setClass(getActivity(), ActivityDetails.class);
            i.putExtra("type", currentType);
            startActivity(i);
        }
	}
	
	/**
	 * Reads the source id from the tag set in addMenuItem.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String type = (String) v.getTag();
			openMenuItem(type);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		((App) requireContext().getApplicationContext()).getPurchaseManager().removeListener(liveDataObserver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Applies the current availability at once, since the listener only reports later changes.
		liveDataObserver.invoke(((App) requireContext().getApplicationContext()).getPurchaseManager().isAvailable());
		((App) requireContext().getApplicationContext()).getPurchaseManager().addListener(liveDataObserver);

		// Only printerChanged is reset here; rebuildPending is left as it is.
		if (FragmentDashboard.printerChanged || ActivityMain.rebuildPending) {
			rebuildMenu();
			FragmentDashboard.printerChanged = false;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Not saving "facebook", together with the clearing in onActivityCreated, keeps a restore
		// from relaunching the Facebook picker.
		if (!"facebook".equals(currentType)) {
			outState.putString("curType", currentType);
		}
	}

	/**
	 * Rebuilds the items for the new configuration, then on tablets restores the checked item.
	 * When the current id has no item or is "splash", it installs the splash screen with
	 * commitAllowingStateLoss, which does not throw after the state is saved but may lose the
	 * change.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        rebuildMenu();
        
		if (isTablet) {
          	if (currentType != null && !"splash".equals(currentType)) {
	            PrinterItemView item = (PrinterItemView) rootView.findViewWithTag(currentType);
	        	if (item != null) {
					item.setChecked(true);
					for (Object o : menuItems) {
						if (item != o) ((PrinterItemView) o).setChecked(false);
					}
				} else {
					currentType = "splash";
				}
			}

			if ("splash".equals(currentType)) {
				FragmentDetails newDetailsFragment = FragmentDetails.newInstance("splash", isTablet);
				FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.details_pane, newDetailsFragment);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Decides pane mode from the host layout and restores the saved id. "scan" and "facebook" are
	 * dropped so they are not started again. In pane mode it opens the id, or "splash" when there
	 * is none, so the pane always shows something.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View detailsView = getActivity().findViewById(R.id.details_pane);
		hasDetailsPane = detailsView != null && detailsView.getVisibility() == View.VISIBLE;
		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}
		if ("scan".equals(currentType) || "facebook".equals(currentType)) {
			currentType = null;
		}
		if (hasDetailsPane) {
			if (currentType == null) {
				currentType = "splash";
			}
			openMenuItem(currentType);
		}
	}

}
