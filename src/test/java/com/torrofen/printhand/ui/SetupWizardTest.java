package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.diagnostics.AppPreferences;
import app.printing.EngineTestSupport;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentWelcome;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GoogleDriveStandIn;
import stubs.PrinterStandIn;

/**
 * Job J31: the printer setup wizard, started from the welcome dialog, walked through its Wi-Fi
 * step (the printer stand-in added by address in its printer list), its driver choice and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final PrinterStandIn standIn = new PrinterStandIn();
    private GoogleDriveStandIn google;

    @After
    public void stop() throws Exception {
        standIn.close();
        if (google != null) {
            google.close();
        }
    }

    @Test
    public void setupWizard_J31_fromWelcomeThroughWifiDriverAndFinish() throws Exception {
        int port = standIn.startRaw(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new DialogFragmentWelcome().show(host.getSupportFragmentManager(), "welcome");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityWizard.class.getName(), started.getComponent().getClassName());

        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, started).setup().get();
        ((RadioButton) wizard.findViewById(R.id.wifi)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi", step(wizard));

        wizard.findViewById(R.id.addPrinterButton).performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("stand-in");
        ((EditText) form.findViewById(R.id.printer_host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.printer_port)).setText(String.valueOf(port));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EngineTestSupport.waitFor(20000, () -> !"wifi".equals(step(wizard)));
        assertEquals("finish", step(wizard));
        assertEquals("stand-in", app.getDocumentEngine().getCurrentPrinter().getName());

        // The driver step, as the wizard shows it when no driver fits: the generic driver is set up.
        wizard.showStep("choose_driver");
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.wizard_next).performClick();
        assertEquals("choose_driver", step(wizard));
        ((RadioButton) wizard.findViewById(R.id.use_generic)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        EngineTestSupport.waitFor(10000, () -> "finish".equals(step(wizard)));
        wizard.findViewById(R.id.wizard_next).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(1, shadowOf(wizard).getResultCode());
        assertEquals("stand-in", app.getDocumentEngine().getCurrentPrinter().getName());
    }

    @Test
    public void setupWizard_J31_remoteStepListsPrintersOnlineAndOffersAnotherWay() {
        EngineTestSupport.goOnline();
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
        ((RadioButton) wizard.findViewById(R.id.somewhere_else)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("remote", step(wizard));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.list_panel).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.settings_button).getVisibility());
        // The printer list of the step, in the Wi-Fi mode (a printer can be added by address).
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.details).findViewById(R.id.addPrinterButton).getVisibility());

        wizard.findViewById(R.id.dont_see_my_printer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("business_no_printer", step(wizard));
        ((RadioButton) wizard.findViewById(R.id.another_printing)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connection", step(wizard));
    }

    /** The Google cloud steps, shown by name as the wrong-print step shows the account step. */
    @Test
    public void setupWizard_J31_googleCloudSignInKeepsTheTokenThenListsOrOffersAnotherWay() throws Exception {
        // Google's sign-in: the stand-in's authorize page and token call.
        google = new GoogleDriveStandIn(folder.getRoot(), app.getString(R.string.google_client_id));
        String base = google.start();
        AppPreferences.get(app).edit().putString("google_auth_url", base + "/o/oauth2/v2/auth").putString("google_token_url", base + "/token").commit();
        EngineTestSupport.goOnline();
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
        wizard.showStep("google_cloud_acc");
        shadowOf(Looper.getMainLooper()).idle();

        // Without the accounts permission, adding an account signs in with Google.
        assertEquals(View.GONE, wizard.findViewById(R.id.accounts_panel).getVisibility());
        wizard.findViewById(R.id.add_account_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(wizard).getNextStartedActivityForResult();
        HttpURLConnection page = (HttpURLConnection) new URL(signIn.intent.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        shadowOf(wizard).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        EngineTestSupport.waitFor(10000, () -> "google_cloud".equals(step(wizard)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("cloudprint_refresh_token", "").length() > 0);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.list_panel).getVisibility());

        wizard.findViewById(R.id.dont_see_my_printer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("google_cloud_no_printer", step(wizard));
        ((RadioButton) wizard.findViewById(R.id.another_printing)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connection", step(wizard));
    }

    @Test
    public void setupWizard_J31_googleCloudAccountOfTheDeviceIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("other", "com.example"));
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
        wizard.showStep("google_cloud_acc");
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup accounts = wizard.findViewById(R.id.accounts_panel);
        assertEquals(1, accounts.getChildCount());
        assertEquals("ann@example.com", ((TextView) accounts.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
        accounts.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("GoogleCloudAccount", null));
        assertEquals("google_cloud", step(wizard));
    }

    private static String step(ActivityWizard wizard) {
        Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_step);
        return step.requireArguments().getString("step");
    }
}
