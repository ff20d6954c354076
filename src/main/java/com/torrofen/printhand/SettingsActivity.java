/*
 * Builds one settings page from the intent that starts it: open stores the page's name, and
 * onCreate reads it back, sets the title and puts the matching fragment into the content area.
 * getMenuItems decides which pages callers may offer. The report item in the options menu builds a
 * report dialog. Screenshots picked through that dialog come back to it through the report field,
 * and its send action hands the note and screenshots to a coroutine.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.services.SettingsManager;
import com.torrofen.printhand.ui.FragmentSettingsDashboard;

import java.util.ArrayList;
import java.util.List;

import app.menu.MenuOrderFragment;
import app.menu.ScreenshotAttachmentsView;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Hosts one settings page: the order and visibility of the home screen's sources (MENU) or the
 * settings dashboard (SETTINGS), whose categories open in their own screens. Its menu sends a report.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Each page carries the string resource that onCreate sets as the screen title.
     */
    public enum Page {
        MENU(R.string.menu_customize),
        SETTINGS(R.string.settings);

        private final int titleRes;

        Page(int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /** Gives the text of a report's outcome (sent or failed) to show. */
    public static class ReportHandler {
        /**
         * Keeps the context it is given (here the activity) to resolve the strings for a report's
         * outcome.
         */
        private final Context context;

        public ReportHandler(Context context) {
            this.context = context;
        }

        public CharSequence text(int resId) {
            return context.getText(resId);
        }
    }

    /** Set when the settings serve the system print service, which has no home screen sources. */
    public boolean isSystemPrintService;

    /** The report dialog the menu shows; the screenshots its add button picks come back to it. */
    private ScreenshotAttachmentsView report;
    /**
     * Registered while the activity is constructed, because the result API needs that before the
     * activity starts. The callback drops a null result. It also drops results when this instance
     * has opened no dialog, since report is not kept across recreation.
     */
    private final ActivityResultLauncher<Void> screenshotPicker = registerForActivityResult(
            new App.OpenMultipleDocumentsContract(), uris -> {
                if (uris != null && report != null) {
                    report.addUris(uris);
                }
            });

    /** The pages the settings offer; the source order only where there is a home screen. */
    public static List<Page> getMenuItems(PrintHandSettings settings, boolean isSystemPrintService) {
        // MENU always comes before SETTINGS. Example: for the system print service with settings
        // enabled, the list is just SETTINGS. When neither condition holds, the list is empty.
        List<Page> pages = new ArrayList<>();
        if (!isSystemPrintService && SettingsManager.isMenuCustomizeSettingAvailable()) {
            pages.add(Page.MENU);
        }
        if (settings.isSettingsEnabled()) {
            pages.add(Page.SETTINGS);
        }
        return pages;
    }

    public static void open(Activity activity, Page page) {
        // The page travels as its enum name so that onCreate can read it back with valueOf. This
        // intent never sets is_system_print_service, so screens opened here read false.
        activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("page", page.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSystemPrintService = getIntent().getBooleanExtra("is_system_print_service", false);
        Page page = Page.valueOf(getIntent().getStringExtra("page"));
        setContentView(R.layout.activity_settings);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setTitle(page.getTitleRes());
        // After recreation the fragment manager restores the fragment it already holds, so adding
        // one only on first creation avoids two stacked pages.
        if (savedInstanceState == null) {
            Fragment fragment = page == Page.MENU ? new MenuOrderFragment() : new FragmentSettingsDashboard();
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.send_report) {
            return super.onOptionsItemSelected(item);
        }
        // Every tap builds a new dialog and replaces report, so picker results reach the latest
        // dialog. Both callbacks are Kotlin functions, so they return Unit, and the send
        // callback's arguments are cast to the types sendReport takes.
        report = new ScreenshotAttachmentsView(getLayoutInflater(), () -> {
            screenshotPicker.launch(null);
            return Unit.INSTANCE;
        }, (note, uris) -> sendReport((String) note, (List<Uri>) uris));
        report.show();
        return true;
    }

    /** Sends the note and screenshots with this device's id; a toast tells the outcome. */
    private Unit sendReport(String note, List<Uri> uris) {
        App app = (App) getApplication();
        List<String> attachments = new ArrayList<>();
        for (Uri uri : uris) {
            attachments.add(uri.toString());
        }
        ReportHandler handler = new ReportHandler(this);
        // Runs in the application's scope rather than one of this activity. The block passes its
        // continuation on to the suspending sendReportToast.
        BuildersKt.launch(app.getAppScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) ->
                SendReportToastKt.sendReportToast(app, app.getDeviceInfo().getDeviceId(), note, attachments, handler, continuation));
        return Unit.INSTANCE;
    }
}
