/*
 * Decides which printer discovery types the app offers, using static checks that read the
 * restriction preferences and PrintHand's campaign ID. Each check returns false when its
 * restriction flag is true or the campaign ID is in its excluded set. Some also look at the
 * platform: Bluetooth and SMB check os.name, and USB ends with PrintHand.checkUSB. A restriction
 * key that is absent reads as false, so that discovery type stays enabled.
 */
package com.torrofen.printhand.services;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class PrintersTypesManager {
    
    public static boolean isWiFiDiscoverAvailable() {
        // Wi-Fi is turned off by the "printersWiFi" restriction or by one campaign ID.
        boolean printersWiFiRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersWiFi", false);
        return !(printersWiFiRestriction || PrintHand.getCampaignID().equals("gd"));
    }
    
    public static boolean isBluetoothDiscoverAvailable() {
        // Any exception, including a missing or unreadable version file, is reported and the
        // method falls through to return true.
        try {
            boolean blackberryBT = true;
            String os_name = System.getProperty("os.name");
            // Only when os.name is "qnx" is the first line of /etc/os.version compared with
            // "10.2.1". Versions below that turn Bluetooth off.
            if (os_name != null && os_name.equals("qnx")) {
                File file = new File("/etc/os.version");
                BufferedReader bufReader = null;
                try {
                    bufReader = new BufferedReader(new FileReader(file));
                    blackberryBT = UIUtils.compareVersionStrings(bufReader.readLine(), "10.2.1") >= 0;
                } finally {
                    // The reader is closed in finally, even when reading or comparing throws.
                    if (bufReader != null) {
                        bufReader.close();
                    }
                }
            }
            
            if (!blackberryBT ||
                    PrintHand.getCampaignID().equals("knox") || 
                    PrintHand.getCampaignID().equals("denovix") || 
                    PrintHand.getCampaignID().equals("gd") || 
                    PrintHand.getRestictionsPreferences().getBoolean("printersBluetooth", false)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UEH.reportThrowable(e);
        }
        return true;
    }
    
    public static boolean isUSBDiscoverAvailable() {
        boolean printersUSBRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersUSB", false);
        // After the campaign and restriction checks pass, the result depends only on
        // PrintHand.checkUSB.
        if (PrintHand.getCampaignID().equals("knox") ||
                PrintHand.getCampaignID().equals("denovix") ||
                PrintHand.getCampaignID().equals("gd") ||
                printersUSBRestriction) {
            return false;
        } else {
            return PrintHand.checkUSB();
        }
    }
    
    public static boolean isSMBDiscoverAvailable() {
        boolean printersSMBRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersSMB", false);
        String os_name = System.getProperty("os.name");
        // SMB is excluded when os.name is "qnx", for two campaign IDs, and by the "printersSMB"
        // restriction.
        return !(os_name != null && os_name.equals("qnx")) && !PrintHand.getCampaignID().equals("denovix") && !PrintHand.getCampaignID().equals("gd") && !printersSMBRestriction;
    }
    
    public static boolean isGoogleCloudDiscoverAvailable() {
        boolean printersCloudprintRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersCloudprint", false);
        return !PrintHand.getCampaignID().equals("knox")
                && !PrintHand.getCampaignID().equals("samsungapps")
                && !PrintHand.getCampaignID().equals("signet")
                && !PrintHand.getCampaignID().equals("sonosite")
                && !PrintHand.getCampaignID().equals("denovix")
                && !printersCloudprintRestriction
                && !PrintHand.getCampaignID().equals("gd");
    }
    
    public static boolean isBusinessDiscoverAvailable() {
        boolean printersBusinessRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersBusiness", false);
        // Business discovery also checks the PrintHand.is_hm and PrintHand.is_h2p flags, which the
        // other checks here ignore.
        return !PrintHand.is_hm && !PrintHand.is_h2p && !PrintHand.getCampaignID().equals("sonosite") && !PrintHand.getCampaignID().equals("denovix") && !printersBusinessRestriction;
    }
    
    public static boolean isScanDiscoverAvailable() {
        // Uses the same exclusion list as the cloud check, plus the "printersScan" restriction.
        boolean printersScanRestriction = PrintHand.getRestictionsPreferences().getBoolean("printersScan", false);
        return !PrintHand.getCampaignID().equals("knox")
                && !PrintHand.getCampaignID().equals("samsungapps")
                && !PrintHand.getCampaignID().equals("signet")
                && !PrintHand.getCampaignID().equals("sonosite")
                && !PrintHand.getCampaignID().equals("denovix")
                && !PrintHand.getCampaignID().equals("gd")
                && !printersScanRestriction;
    }
    
}
