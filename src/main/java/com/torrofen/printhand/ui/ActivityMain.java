/*
 * Builds the main screen: a toolbar with a premium button, a printer footer, and a row of
 * content-source tiles whose set and order come from app settings and a SQLite menu table. Tapping
 * a tile starts the matching picker through an activity-result launcher registered when the
 * activity is constructed. Each result handler sends the chosen URI or URIs to a preview activity;
 * single files go through openPickedFile, which tries the declared MIME type, then the file
 * extension, then content sniffing on a background thread. onCreate builds the menu and may show a
 * terms dialog before registering with the helper registry. onResume and onPause subscribe to and
 * unsubscribe from purchase changes, and the options menu maps settings pages to item ids from 100
 * upward.
 */
package com.torrofen.printhand.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.BoxPickerActivity;
import com.torrofen.printhand.CalendarPickerActivity;
import com.torrofen.printhand.CallLogPickerActivity;
import com.torrofen.printhand.ClipboardPickerActivity;
import com.torrofen.printhand.ContactsPickerActivity;
import com.torrofen.printhand.DropboxPickerActivity;
import com.torrofen.printhand.EmailPickerActivity;
import com.torrofen.printhand.FacebookPickerActivity;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.GmailPickerActivity;
import com.torrofen.printhand.GoogleDrivePickerActivity;
import com.torrofen.printhand.MessagesPickerActivity;
import com.torrofen.printhand.OneDrivePickerActivity;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.PrinterFooter;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.ScanActivity;
import com.torrofen.printhand.SettingsActivity;
import com.torrofen.printhand.WebSitePickerActivity;

