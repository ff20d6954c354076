package com.torrofen.printhand.ui;

import B4.k_2;
import B4.o_2;
import B4.r_2;

import N4.l_2;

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
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ScanActivity;
import com.torrofen.printhand.SourceSettings;
import com.torrofen.printhand.WebSitePickerActivity;

import log.Log2;

import util.DatabaseHelper;
import util.MenuConstants;
import util.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dashboard of print sources. Each enabled source becomes a DashboardItem. Its order and enabled
 * flag come from the printhand_menu table. Tapping an item opens a picker, an activity or the
 * details pane.
 */
public class FragmentDashboard extends Fragment {
	
	public static boolean reloadRequested;

	ActivityWithProgress hostActivity;

	/**
	 * Static so the static setProgressVisible can reach the view. Every instance overwrites it in
	 * onCreateView, so only the latest view is used.
	 */
	static ViewGroup rootView;
	ArrayList menuItems;
	
	Button backButton;
	
	String currentType;
	
	boolean isTablet;
	boolean hasDetailsPane;
	
	int menuPosition;
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Receives the app status value and forwards it to setProgressVisible.
	 */
	private final l_2 liveDataObserver = isVisible -> progressVisibilityChanged((Boolean) isVisible);

	/**
	 * Launchers are registered in field initializers because registerForActivityResult must run
	 * before the fragment is created. Each lambda forwards to a static helper, which calls the
	 * private handler.
	 */
	private final ActivityResultLauncher filePickerLauncher = registerForActivityResult(new App.PickFileContract(), given -> filePicked(this, (Uri) given));
	private final ActivityResultLauncher  galleryPickerLauncher = registerForActivityResult(new GalleryPickerActivity.PickContract(), given -> galleryPicked(this, (ClipData) given));
	private final ActivityResultLauncher  contactsPickerLauncher = registerForActivityResult(new ContactsPickerActivity.PickContract(), given -> contactsPicked(this, (o_2) given));
	private final ActivityResultLauncher  messagesPickerLauncher = registerForActivityResult(new MessagesPickerActivity.PickContract(), given -> messagesPicked(this, (k_2) given));
	private final ActivityResultLauncher  callLogPickerLauncher = registerForActivityResult(new CallLogPickerActivity.PickContract(), given -> callLogPicked(this, (Uri) given));
	private final ActivityResultLauncher  calendarPickerLauncher = registerForActivityResult(new CalendarPickerActivity.PickContract(), given -> calendarPicked(this, (Uri) given));
	private final ActivityResultLauncher  webPickerLauncher = registerForActivityResult(new WebSitePickerActivity.PickContract(), given -> webPagePicked(this, (k_2) given));
	private final ActivityResultLauncher  googleDrivePickerLauncher = registerForActivityResult(new GoogleDrivePickerActivity.PickContract(), given -> googleDocsPicked(this, (k_2) given));
	private final ActivityResultLauncher  boxPickerLauncher = registerForActivityResult(new BoxPickerActivity.PickContract(), given -> boxPicked(this, (k_2) given));
	private final ActivityResultLauncher  oneDrivePickerLauncher = registerForActivityResult(new OneDrivePickerActivity.PickContract(), given -> oneDrivePicked(this, (k_2) given));
	private final ActivityResultLauncher  dropboxPickerLauncher = registerForActivityResult(new DropboxPickerActivity.PickContract(), given -> dropboxPicked(this, (k_2) given));
	private final ActivityResultLauncher  facebookPickerLauncher = registerForActivityResult(new FacebookPickerActivity.PickContract(), given -> facebookPicked(this, (ArrayList) given));

	private void onGoogleDocsPicked(k_2 result) {
		if (result != null && result.c() != null && result.d() != null) {
			openPreview("google_docs", (Uri) result.c(), (String) result.d());
		}
	}

	private void onBoxPicked(k_2 result) {
		if (result != null && result.c() != null && result.d() != null) {
			openPreview("box", (Uri) result.c(), (String) result.d());
		}
	}

