package com.torrofen.printhand;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The kinds of printer the setup wizard offers: those the device has the hardware for and the
 * managed restrictions allow.
 */
public class PrinterCapabilities {
    private final PackageManager packages;
    private final RestrictionPolicy policy;

    public PrinterCapabilities(Context context, RestrictionPolicy policy) {
        this.packages = context.getPackageManager();
        this.policy = policy;
    }

    public boolean hasWifi() {
        return packages.hasSystemFeature(PackageManager.FEATURE_WIFI) && policy.isPrintersNetwork();
    }

    public boolean hasSmb() {
        return packages.hasSystemFeature(PackageManager.FEATURE_WIFI) && policy.isPrintersWindowsShared();
    }

    public boolean hasBluetooth() {
        return packages.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && policy.isPrintersBluetooth();
    }

    public boolean hasWifiDirect() {
        return packages.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) && policy.isPrintersWifiDirect();
    }

    public boolean hasUsb() {
        return packages.hasSystemFeature(PackageManager.FEATURE_USB_HOST) && policy.isPrintersUsb();
    }

    /** Printers elsewhere, through a business print service (the printer screen's business printers). */
    public boolean hasRemote() {
        return policy.isPrintersPrinthandRemote();
    }
}