import app.billing.LicenseType;
import app.menu.AlertDialogBuilder;
import resources.ResourceIds;
import resources.drawableIds;
import resources.layoutIds;
import resources.viewIds;
import app.diagnostics.AppLog;
import app.diagnostics.ContentSniffer;
import app.printer.ui.PrinterItemView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import menu.MenuDatabaseHelper;
import menu.UriResolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ActivityMain extends BaseActivity implements PrinterFooter.PrinterChangeListener {
    /**
     * Listener for purchase availability changes: it forwards the flag to applyPremiumState. The
     * same instance is invoked directly and added in onResume, then removed in onPause, so it must
     * stay a single stable object.
     */
    private final Function1<Boolean, Unit> subscriptionListener = selected -> applyPremiumState((Boolean) selected);
    private final ActivityResultLauncher filesPicker = registerForActivityResult(
            new App.OpenDocumentContract(),
            uri -> onFileChosen(uri));
    /**
     * On API 33 and later the system multi-document picker returns a List of URIs; below that, the
     * app's own gallery picker returns a ClipData. Both results end up in ActivityPreviewImages
     * under the "gallery" source.
     */
    private final ActivityResultLauncher galleryPicker =
            Build.VERSION.SDK_INT >= 33
                    ? registerForActivityResult(
                    new App.OpenMultipleDocumentsContract(),
                    uris -> onGalleryListPicked((List<Uri>) uris))
                    : registerForActivityResult(
                    new GalleryPickerActivity.PickerContract(),
                    clip -> onGalleryClipPicked(clip));
    private final ActivityResultLauncher contactsPicker = registerForActivityResult(
            new ContactsPickerActivity.ContactsPickerContract(),
            uri -> onContactPicked(uri));
    private final ActivityResultLauncher messagesPicker = registerForActivityResult(
            new MessagesPickerActivity.PickerContract(),
            uri -> onMessagePicked(uri));
    private final ActivityResultLauncher callLogPicker = registerForActivityResult(
            new CallLogPickerActivity.PickerContract(),
            uri -> onCallLogPicked(uri));
    private final ActivityResultLauncher calendarPicker = registerForActivityResult(
            new CalendarPickerActivity.CalendarPickerContract(),
            uri -> onCalendarPicked(uri));
    private final ActivityResultLauncher webPicker = registerForActivityResult(
            new WebSitePickerActivity.PageIntentContract(),
            result -> onWebPageChosen(result));
    private final ActivityResultLauncher googleDocsPicker = registerForActivityResult(
            new GoogleDrivePickerActivity.IntentBuilder(),
            file -> onGoogleDocChosen(file));
    private final ActivityResultLauncher boxPicker = registerForActivityResult(
            new BoxPickerActivity.FilePickContract(),
            file -> onBoxFileChosen(file));
    private final ActivityResultLauncher oneDrivePicker = registerForActivityResult(
            new OneDrivePickerActivity.PickerContract(),
            file -> onOneDriveFileChosen(file));
    private final ActivityResultLauncher dropboxPicker = registerForActivityResult(
            new DropboxPickerActivity.PickFileContract(),
            file -> onDropboxFileChosen(file));
    private final ActivityResultLauncher facebookPicker = registerForActivityResult(
            new FacebookPickerActivity.PickerContract(),
            files -> onFacebookImagesChosen(files));
    private final ActivityResultLauncher clipboardPicker = registerForActivityResult(
            new ClipboardPickerActivity.PickClipboardContract(),
            file -> onClipboardChosen(file));
    private final ActivityResultLauncher gmailPicker = registerForActivityResult(
            new GmailPickerActivity.PickerContract(),
            message -> onGmailChosen(message));
    private final ActivityResultLauncher emailPicker = registerForActivityResult(
            new EmailPickerActivity.EmailPickerContract(),
            message -> onEmailChosen(message));
    /**
     * Footer showing the current printer. It is refreshed on resume, on configuration change and
     * whenever the printer changes.
     */
    private PrinterFooter navigator;
    /**
     * Set from outside this class to ask for a menu rebuild; onResume rebuilds once and clears it.
     */
    public static boolean rebuildPending;
    /**
     * Tile views collected by rebuildMenu before they are added to the container; replaced on
     * every rebuild.
     */
    private ArrayList menuViews;
    /**
     * While false, each tile gets weight 1 so the tiles share the container's space equally.
     */
    private boolean fillLayout;
    private View premiumButtonView;
    /**
     * Settings pages currently in the options menu; the index of a page plus 100 is its menu item
     * id, so onOptionsItemSelected depends on this list staying unchanged between creating the
     * menu and selecting from it.
     */
    private List menuItems = new ArrayList();
    /**
     * Opened at the start of rebuildMenu and closed at its end, so it is only usable during a
     * rebuild.
     */
    private SQLiteDatabase database;
    private MenuDatabaseHelper dbHelper;
    private SharedPreferences prefs;
    /**
     * A single listener shared by all tiles; it dispatches on the view's tag.
     */
    private final View.OnClickListener itemClickListener = view -> onMenuItemClicked(view);

    /**
     * The resolver's type may be null; openPickedFile then falls back to the extension and to
     * sniffing.
     */
    private void onFileChosen(Uri uri) {
        if (uri != null) {
            String mime = getContentResolver().getType(uri);
            openPickedFile("files", uri, mime);
        }
    }

    private void onGalleryListPicked(List<Uri> uris) {
        if (uris != null) {
            ActivityPreviewImages.startWithUris(
                    this,
                    "gallery",
                    uris
            );
        }
    }

    private void onGalleryClipPicked(ClipData clip) {
        if (clip != null) {
            ActivityPreviewImages.startWithClipData(
                    this,
                    "gallery",
                    clip
            );
        }
    }

    private void onContactPicked(Uri uri) {
        if (uri != null) {
            ActivityPreviewContacts.startContactsPreview(
                    this,
                    "contacts",
                    uri
            );
        }
    }

    private void onMessagePicked(Uri uri) {
        if (uri != null) {
            ActivityPreviewMessages.startMessagesPreview(
                    this,
                    "messages",
                    uri);
        }
    }

    private void onCallLogPicked(Uri uri) {
        if (uri != null) {
            ActivityPreviewCallLog.startCallLogPreview(
                    this,
                    "call_log",
                    uri);
        }
    }

    private void onCalendarPicked(Uri uri) {
        if (uri != null) {
            ActivityPreviewCalendar.startCalendarPreview(this, "calendar", uri);
        }
    }

    private void onPurchaseClicked(View view) {
        PurchaseActivity.launchWithSource(this, "main");
    }

    private void onTermsAccepted(DialogInterface dialogInterface, int button) {
        ((App) getApplication()).acceptTerms();
        ((App) getApplication()).getHelperRegistry().register(this);
    }

    /**
     * Runs on any dismissal, including the exit button and after accept. The activity finishes
     * only if the "terms_not_confirmed" preference is still true at that point, so the terms
     * dialog cannot be left without accepting.
     */
    private void onTermsDismissed(DialogInterface dialogInterface) {
        if (isTermsNotConfirmed()) {
            finish();
        }
    }

    /**
     * Runs on the UI thread after sniffing. The activity may have finished while the background
     * thread worked, so it bails out instead of starting an activity or showing a dialog on a dead
     * window.
     */
    private void openSniffedContent(String mimeType,
                                     String source,
                                     Uri uri,
                                     String declaredMime,
                                     String displayName) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (isPrintableType(mimeType)) {
            openPreview(source, uri, mimeType);
            return;
        }
        // The declared type, not the sniffed one, is logged, together with the source id.
        AppLog.log("Files", "not printable: type " + declaredMime + ", from " + source);
        new AlertDialogBuilder(this)
                .setTitle(ResourceIds.not_printable_title)
                .setMessage(getString(ResourceIds.not_printable_message, displayName != null ? displayName : ""))
                .setNeutralButton(ResourceIds.ok, null)
                .show();
    }

    /**
     * Runs on the "ContentSniffer" thread: it reads the content to guess its type, then hops back
     * to the UI thread for any UI work.
     */
    private void sniffContentType(Uri uri, String source, String declaredMime, String displayName) {
        String sniffedType = ContentSniffer.sniffMimeType(getApplicationContext(), uri);
        runOnUiThread(() -> openSniffedContent(sniffedType, source, uri, declaredMime, displayName));
    }

    /**
     * Three tries in order, each ending in openPreview on success. The caller's type hint goes
     * first. Next comes the extension of the resolved file name, lowercased with Locale.ROOT, so
     * "Report.PDF" gives "pdf". The last try sniffs the content on a background thread.
     */
    private void openPickedFile(String source, Uri uri, String mimeTypeHint) {
        if (isPrintableType(mimeTypeHint)) {
            openPreview(source, uri, mimeTypeHint);
            return;
        }
        String name = UriResolver.getFileName(this, uri);
        String extensionType = null;
        // A null name or a name without a dot gives -1 and skips the extension lookup.
        // "archive.tar.gz" yields "gz", because only the text after the last dot counts.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            extensionType = PrintHandSettings.getMimeTypeForExtension(extension);
        }
        if (isPrintableType(extensionType)) {
            openPreview(source, uri, extensionType);
            return;
        }
        // Determine the type from the content itself, off the main thread.
        new Thread(
                () -> sniffContentType(uri, source, mimeTypeHint, name),
                "ContentSniffer").start();
    }

    /**
     * The first match wins: image, then plain text, then HTML. Any other type that passed
     * isPrintableType, including those that isSupportedMimeType accepts, goes to the PDF preview.
     */
    private void openPreview(String source, Uri uri, String mimeType) {
        if (PrintHandSettings.isImageMimeType(mimeType)) {
            ActivityPreviewImages.startWithUri(this, source, uri);
        } else if (PrintHandSettings.isPlainTextMimeType(mimeType)) {
            ActivityPreviewText.start2(this, source, uri);
        } else if (PrintHandSettings.isHtmlMimeType(mimeType)) {
            ActivityPreviewHtml.startHtmlPreview(this, source, uri);
        } else {
            ActivityPreviewFilesPDF.show(this, source, uri);
        }
    }

    private void setToolbarLogo() {
        ImageView logo = (ImageView) findViewById(viewIds.toolbar_logo);
        if (logo != null) {
            logo.setImageResource(drawableIds.toolbar_logo);
        }
    }
    /**
     * Builds one tile. The identifier goes into the tag, which onMenuItemClicked reads back, and
     * order is passed to the view for the later sort.
     */
    private PrinterItemView createMenuItemView(String identifier, int resIdIcon, String title, int order) {
        PrinterItemView printerItemView = new PrinterItemView(this, resIdIcon, title, null, order);
        printerItemView.setTag(identifier);

        if (!fillLayout) {
            printerItemView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT,
                    1));
        }

        // Pads each tile horizontally by the larger of the system-bar and display-cutout insets on
        // each side, so content clears both. For example, a left bar inset of 0 and a cutout of 80
        // give a left padding of 80. Top and bottom padding are kept.
        ViewCompat.setOnApplyWindowInsetsListener(printerItemView, (target, insets) -> {
            Insets gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            int left = Math.max(gestureInsets.left, cutoutInsets.left);
            int right = Math.max(gestureInsets.right, cutoutInsets.right);

            target.setPadding(left,
                    target.getPaddingTop(),
                    right,
                    target.getPaddingBottom());
            return insets;
        });
        return printerItemView;
    }
    private String[] getMenuIds() {
        return MenuDatabaseHelper.MENU_IDS;
    }

    /**
     * Builds an HTML anchor from two string resources, the URL as href and the label as text, for
     * the terms dialog's links line.
     */
    private String linkHtml(int urlRes, int labelRes) {
        return String.format(
                "<a href=\"%1s\">%2s</a>",
                new Object[]{getString(urlRes), getString(labelRes)}
        );
    }

    /**
     * Makes sure the menu table has a row for identifier and adds a tile if that row is enabled. A
     * missing row is inserted at order: rows at that position or later first move down by one,
     * then the new row is stored with the default enabled flag. For an existing row, column 2
     * holds the enabled flag (1 means enabled) and column 1 the stored position, which replaces
     * order for the tile.
     */
    private void addMenuItem(String identifier, int order) {
        boolean enabledByDefault = MenuDatabaseHelper.isEnabledByDefault(identifier);
        boolean enabled = enabledByDefault;
        Cursor cursor = database.query(
                "printhand_menu",
                null,
                "id=?",
                new String[]{identifier},
                null,
                null,
                null,
                null
        );
        if (!cursor.moveToFirst()) {
            // With rows at positions 0,1,2 and order 1, the rows become 0,2,3 and the new row
            // takes 1.
            database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= " + order + ";");
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", identifier);
            contentValues.put("position", Integer.valueOf(order));
            contentValues.put("enabled", Boolean.valueOf(enabled));
            database.insert("printhand_menu", null, contentValues);
        } else {
            enabled = cursor.getInt(2) == 1;
            if (enabled) {
                order = cursor.getInt(1);
            }
        }

        if (enabled) {
            // Icon and title come from UriResolver's maps. An id missing from either map would
            // throw on intValue().
            menuViews.add(createMenuItemView(
                    identifier,
                    UriResolver.MENU_ICONS.get(identifier).intValue(),
                    getString(UriResolver.MENU_TITLES.get(identifier).intValue()),
                    order));
        }
        cursor.close();
    }

    /**
     * Rebuilds the tile row from scratch. Positions count only sources the settings enable. For
     * example, with files on, gmail off and contacts on, files gets 0 and contacts gets 1. Each id
     * then goes through addMenuItem against the database opened here.
     */
    private void rebuildMenu() {
        menuViews = new ArrayList();
        database = dbHelper.getWritableDatabase();
        PrintHandSettings settings = ((App) getApplicationContext()).getAppSettings();
        int position = -1;
        for (String id : getMenuIds()) {
            if (isMenuEnabled(id, settings)) {
                position += 1;
                addMenuItem(id, position);
            }
        }

        if (database != null) {
            database.close();
        }
        // The sort happens before "more" is appended, so "more" is always the last tile. Its
        // Integer.MAX_VALUE order would keep it last anyway.
        Collections.sort(menuViews);
        if (SettingsActivity.getMenuItems(settings, false).contains(SettingsActivity.Page.MENU)) {
            menuViews.add(createMenuItemView(
                    "more",
                    drawableIds.menu_more,
                    getString(ResourceIds.menu_more),
                    Integer.MAX_VALUE));
        }

        // Old tiles are removed before the new ones are added, so repeated rebuilds do not
        // duplicate tiles.
        ViewGroup container = (ViewGroup) findViewById(viewIds.menu_container);
        container.removeAllViews();
        for (View view : (ArrayList<View>) menuViews) {
            view.setOnClickListener(itemClickListener);
            container.addView(view);
        }
    }

    /**
     * Returns false for null, so a missing hint or an unknown extension falls through to the next
     * detection step.
     */
    private static boolean isPrintableType(String type) {
        return type != null && (PrintHandSettings.isImageMimeType(type)
                || PrintHandSettings.isPlainTextMimeType(type)
                || PrintHandSettings.isHtmlMimeType(type)
                || PrintHandSettings.isSupportedMimeType(type));
    }

    /**
     * Maps each menu id to its settings switch. Any id not listed returns false, and rebuildMenu
     * skips it.
     */
    private boolean isMenuEnabled(String id, PrintHandSettings settings) {
        switch (id) {
            case "files":
                return settings.isFilesSourceEnabled();
            case "gmail":
                return settings.isGmailSourceEnabled();
            case "emails":
                return settings.isMailSourceEnabled();
            case "contacts":
                return settings.isContactsSourceEnabled();
            case "messages":
                return settings.isMessagesSourceEnabled();
            case "call_log":
                return settings.isCallLogSourceEnabled();
            case "calendar":
                return settings.isCalendarSourceEnabled();
            case "gallery":
                return settings.isImagesSourceEnabled();
            case "web_pages":
                return settings.isWebSourceEnabled();
            case "scan":
                return settings.isScanEnabled();
            case "facebook":
                return settings.isFacebookSourceEnabled();
            case "google_docs":
                return settings.isDriveSourceEnabled();
            case "box":
                return settings.isBoxSourceEnabled();
            case "dropbox":
                return settings.isDropboxSourceEnabled();
            case "skydrive":
                return settings.isOneDriveSourceEnabled();
            case "clipboard":
                return settings.isClipboardSourceEnabled();
            default:
                return false;
        }
    }

    @Override
    protected boolean isWideLayout() {
        return true;
    }
    /**
     * Defaults to true, so a fresh install counts as not yet confirmed.
     */
    private boolean isTermsNotConfirmed() {
        return prefs.getBoolean("terms_not_confirmed", true);
    }

    /**
     * The activity handles this configuration change itself, so the footer, the logo and the tile
     * views are refreshed here rather than through recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        navigator.refresh();
        setToolbarLogo();
        rebuildMenu();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(layoutIds.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setSupportActionBar((Toolbar) findViewById(viewIds.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        Toolbar toolbar = (Toolbar) findViewById(viewIds.toolbar);
        toolbar.setNavigationIcon(drawableIds.navigation_icon);
        toolbar.setNavigationContentDescription(ResourceIds.app_name);
        // A null listener means tapping the navigation icon does nothing.
        toolbar.setNavigationOnClickListener(null);
        setTitle(ResourceIds.app_name);

        // The premium button is inflated into the toolbar and starts hidden; applyPremiumState
        // decides when it appears.
        premiumButtonView = getLayoutInflater().inflate(layoutIds.toolbar_premium_button, toolbar, false);
        premiumButtonView.findViewById(viewIds.premium_button).setOnClickListener(view ->
                onPurchaseClicked(view));
        premiumButtonView.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT and 17 is Gravity.CENTER, so the button is centred in the toolbar at
        // its natural size.
        toolbar.addView(premiumButtonView, new Toolbar.LayoutParams(-2, -2, 17));

        navigator = new PrinterFooter(this, (ViewGroup) findViewById(viewIds.printer_footer));

        // The bottom-inset padding is only applied when the layout contains the marker view. The
        // target view then gets the system bars' bottom inset as its bottom padding.
        if (findViewById(viewIds.bottom_inset_marker) != null) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(viewIds.bottom_inset_target), (view, insets) -> {
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), ime.bottom);
                return insets;
            });
        }
        // The helper must exist before rebuildMenu, which opens its writable database.
        dbHelper = new MenuDatabaseHelper(this);
        rebuildMenu();

        // The terms dialog appears only when settings require it and the preference is still
        // unconfirmed. Otherwise the activity registers with the helper registry at once; with the
        // dialog, registration waits for onTermsAccepted.
        if (((App) getApplication()).getAppSettings().isTermsConfirmationRequired() && isTermsNotConfirmed()) {
            View content = View.inflate(this, layoutIds.dialog_terms, null);
            ((TextView) content.findViewById(viewIds.version_text)).setText(getString(ResourceIds.app_name) + " " + "14.9.7");

            // The links read "first | second", with " | optional" added when settings enable the
            // refund link.
            StringBuilder links = new StringBuilder();
            links.append(linkHtml(ResourceIds.first_link_url, ResourceIds.first_link_label));
            links.append(" | ");
            links.append(linkHtml(ResourceIds.second_link_url, ResourceIds.second_link_label));
            if (((App) getApplication()).getAppSettings().showsRefundLink()) {
                links.append(" | ");
                links.append(linkHtml(ResourceIds.optional_link_url, ResourceIds.optional_link_label));
            }

            TextView linksView = (TextView) content.findViewById(viewIds.links_text);
            linksView.setText(HtmlCompat.fromHtml(links.toString(), 0));
            // LinkMovementMethod makes the anchors from fromHtml clickable.
            linksView.setMovementMethod(LinkMovementMethod.getInstance());

            ((TextView) content.findViewById(viewIds.copyright_text)).setText(
                    getString(ResourceIds.copyright_notice,
                            String.valueOf(Calendar.getInstance().get(1)),
                            getString(ResourceIds.app_name)));

            // The positive "exit" button has no handler and only dismisses. Because the dialog
            // cannot be cancelled, dismissal comes only from a button, and the dismiss listener
            // then finishes the activity unless accept cleared the preference.
            Dialog dialog = new AlertDialogBuilder(this)
                    .setView(content)
                    .setPositiveButton(ResourceIds.exit, null)
                    .setNeutralButton(ResourceIds.accept, (dlg, which) -> onTermsAccepted(dlg, which))
                    .setCancelable(false)
                    .create();
            dialog.setOnDismissListener(dlg -> onTermsDismissed(dlg));
            dialog.show();
        } else {
            ((App) getApplication()).getHelperRegistry().register(this);
        }
    }

    /**
     * Adds one item per settings page with id 100 plus its index. The test page (id 3) goes just
     * before SETTINGS, or after all pages if SETTINGS is absent, and exit (id 2) comes last when
     * enabled. For example, [MENU, SETTINGS] gives MENU (100, order 1), test (3, order 2),
     * SETTINGS (101, order 3) and exit (2, order 4).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PrintHandSettings settings = ((App) getApplicationContext()).getAppSettings();
        // With the options menu disabled the list is empty, so only the test page and maybe exit
        // are added.
        menuItems = settings.isOptionsMenuEnabled() ? SettingsActivity.getMenuItems(settings, false) : new ArrayList();
        int itemIndex = 0;
        int menuId = 1;
        while (itemIndex < menuItems.size()) {
            if (menuItems.get(itemIndex) == SettingsActivity.Page.SETTINGS) {
                menu.add(0, 3, menuId, ResourceIds.test_page);
                menuId += 1;
            }
            menu.add(0, itemIndex + 100, menuId, ((SettingsActivity.Page) menuItems.get(itemIndex)).getTitleRes());
            itemIndex += 1;
            menuId += 1;
        }

        if (!menuItems.contains(SettingsActivity.Page.SETTINGS)) {
            menu.add(0, 3, menuId, ResourceIds.test_page);
            menuId += 1;
        }
        if (settings.isExitMenuItemEnabled()) {
            menu.add(0, 2, menuId, ResourceIds.exit);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 3) {
            ActivityPreviewTest.startTestPreview(
                    this, "menu",
                    ((App) getApplication()).getDocumentEngine().getCurrentPrinter());
            return true;
        } else if (menuItem.getItemId() == 2) {
            // Exit goes to the home screen with a HOME intent rather than finishing the activity.
            startActivity(new Intent("android.intent.action.MAIN")
                    .addCategory("android.intent.category.HOME")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        } else if (menuItem.getItemId() < 100 || menuItem.getItemId() >= menuItems.size() + 100) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            SettingsActivity.open(this, (SettingsActivity.Page) menuItems.get(menuItem.getItemId() - 100));
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplicationContext()).getPurchaseManager().removeListener(subscriptionListener);
    }

    /**
     * Applies the purchase state to the toolbar. The title gets the badge only when the flag is
     * true and the license is not PREMIUM. The premium button is visible, and the title hidden,
     * only when the flag is false and the license is not PREMIUM; the premium_banner view uses the
     * same condition. Always returns Unit so it fits the Kotlin listener type, and any exception
     * is reported instead of thrown.
     */
    private Unit applyPremiumState(Boolean available) {
        try {
            LicenseType purchaseType = ((App) getApplicationContext()).getPurchaseManager().getLicenseType();
            boolean purchased = purchaseType == LicenseType.PREMIUM;
            setTitle(available.booleanValue() && !purchased
                    ? getString(ResourceIds.app_name) + " · " + getString(ResourceIds.title_badge)
                    : getString(ResourceIds.app_name));
            boolean showPremiumButton = available.booleanValue() || purchased;
            boolean visibleNow = !showPremiumButton;
            if (premiumButtonView != null) {
                premiumButtonView.setVisibility(visibleNow ? View.VISIBLE : View.GONE);
            }
            View termsView = findViewById(viewIds.premium_banner);
            if (termsView != null) {
                termsView.setVisibility(showPremiumButton ? View.GONE : View.VISIBLE);
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true ^ visibleNow);
            }
        } catch (Exception e) {
            AppLog.report(e);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();
        navigator.refresh();
        // Invoking the listener with the current state first brings the UI up to date right away;
        // adding it afterwards then delivers later changes.
        subscriptionListener.invoke(((App) getApplicationContext()).getPurchaseManager().isAvailable());
        ((App) getApplicationContext()).getPurchaseManager().addListener(subscriptionListener);
        // Rebuilding here picks up changes made while another screen was on top; the flag is
        // cleared only after the rebuild.
        if (rebuildPending) {
            rebuildMenu();
            rebuildPending = false;
        }
    }

    @Override
    public void onPrinterChanged() {
        navigator.refresh();
    }

    private void onWebPageChosen(WebSitePickerActivity.PageIntentContract.PageResult result) {
        if (result == null) {
            return;
        }
        // Both the page URL and the result URI are passed, so the HTML preview gets a title from
        // the URL as well as the content.
        ActivityPreviewHtml.startHtmlPreviewWithTitle(this, "web_pages", result.getUrl(), result.getUri());
    }

    private void onGoogleDocChosen(GoogleDrivePickerActivity.IntentBuilder.FileSelection result) {
        if (result != null) {
            openPickedFile("google_docs", result.getUri(), result.getMimeType());
        }
    }

    private void onBoxFileChosen(BoxPickerActivity.FilePickContract.PickedFile result) {
        if (result != null) {
            openPickedFile("box", result.getUri(), result.getMimeType());
        }
    }

    private void onOneDriveFileChosen(OneDrivePickerActivity.PickerContract.PickerResult result) {
        if (result != null) {
            openPickedFile("skydrive", result.getUri(), result.getMimeType());
        }
    }

    private void onDropboxFileChosen(DropboxPickerActivity.PickFileContract.PickResult result) {
        if (result != null) {
            openPickedFile("dropbox", result.getUri(), result.getMimeType());
        }
    }

    private void onFacebookImagesChosen(ArrayList<Uri> uris) {
        if (uris != null) {
            ActivityPreviewImages.startWithUris(this, "facebook", uris);
        }
    }

    private void onClipboardChosen(ClipboardPickerActivity.PickClipboardContract.ClipboardResult result) {
        if (result != null) {
            openPickedFile("clipboard", result.getUri(), result.getMimeType());
        }
    }

    /**
     * The special type "printhand/gmail_messages" marks whole messages, which open in the message
     * preview; any other type goes through openPickedFile's type detection. getMimeType() is
     * dereferenced, so a result must carry a type.
     */
    private void onGmailChosen(GmailPickerActivity.PickerContract.PickerResult result) {
        if (result != null) {
            if (result.getMimeType().equals("printhand/gmail_messages")) {
                ActivityPreviewGmail.startGmailPreview(
                        this,
                        "gmail",
                        result.getUri());
            } else {
                openPickedFile("gmail", result.getUri(), result.getMimeType());
            }
        }
    }

    private void onEmailChosen(EmailPickerActivity.EmailPickerContract.PickerResult result) {
        if (result != null) {
            // Email messages marked "printhand/email_messages" use the same message preview as
            // Gmail, under the "emails" source.
            if (result.getMimeType().equals("printhand/email_messages")) {
                ActivityPreviewGmail.startGmailPreview(
                        this,
                        "emails",
                        result.getUri());
            } else {
                openPickedFile("emails", result.getUri(), result.getMimeType());
            }
        }
    }

    private void onMenuItemClicked(View view) {
        // The tag is the identifier set in createMenuItemView; views without a tag are ignored.
        String identifier = (String) view.getTag();
        if (identifier == null) {
            return;
        }
        switch (identifier) {
            case "files":
                filesPicker.launch(null);
                return;
            case "gmail":
                gmailPicker.launch(null);
                return;
            case "emails":
                emailPicker.launch(null);
                return;
            case "contacts":
                contactsPicker.launch(null);
                return;
            case "messages":
                messagesPicker.launch(null);
                return;
            case "call_log":
                callLogPicker.launch(null);
                return;
            case "calendar":
                calendarPicker.launch(null);
                return;
            case "gallery":
                galleryPicker.launch(null);
                return;
            case "web_pages":
                webPicker.launch(null);
                return;
            case "scan":
                ScanActivity.start(this);
                return;
            case "facebook":
                facebookPicker.launch(null);
                return;
            case "google_docs":
                googleDocsPicker.launch(null);
                return;
            case "box":
                boxPicker.launch(null);
                return;
            case "dropbox":
                dropboxPicker.launch(null);
                return;
            case "skydrive":
                oneDrivePicker.launch(null);
                return;
            case "clipboard":
                // The clipboard is checked before the picker starts: a missing service, no primary
                // clip or a clip with zero items shows the empty-clipboard dialog instead.
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData =
                        clipboard != null && clipboard.hasPrimaryClip()
                                ? clipboard.getPrimaryClip()
                                : null;
                if (clipData == null || clipData.getItemCount() == 0) {
                    new AlertDialogBuilder(this)
                            .setTitle(ResourceIds.clipboard_empty_title)
                            .setMessage(ResourceIds.clipboard_empty_message)
                            .setNeutralButton(
                                    ResourceIds.ok,
                                    null)
                            .show();
                } else {
                    clipboardPicker.launch(null);
                }
                return;
            case "more":
                // The "more" tile opens the settings page for arranging the menu instead of a
                // picker.
                SettingsActivity.open(this, SettingsActivity.Page.MENU);
                return;
            default:
                return;
        }
    }
}