	private void onPurchaseClick(View view) {
		PurchaseActivity.start(z1(), "main");
	}

	/**
	 * Checks image, text, HTML, then file type, in that order. A type that matches none of them
	 * opens nothing.
	 */
	private void openPreview(String src, Uri from, String type) {
		if (SourceSettings.isImageType(type)) {
			ActivityPreviewImages.startForUri(B1(), src, from);
		} else if (SourceSettings.isTextType(type)) {
			ActivityPreviewText.startForUri(B1(), src, from);
		} else if (SourceSettings.isHtmlType(type)) {
			ActivityPreviewHtml.startForUri(B1(), src, from);
		} else if (SourceSettings.isFileType(type)) {
			ActivityPreviewFiles.startForUri(B1(), src, from);
		}
	}

	public static void contactsPicked(FragmentDashboard d, o_2 r) {
		d.onContactsPicked(r);
	}

	public static void webPagePicked(FragmentDashboard d, k_2 r) {
		d.onWebPagePicked(r);
	}

	public static void googleDocsPicked(FragmentDashboard d, k_2 r) {
		d.onGoogleDocsPicked(r);
	}

	public static void facebookPicked(FragmentDashboard d, ArrayList r) {
		d.onFacebookPicked(r);
	}

	public static void galleryPicked(FragmentDashboard d, ClipData r) {
		d.onGalleryPicked(r);
	}

	public static void messagesPicked(FragmentDashboard d, k_2 r) {
		d.onMessagesPicked(r);
	}

	public static void callLogPicked(FragmentDashboard d, Uri r) {
		d.onCallLogPicked(r);
	}

	public static r_2 progressVisibilityChanged(Boolean it) {
		return FragmentDashboard.setProgressVisible(it);
	}

	public static void oneDrivePicked(FragmentDashboard d, k_2 r) {
		d.onOneDrivePicked(r);
	}

	public static void calendarPicked(FragmentDashboard d, Uri r) {
		d.onCalendarPicked(r);
	}

	public static void dropboxPicked(FragmentDashboard d, k_2 r) {
		d.onDropboxPicked(r);
	}

	public static void boxPicked(FragmentDashboard d, k_2 r) {
		d.onBoxPicked(r);
	}

	public static void filePicked(FragmentDashboard d, Uri r) {
		d.onFilePicked(r);
	}

