package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.core.Printer;
import app.printing.EngineTestSupport;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.WindowsSharedPrinterPickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.SambaShare;

/**
 * Windows shares: a printer shared by a Windows host (samba on loopback) is found
 * by the printer screen's Windows share picker, and by the older Windows share screen, and becomes
 * the current printer.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowsShareTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set inside each test, so stop closes it only when a test got as far as creating it.
     */
    private SambaShare samba;

    @After
    public void stop() {
        if (samba != null) {
            samba.close();
        }
    }

    @Test
    public void addPrinter_windowsSharePrinterFoundOnSambaBecomesCurrent() throws Exception {
        samba = new SambaShare();
        // Port 445 is the standard SMB port, and labels and docs are the served names.
        samba.start(445, "labels", "docs");
        ActivityPrinter screen = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
        // The smb entry is found by its view tag and opens the picker for a result.
        screen.getWindow().getDecorView().findViewWithTag("smb").performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WindowsSharedPrinterPickerActivity.class.getName(), started.intent.getComponent().getClassName());

        WindowsSharedPrinterPickerActivity picker = Robolectric.buildActivity(WindowsSharedPrinterPickerActivity.class, started.intent).setup().get();
        // The picker's first content view holds, by position, the host field, the search button
        // and the result list.
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) content.getChildAt(0)).setText("127.0.0.1");
        content.getChildAt(1).performClick();
        ListView list = (ListView) content.getChildAt(2);
        EngineTestSupport.waitFor(20000, () -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        // Only labels is listed, although docs is served as well.
        assertEquals("labels", list.getItemAtPosition(0));
        list.performItemClick(list, 0, 0);
        assertTrue(picker.isFinishing());

        // Robolectric does not deliver activity results itself, so the picker's result intent is
        // handed to the screen here.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The share names no model, so the screen offers the generic driver.
        EngineTestSupport.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the generic driver lets the screen set up the printer and close.
        EngineTestSupport.waitFor(10000, screen::isFinishing);
        Printer current = app.getDocumentEngine().getCurrentPrinter();
        assertEquals("labels", current.getName());
    }

    @Test
    public void printerDetails_windowsShareScreenFindsSambaPrinterAndSetsItUp() throws Exception {
        samba = new SambaShare();
        samba.start(445, "labels", "docs");
        EngineTestSupport.goOnline();
        Intent intent = new Intent(app, ActivityPrinterDetails.class).putExtra("type", "smb");
        ActivityPrinterDetails screen = Robolectric.buildActivity(ActivityPrinterDetails.class, intent).setup().get();
        screen.findViewById(R.id.btn_add).performClick();
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Button ok = add.getButton(DialogInterface.BUTTON_POSITIVE);
        ((EditText) add.findViewById(R.id.host)).setText("WORKGROUP");
        ((EditText) add.findViewById(R.id.path)).setText("127.0.0.1/share");
        // With a share path after the address, the OK button stays disabled; the bare address
        // enables it.
        assertFalse(ok.isEnabled());
        ((EditText) add.findViewById(R.id.path)).setText("127.0.0.1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After OK, the details screen lists both served names, found some time later, so the test
        // waits for them.
        ListView list = screen.findViewById(android.R.id.list);
        EngineTestSupport.waitFor(20000, () -> position(list, "labels") >= 0);
        assertTrue(position(list, "docs") >= 0);
        int printer = position(list, "labels");
        // Clicks the labels row using a row view made by the adapter. The screen then sets the
        // printer up, finishes with result code 1, and leaves an SMB transport on the current
        // printer.
        list.performItemClick(list.getAdapter().getView(printer, null, list), printer, printer);
        EngineTestSupport.waitFor(10000, screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());
        Printer current = app.getDocumentEngine().getCurrentPrinter();
        assertEquals("labels", current.getName());
        assertTrue(current.getTransport() instanceof app.target.SmbTarget);
    }

    /** Where the list shows an entry of this name, or -1. */
    private static int position(ListView list, String name) {
        // Printer items are matched by name and any other item by String.valueOf, so a null item
        // compares as "null". The first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof Printer ? ((Printer) item).getName() : String.valueOf(item))) {
                return i;
            }
        }
        return -1;
    }
}
