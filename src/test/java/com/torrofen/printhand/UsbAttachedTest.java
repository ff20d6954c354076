/*
 * Checks that attaching a USB device that matches a saved USB printer makes that printer current
 * again and opens the home screen. The printer is built with ActivityPrinter.buildUsbJob, and then
 * another printer is made current. A matching device is registered with the USB manager, and
 * UsbAttachedActivity is started from the attach intent. Afterwards the App's PrinterManager is
 * checked for the saved printer.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.core.Printer;
import app.printing.PrinterManager;
import app.usb.LocalPrinters;

import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPrinter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A USB printer set up earlier is attached again and becomes the current printer. */
@RunWith(RobolectricTestRunner.class)
public class UsbAttachedTest {
    /**
     * The activity uses this same application's PrinterManager, which is why the test can read the
     * current printer after launch.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void usbPrinterAttached_becomesCurrentAndHomeOpens() {
        // The device has USB host support (the settings read it once, at the app's start).
        ReflectionHelpers.setField(app.getAppSettings(), "hasUsb", true);
        PrinterManager engine = app.getDocumentEngine();
        // Set up as the printer screen saves a USB printer, then another printer made current.
        Printer usb = ActivityPrinter.buildUsbJob(engine, new LocalPrinters.PrinterInfo("Label printer", 1536, 1208, "X1",
                0, 0, -1, 2, "", null, null, null, null));
        engine.setCurrentPrinter(usb);
        // A second printer is made current after the USB one, so the final assertSame passes only
        // if attaching the device switches back.
        engine.setCurrentPrinter(engine.createPrinter(6, Collections.singleton("socket://127.0.0.1:9"), "other", "other", "other"));

        // The device repeats the product name, the serial X1 and the two numbers given to the
        // printer info, in swapped argument order. The final assertion expects this to tie the
        // device to the saved printer.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 1536, 0, 0, 0, "Maker", "Label printer", "1.0",
                new UsbConfiguration[0], "X1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true flag tells Robolectric's USB manager that the app already holds permission for
        // this device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        // Proves that the manifest routes the attach intent to UsbAttachedActivity, not only that
        // the activity works when started directly.
        assertEquals(UsbAttachedActivity.class.getName(),
                app.getPackageManager().resolveActivity(attached, 0).activityInfo.name);

        // Only create() is run, so switching the printer, starting ActivityMain and finishing must
        // all happen during onCreate.
        UsbAttachedActivity activity = Robolectric.buildActivity(UsbAttachedActivity.class, attached).create().get();
        assertSame(usb, engine.getCurrentPrinter());
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