	/**
	 * Needs database open. menuPosition advances even for a stored but disabled source, so slots
	 * stay in step with the rebuildMenu call order.
	 */
	private void addMenuItem(String type) {
		menuPosition++;
		int position = menuPosition;

		boolean addToMenu = false;
		
		Cursor cursor = database.query("printhand_menu", null, "id=?", new String[] { type }, null, null, null, null);
        // Column 1 is the stored position and column 2 is the enabled flag. A stored row with
        // enabled other than 1 leaves the source out.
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
        	// type must have entries in both MenuConstants maps, or unboxing the null Integer
        	// throws NullPointerException.
        	int iconRes = (Integer) MenuConstants.icons.get(type);
        	int menuNameRes = (Integer) MenuConstants.titles.get(type);
    		View item = new com.torrofen.printhand.ui.widget.DashboardItem(n(), iconRes, V(menuNameRes), null, position);
    		item.setTag(type);
        	if (!isTablet) {
				// Weight 1 makes items share the phone layout's space equally.
				item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        	}
        	menuItems.add(item);
    	}
        cursor.close();        
        
	}

	/**
	 * The order of the calls below only sets the default slot for sources seen for the first time.
	 * Display order comes from the sort afterwards.
	 */
	private void rebuildMenu() {
		menuItems = new ArrayList();
		// Starts at -1 because addMenuItem increments before use, so the first source gets slot 0.
		menuPosition = -1;
		
		// Stays open for all addMenuItem calls and is closed only after the last one.
		database = dbHelper.getWritableDatabase();

		SourceSettings ss = ((App) B1().getApplicationContext()).getSourceSettings();

		if (ss.isScanEnabled()) {
			addMenuItem("scan");
		}

		if (ss.isFilesEnabled()) {
			addMenuItem("files");
		}

		if (ss.isGalleryEnabled()) {
			addMenuItem("gallery");
		}

		if (ss.isWebPagesEnabled()) {
			addMenuItem("web_pages");
		}

		if (ss.isGoogleDocsEnabled()) {
			addMenuItem("google_docs");
		}

		if (ss.isMessagesEnabled()) {
			addMenuItem("messages");
		}

		if (ss.isGmailEnabled()) {
			addMenuItem("gmail");
		}

		if (ss.isEmailsEnabled()) {
			addMenuItem("emails");
		}

		if (ss.isContactsEnabled()) {
			addMenuItem("contacts");
		}

		if (ss.isCalendarEnabled()) {
			addMenuItem("calendar");
		}

		if (ss.isCallLogEnabled()) {
			addMenuItem("call_log");
		}

		if (ss.isFacebookEnabled()) {
			addMenuItem("facebook");
		}

		if (ss.isBoxEnabled()) {
			addMenuItem("box");
		}

		if (ss.isDropboxEnabled()) {
			addMenuItem("dropbox");
		}

		if (ss.isSkydriveEnabled()) {
			addMenuItem("skydrive");
		}

		if (ss.isClipboardEnabled()) {
			addMenuItem("clipboard");
		}

		if (database != null) {
			database.close();
		}
				
		// DashboardItem must be Comparable, otherwise Collections.sort throws ClassCastException.
		Collections.sort(menuItems);		
		
		ViewGroup dashboard = (ViewGroup) rootView.findViewById(R.id.dashboard);
		dashboard.removeAllViews();
		for (Object o : menuItems) {
			View view = (View) o;
			view.setOnClickListener(menuClickListener);
			dashboard.addView(view);
		}
		
	}

	private static r_2 setProgressVisible(Boolean it) {
		try {
			// A true status hides the progress view, and false shows it. Any failure, such as a
			// missing view, is logged instead of thrown.
			rootView.findViewById(R.id.fragment_progress).setVisibility((it ? View.GONE : View.VISIBLE));
		} catch (Exception e) {
			Log2.e(e);
		}
		return r_2.a;
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// rootView and dbHelper must be set before rebuildMenu, which reads both.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);

		hostActivity = (ActivityWithProgress) n();
		isTablet = PermissionHelper.isTablet(hostActivity);
		dbHelper = new DatabaseHelper(hostActivity);

		rebuildMenu();

		backButton = (Button) rootView.findViewById(R.id.purchase_button);
		backButton.setOnClickListener(this::onPurchaseClick);

		return rootView;
	}

	private void onFilePicked(Uri from) {
		// A null Uri means the pick was cancelled. A file whose MIME type the resolver cannot
		// report is not opened.
		if (from != null) {
			String type = B1().getContentResolver().getType(from);
			if (type != null) {
				openPreview("files", from, type);
			}
		}
	}

	private void onOneDrivePicked(k_2 result) {
		if (result != null && result.c() != null && result.d() != null) {
			openPreview("skydrive", (Uri) result.c(), (String) result.d());
		}
	}

	private void onDropboxPicked(k_2 result) {
		if (result != null && result.c() != null && result.d() != null) {
			openPreview("dropbox", (Uri) result.c(), (String) result.d());
		}
	}

	private void onFacebookPicked(ArrayList photos) {
		if (photos != null) {
			ActivityPreviewImages.startForImages(B1(), "facebook", photos);
		}
	}

	private void onGalleryPicked(ClipData photos) {
		if (photos != null) {
			ActivityPreviewImages.startForClipData(B1(), "gallery", photos);
		}
	}

	private void onContactsPicked(o_2 result) {
		if (result != null) {
			String groupSortBy = null;
			String sortBy = (String) result.d();
			if (sortBy != null) {
				// Any value other than "last_name" groups by first name. A null value stays null.
				groupSortBy = "last_name".equals(sortBy) ? "last_name" : "first_name";
			}
			String sortOrder = null;
			String order = (String) result.e();
			if (order != null) {
				switch (order) {
					case "first_name_desc":
						sortOrder = "first_name_desc";
						break;
					case "last_name_asc":
						sortOrder = "last_name_asc";
						break;
					case "last_name_desc":
						sortOrder = "last_name_desc";
						break;
					// Unrecognised orders fall back to first_name_asc.
					default:
						sortOrder = "first_name_asc";
						break;
				}
			}
			ActivityPreviewContacts.start(B1(), "contacts", groupSortBy, sortOrder, (Uri) result.f());
		}
	}

	private void onMessagesPicked(k_2 result) {
		if (result != null) {
			String sortOrder = (String) result.c();
			switch (sortOrder) {
				case "date_older_first":
					sortOrder = "conversations_by_date_older_first";
					break;
				case "companion_name_asc":
					sortOrder = "conversations_by_companion_name_asc";
					break;
				case "companion_name_desc":
					sortOrder = "conversations_by_companion_name_desc";
					break;
				// Unrecognised orders fall back to newest-first conversations.
				default:
					sortOrder = "conversations_by_date_newer_first";
					break;
			}
			ActivityPreviewMessages.start(B1(), "messages", sortOrder, (Uri) result.d());
		}
	}

	private void onCallLogPicked(Uri result) {
		if (result != null) {
			ActivityPreviewCallLog.start(B1(), "call_log", result);
		}
	}

	private void onCalendarPicked(Uri result) {
		if (result != null) {
			ActivityPreviewCalendar.start(B1(), "calendar", result);
		}
	}

	private void onWebPagePicked(k_2 result) {
		if (result != null) {
			ActivityPreviewHtml.startForWebPage(B1(), "web_pages", "web_pages", (String) result.c(), (Uri) result.d());
		}
	}

	/**
	 * Pickers, scan and clipboard are handled the same way with or without a details pane. Any
	 * other type, such as gmail, emails or splash, opens in the pane when there is one, otherwise
	 * in ActivityDetails.
	 */
	void openMenuItem(String type) {
		currentType = type;
		if (currentType != null && currentType.equals("facebook")) {
			facebookPickerLauncher.launch(null);
        } else if (currentType != null && currentType.equals("scan")) {
        	ScanActivity.start(B1());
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
	        ClipboardManager clipboard = (ClipboardManager) B1().getSystemService(Context.CLIPBOARD_SERVICE);
	        // Only text clips are accepted. The first item's text and Uri are both passed on, and
	        // either may be null.
	        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription() != null && clipboard.getPrimaryClipDescription().hasMimeType("text/*")) {
	        	ClipData.Item item = clipboard.getPrimaryClip() != null ? clipboard.getPrimaryClip().getItemAt(0) : null;
	        	CharSequence text = null;
	        	Uri uri = null;
	        	if (item != null) {
	        		text = item.getText();
	        		uri = item.getUri();
	        	}
	        	ActivityPreviewText.startForClipboard(z1(), "clipboard", uri, text);
	        } else {
                Toast.makeText(B1().getApplicationContext(), R.string.phone_no_text_clipping, Toast.LENGTH_LONG).show();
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
			// A type whose item is no longer on the dashboard falls back to splash.
			if (currentType != null && !"splash".equals(currentType)) {
	            com.torrofen.printhand.ui.widget.DashboardItem item = (com.torrofen.printhand.ui.widget.DashboardItem) rootView.findViewWithTag(currentType);
	        	if (item != null) {
					item.setChecked(true);
					for (Object o : menuItems) {
						if (item != o) ((com.torrofen.printhand.ui.widget.DashboardItem) o).setChecked(false);
					}
				} else {
					currentType = "splash";
				}
			}
			
			FragmentDetails detailsFragment = (FragmentDetails) I().f0(R.id.details_pane);
			// The pane is replaced only when the type changes. The old fragment gets onClose
			// first.
			if (detailsFragment == null || !currentType.equals(detailsFragment.getType())) {
				
				if (detailsFragment != null) {
					detailsFragment.onClose();
				}
				
				FragmentDetails newDetailsFragment = FragmentDetails.newInstance(currentType, isTablet);
				FragmentTransaction fragmentTransaction = I().l();
				fragmentTransaction.p(R.id.details_pane, newDetailsFragment);
				fragmentTransaction.u(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Commit can throw after the host's state is saved. The error is logged and the
				// pane is left unreplaced.
				try {
					fragmentTransaction.h();
				} catch (Exception e) {
					Log2.e(e);
				}
			}

        } else {
        	Intent i = new Intent();
        	i.setClass(n(), ActivityDetails.class);
            i.putExtra("type", currentType);
            startActivity(i);
        }
	}
	
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String type = (String) v.getTag();
			openMenuItem(type);
		}
	};

	@Override
	public void M0() {
		// Stops status updates while not resumed. R0 re-adds the observer.
		super.M0();
		((App) B1().getApplicationContext()).getStatusObservable().removeObserver(liveDataObserver);
	}

	@Override
	public void R0() {
		super.R0();

		// Pushes the current value first, so the progress view is right before the next change.
		liveDataObserver.m(((App) B1().getApplicationContext()).getStatusObservable().getValue());
		((App) B1().getApplicationContext()).getStatusObservable().addObserver(liveDataObserver);

		// The static flag lets other screens ask for a rebuild. It is cleared only after the
		// rebuild.
		if (FragmentDashboard.reloadRequested || ((App) B1().getApplicationContext()).getConfigState().getPendingChange() != null) {
			rebuildMenu();
			FragmentDashboard.reloadRequested = false;
		}
	}

	@Override
	public void S0(@NonNull Bundle outState) {
		super.S0(outState);
		
		// Facebook is never restored, so it is not saved.
		if (!"facebook".equals(currentType)) {
			outState.putString("curType", currentType);
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        rebuildMenu();
        
		// Reselects the current item after the rebuild. Only splash gets a fresh details fragment
		// here; other types keep theirs.
		if (isTablet) {
          	if (currentType != null && !"splash".equals(currentType)) {
	            com.torrofen.printhand.ui.widget.DashboardItem item = (com.torrofen.printhand.ui.widget.DashboardItem) rootView.findViewWithTag(currentType);
	        	if (item != null) {
					item.setChecked(true);
					for (Object o : menuItems) {
						if (item != o) ((com.torrofen.printhand.ui.widget.DashboardItem) o).setChecked(false);
					}
				} else {
					currentType = "splash";
				}
			}

			if ("splash".equals(currentType)) {
				FragmentDetails newDetailsFragment = FragmentDetails.newInstance("splash", isTablet);
				FragmentTransaction fragmentTransaction = I().l();
				fragmentTransaction.p(R.id.details_pane, newDetailsFragment);
				fragmentTransaction.u(FragmentTransaction.TRANSIT_NONE);
				fragmentTransaction.i();
			}
		}
	}

	@Override
	public void q0(@Nullable Bundle savedInstanceState) {
		super.q0(savedInstanceState);

		// The pane counts only when the host layout has a visible details_pane.
		View detailsView = n().findViewById(R.id.details_pane);
		hasDetailsPane = detailsView != null && detailsView.getVisibility() == View.VISIBLE;
		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}
		// Dropped so restoring state does not relaunch the scan screen or the Facebook picker.
		if ("scan".equals(currentType) || "facebook".equals(currentType)) {
			currentType = null;
		}
		if (hasDetailsPane) {
			// With a pane something must always be shown, so null becomes splash.
			if (currentType == null) {
				currentType = "splash";
			}
			openMenuItem(currentType);
		}
	}

}
