package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.printing.EngineTestSupport;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentWelcome;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PrinterStandIn;

/**
 * The printer setup wizard, started from the welcome dialog, walked through its Wi-Fi
 * step (the printer stand-in added by address in its printer list), its driver choice and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test and closed in stop.
     */
    private final PrinterStandIn standIn = new PrinterStandIn();

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    @Test
    public void setupWizard_fromWelcomeThroughWifiDriverAndFinish() throws Exception {
        int port = standIn.startRaw(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The welcome dialog is shown on a bare FragmentActivity. Its neutral button starts the
        // wizard, which Robolectric records instead of launching.
        new DialogFragmentWelcome().show(host.getSupportFragmentManager(), "welcome");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityWizard.class.getName(), started.getComponent().getClassName());

        // Builds the wizard from the recorded intent, so it gets whatever extras the welcome
        // dialog put in.
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, started).setup().get();
        ((RadioButton) wizard.findViewById(R.id.wifi)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Wi-Fi choice leads to the wifi step, whose printer list carries the add-by-address
        // button used next.
        assertEquals("wifi", step(wizard));

        wizard.findViewById(R.id.addPrinterButton).performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("stand-in");
        ((EditText) form.findViewById(R.id.printer_host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.printer_port)).setText(String.valueOf(port));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Adding the printer moves the wizard on by itself. The wait ends on any step other than
        // wifi, and the next line demands that it be finish.
        EngineTestSupport.waitFor(20000, () -> !"wifi".equals(step(wizard)));
        assertEquals("finish", step(wizard));
        assertEquals("stand-in", app.getDocumentEngine().getCurrentPrinter().getName());

        // The driver step, as the wizard shows it when no driver fits: the generic driver is set up.
        wizard.showStep("choose_driver");
        shadowOf(Looper.getMainLooper()).idle();
        // Next with no driver choice made leaves the wizard on choose_driver.
        wizard.findViewById(R.id.wizard_next).performClick();
        assertEquals("choose_driver", step(wizard));
        ((RadioButton) wizard.findViewById(R.id.use_generic)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        // Setting up the generic driver completes later, so the test waits until the finish step
        // shows.
        EngineTestSupport.waitFor(10000, () -> "finish".equals(step(wizard)));
        wizard.findViewById(R.id.wizard_next).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(1, shadowOf(wizard).getResultCode());
        assertEquals("stand-in", app.getDocumentEngine().getCurrentPrinter().getName());
    }

    @Test
    public void setupWizard_remoteStepListsPrintersOnlineAndOffersAnotherWay() {
        // The engine is put online before the wizard starts, so the remote step has its printer
        // list.
        EngineTestSupport.goOnline();
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
        ((RadioButton) wizard.findViewById(R.id.somewhere_else)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("remote", step(wizard));
        // In this step the list panel shows and the settings button is hidden.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.list_panel).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.settings_button).getVisibility());
        // The printer list of the step, in the Wi-Fi mode (a printer can be added by address).
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.details).findViewById(R.id.addPrinterButton).getVisibility());

        // The button for a printer missing from the list leads to business_no_printer. Choosing
        // another way of printing from there leads to connection.
        wizard.findViewById(R.id.dont_see_my_printer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("business_no_printer", step(wizard));
        ((RadioButton) wizard.findViewById(R.id.another_printing)).setChecked(true);
        wizard.findViewById(R.id.wizard_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connection", step(wizard));
    }

    /**
     * The fragment in wizard_step must exist and carry arguments: findFragmentById gives null when
     * there is none, and requireArguments throws when arguments are missing.
     */
    private static String step(ActivityWizard wizard) {
        Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_step);
        return step.requireArguments().getString("step");
    }
}
