package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import app.core.Printer;
import app.printing.EngineTestSupport;
import app.storage.PrinterStorage;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PrinterStandIn;
import util.LabelPair;

/**
 * The older printer details screen (ActivityPrinterDetails with the Wi-Fi list) adds the
 * printer stand-in by its address, sets it up as the current printer, and the printer keeps an
 * option changed on it; then the rules of the address entered and of its connection check.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterDetailsTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final PrinterStandIn standIn = new PrinterStandIn();

    @After
    public void stop() throws Exception {
        standIn.close();
    }

    @Test
    public void printerDetails_addsStandInByAddressAndKeepsOptionChange() throws Exception {
        int port = standIn.startRaw(0);
        ActivityPrinterDetails activity = addByAddress(0, String.valueOf(port), "");
        EngineTestSupport.waitFor(20000, activity::isFinishing);
        // The screen finishes on its own once the printer is added and set up, and result code 1
        // is what it reports then.
        assertEquals(1, shadowOf(activity).getResultCode());
        Printer printer = app.getDocumentEngine().getCurrentPrinter();
        assertEquals("stand-in", printer.getName());
        assertEquals("pdl://127.0.0.1:" + port, printer.getComment());
        assertNotNull(printer.getDriver());

        // The first option the driver lists. Its first() holds the values, and the last of them is
        // applied, so the chosen value always comes from the driver's own list.
        LabelPair<List, Object> option = (LabelPair) printer.getDriver().optionPairs(app).get(0);
        Object other = option.first().get(option.first().size() - 1);
        printer.applyOptions(Collections.singletonList((options.AttributeOption.OptionValue) other));
        // Reloads the current printer from storage, so the check shows that the applied option was
        // written out and not only kept on the in-memory printer.
        Printer saved = PrinterStorage.loadCurrent(app, app.getDocumentEngine());
        assertEquals(printer.getChosenOptions(), saved.getChosenOptions());
        assertTrue(saved.getChosenOptions().containsValue(((options.AttributeOption.OptionValue) other).name));
    }

    @Test
    public void printerDetails_pathGetsLeadingSlash() throws Exception {
        int port = standIn.startLpd(0, "queue");
        ActivityPrinterDetails activity = addByAddress(1, String.valueOf(port), "queue");
        EngineTestSupport.waitFor(20000, activity::isFinishing);
        assertEquals("lpd://127.0.0.1:" + port + "/queue", app.getDocumentEngine().getCurrentPrinter().getComment());
    }

    @Test
    public void printerDetails_unreachableAddressShowsErrorAndReopensForm() throws Exception {
        int closed = standIn.startRaw(0);
        standIn.close();
        ActivityPrinterDetails activity = addByAddress(0, String.valueOf(closed), "");
        String error = app.getString(R.string.error_adding_printer);
        // Waits for any shown dialog whose message begins with the add-error text; startsWith
        // allows more detail after it.
        EngineTestSupport.waitFor(20000, () -> shownMessages().stream().anyMatch(m -> m.startsWith(error)));
        List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The dialog shown just before the last one is taken as the form. It must still hold the
        // typed host and name, and the screen must stay open.
        AlertDialog form = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.printer_host)).getText().toString());
        assertEquals("stand-in", ((EditText) form.findViewById(R.id.printer_name)).getText().toString());
        assertTrue(!activity.isFinishing());
    }

    /**
     * Collects the message texts of every dialog shown so far, in order, skipping dialogs that
     * have no android.R.id.message view.
     */
    private static List<String> shownMessages() {
        List<String> messages = new java.util.ArrayList<>();
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    /** Opens the Wi-Fi printer screen and adds a printer of this type (spinner position) at this loopback port and path. */
    private ActivityPrinterDetails addByAddress(int type, String port, String path) throws Exception {
        Intent intent = new Intent(app, ActivityPrinterDetails.class).putExtra("type", "wifi");
        ActivityPrinterDetails activity = Robolectric.buildActivity(ActivityPrinterDetails.class, intent).setup().get();
        activity.findViewById(R.id.addPrinterButton).performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("stand-in");
        ((Spinner) form.findViewById(R.id.printer_type)).setSelection(type);
        // Runs the main looper so the form's reaction to the type change is done before the
        // address fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.printer_host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.printer_port)).setText(port);
        ((EditText) form.findViewById(R.id.printer_path)).setText(path);
        // Confirms the form. The add and connection check finish later, so callers wait on the
        // outcome.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }
}
