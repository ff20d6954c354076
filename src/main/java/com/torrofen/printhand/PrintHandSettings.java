/*
 * Answers the app's feature and capability questions from three inputs: hardware and
 * content-provider probes taken once in the constructor, the managed restrictions held in a
 * RestrictionPolicy, and values fixed in code. Most source and printer checks combine a probed
 * capability with the matching policy flag, so both must allow a feature. Other checks are
 * constant or read the default shared preferences on each call. A nested MimeTypes object, exposed
 * as the static companion, maps file extensions and MIME types to the document families the app
 * prints, and the static helpers at the top delegate to it. While this object is being built, the
 * policy reads the Application back through the static getApplication accessor.
 */
package com.torrofen.printhand;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.billing.ProductIdentifiable;
import app.menu.DriverCatalog;
import app.printing.PrintSource;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;

import app.diagnostics.AppLog;

public final class PrintHandSettings implements ProductIdentifiable, PrintSource {

    public static final String getImageMimeWildcard() {
        return IMAGE_MIME_WILDCARD;
    }

    /**
     * Returns the shared 19-entry array, not a copy. Image, text, HTML and PDF come first, then
     * the Word, Excel and PowerPoint lists in that order.
     */
    public static final String[] getSupportedMimeTypes() {
        return SUPPORTED_MIME_TYPES;
    }

    public static final String[] getPowerPointMimeTypes() {
        return POWERPOINT_MIME_TYPES;
    }

    public static final String[] getExcelMimeTypes() {
        return EXCEL_MIME_TYPES;
    }

    public static final String[] getWordMimeTypes() {
        return WORD_MIME_TYPES;
    }

    /**
     * These static helpers forward to the companion MimeTypes instance, which is created during
     * class initialization, so they work without an instance of PrintHandSettings.
     */
    public static final boolean isImageMimeType(String mimeType) {
        return companion.isImageMimeType(mimeType);
    }

    public static final boolean isHtmlMimeType(String mimeType) {
        return companion.isHtmlMimeType(mimeType);
    }

    public static final boolean isPlainTextMimeType(String mimeType) {
        return companion.isPlainTextMimeType(mimeType);
    }

    public static final String getMimeTypeForExtension(String extension) {
        return companion.getMimeTypeForExtension(extension);
    }

    public static final boolean isSupportedMimeType(String mimeType) {
        return companion.isSupportedMimeType(mimeType);
    }

    private final Application app;
    /**
     * Capability flags probed once in the constructor; later hardware or provider changes are not
     * seen until a new instance is built.
     */
    private final boolean hasBluetooth;
    private final boolean hasCallLog;
    private final boolean hasMms;
    private final boolean hasTelephony;
    private final boolean hasUsb;
    private final boolean hasWifiDirect;
    /**
     * Holds the managed restrictions. The source and printer checks below read its flags on each
     * call, so restriction updates show up without a new settings object.
     */
    private final RestrictionPolicy restrictions;
    /**
     * True when the installed package's requested-permissions list lacks the permission; false
     * when the list contains it or when the package lookup fails.
     */
    private final boolean callLogPermissionNotRequested;
    private final boolean smsPermissionNotRequested;

    /** Whether the printer screens ask to turn the location on before a Wi-Fi search. */
    public final PreferenceToggle gpsPrompt = new PreferenceToggle("gps_prompt");

    /** Whether the Windows share screen asks to set Wi-Fi up while it is off. */
    public final PreferenceToggle showWifiDialog = new PreferenceToggle("show_wifi_dialog");

    /** The Windows share screen checks for Wi-Fi or Ethernet before it browses. */
    public boolean isWifiCheckEnabled() {
        return true;
    }

    public boolean isWifiSetupAllowed() {
        return true;
    }

    /** Every job is rendered by the printer's driver; none goes to a share as it is. */
    public boolean isDirectPrintEnabled() {
        return false;
    }

    /** A choice kept in the app's preferences, on until turned off. */
    public final class PreferenceToggle {
        /**
         * Key read and written in the default shared preferences of the outer app.
         */
        private final String key;

        /**
         * The toggles are created in field initializers, before the outer constructor sets app.
         * This works because app is read at each call, not here.
         */
        PreferenceToggle(String key) {
            this.key = key;
        }

        /**
         * Reads on every call rather than caching, so a change by any writer of the key is seen at
         * once; a missing key counts as enabled.
         */
        public boolean isEnabled() {
            return android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true);
        }

        public void setEnabled(boolean enabled) {
            // apply() writes to disk asynchronously, but the in-memory value changes at once, so
            // an isEnabled call right after already sees it.
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, enabled).apply();
        }
    }

    public PrintHandSettings(Application app) {
        Intrinsics.checkNotNullParameter(app, "app");
        
        // app must be assigned before the policy is built, because RestrictionPolicy's constructor
        // reads it back through getApplication(this).
        this.app = app;
        this.restrictions = new RestrictionPolicy(this);
        this.hasWifiDirect = app.getPackageManager().hasSystemFeature("android.hardware.wifi.direct");
        // The host feature alone is not enough: a UsbManager service must also exist.
        this.hasUsb = app.getPackageManager().hasSystemFeature("android.hardware.usb.host") && ContextCompat.getSystemService(app, UsbManager.class) != null;
        BluetoothManager bluetoothManager;
        // Bluetooth counts only when the feature is declared and a BluetoothManager exists with a
        // non-null adapter. A missing manager short-circuits to a null adapter and so to false.
        this.hasBluetooth = app.getPackageManager().hasSystemFeature("android.hardware.bluetooth") && ((bluetoothManager = ContextCompat.getSystemService(app, BluetoothManager.class)) != null ? bluetoothManager.getAdapter() : null) != null;
        TelephonyManager telephonyManager = ContextCompat.getSystemService(app, TelephonyManager.class);
        // Phone type 0 is PHONE_TYPE_NONE, so only a device that reports no phone radio is treated
        // as lacking telephony; if no TelephonyManager is available at all, the flag stays true.
        this.hasTelephony = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);
        // A provider that answers getType for these URIs counts as present; a null type, as when
        // no provider is installed, disables the matching source.
        this.hasMms = app.getContentResolver().getType(Telephony.MmsSms.CONTENT_URI) != null;
        this.hasCallLog = app.getContentResolver().getType(CallLog.Calls.CONTENT_URI) != null;
        // Both permission probes run once here, against the package manager's view of the
        // installed package.
        this.smsPermissionNotRequested = isPermissionNotRequested(app, "android.permission.READ_SMS");
        this.callLogPermissionNotRequested = isPermissionNotRequested(app, "android.permission.READ_CALL_LOG");
    }

    public final boolean isCollationSupported() {
        return true;
    }

    public final boolean isDuplexSupported() {
        return true;
    }

    public boolean isColorSupported() {
        return false;
    }

    public final boolean isPageRangeSupported() {
        return true;
    }

    public boolean isTwoSidedPrintingSupported() {
        return true;
    }

    public final boolean isBluetoothPrinterAvailable() {
        // Needs both the probed adapter and the policy flag: a device with Bluetooth whose
        // restriction sets printers_bluetooth to false reports false.
        return this.hasBluetooth && this.restrictions.isPrintersBluetooth();
    }

    public final boolean isBoxSourceEnabled() {
        return this.restrictions.isSourceBox();
    }

    public final boolean isCalendarSourceEnabled() {
        return this.restrictions.isSourceCalendar();
    }

    public final boolean isCallLogSourceEnabled() {
        // Needs three conditions: telephony, a call log provider and the policy flag. A device
        // without a phone radio reports false whatever the policy says.
        return this.hasTelephony && this.hasCallLog && this.restrictions.isSourceCallLog();
    }

    public final boolean isCallLogPermissionNotRequested() {
        return this.callLogPermissionNotRequested;
    }

    public final boolean isClipboardSourceEnabled() {
        return this.restrictions.isSourceClipboard();
    }

    public final boolean isContactsSourceEnabled() {
        return this.restrictions.isSourceContacts();
    }

    public final boolean isDropboxSourceEnabled() {
        return this.restrictions.isSourceDropbox();
    }

    public final boolean isMailSourceEnabled() {
        return this.restrictions.isSourceMail();
    }

    public final boolean isFacebookSourceEnabled() {
        return this.restrictions.isSourceFacebook();
    }

    public final boolean isFilesSourceEnabled() {
        return this.restrictions.isSourceFiles();
    }

    public final boolean isGallerySourceEnabled() {
        // Unlike isImagesSourceEnabled, this is tied to no policy flag, so managed restrictions
        // cannot turn it off.
        return true;
    }

    public final boolean isGmailSourceEnabled() {
        return this.restrictions.isSourceGmail();
    }

    public final boolean isDriveSourceEnabled() {
        return this.restrictions.isSourceDrive();
    }

    public final boolean isImagesSourceEnabled() {
        return this.restrictions.isSourceImages();
    }

    public final boolean isInAppPurchaseEnabled() {
        return false;
    }

    public final boolean isLinksSourceEnabled() {
        return true;
    }

    public final boolean isLocalPrintingEnabled() {
        return true;
    }

    public final boolean isMessagesSourceEnabled() {
        // Like the call-log check, this needs telephony, an answering MMS/SMS provider and the
        // source_messages policy flag.
        return this.hasTelephony && this.hasMms && this.restrictions.isSourceMessages();
    }

    public final boolean isSmsPermissionNotRequested() {
        return this.smsPermissionNotRequested;
    }

    public final String getHorizontalAlignment() {
        return "center";
    }

    /**
     * PrintSource answers: this object reports itself as not enabled but active, and the debug
     * grid below is always off.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * getDriverSources and getDriverRoot return these same DriverCatalog values, so the driver
     * catalogue and PrintSource callers see one set of servers.
     */
    @Override
    public String[] getAddresses() {
        return DriverCatalog.DEFAULT_ADDRESSES;
    }

    @Override
    public String getHostName() {
        return DriverCatalog.DEFAULT_HOST_NAME;
    }

    /** Generic drivers may be picked for a printer without a driver of its own (settings, on by default). */
    public boolean useGenericDrivers() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_generic_drivers", true);
    }

    /** The user picks each new printer's driver (settings, off by default). */
    public boolean isManualDriverSelection() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("manual_driver_selection", false);
    }

    /** A generic driver found for a new printer is used only once the user confirms it (settings, on by default). */
    public boolean isGenericDriverConfirmationEnabled() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("confirm_generic_driver", true);
    }

    /** The driver search servers the driver catalogue asks for a printer's drivers. */
    public String[] getDriverSources() {
        return getAddresses();
    }

    /** The host name the driver catalogue's searches go to. */
    public String getDriverRoot() {
        return getHostName();
    }

    @Override
    public boolean isDebugGridEnabled() {
        return false;
    }

    /** Push messages (sales, server notices) are shown in this build. */
    public boolean isPushSuppressed() {
        return false;
    }

    public final boolean isNetworkPrintersEnabled() {
        // Unlike the Bluetooth, USB and Wi-Fi Direct checks, network printers depend only on the
        // policy flag, with no hardware probe.
        return this.restrictions.isPrintersNetwork();
    }

    public final boolean isOneDriveSourceEnabled() {
        return this.restrictions.isSourceOnedrive();
    }

    public final boolean isPaperSettingsEnabled() {
        return true;
    }

    public final boolean isPrintHandRemotePrintersEnabled() {
        return this.restrictions.isPrintersPrinthandRemote();
    }

    public final boolean isPrintToFileEnabled() {
        return this.restrictions.isPrintersPrintToFile();
    }

    public final boolean isPrintPreviewEnabled() {
        return true;
    }

    /** Whether tapping a page in the print preview opens it in full. */
    public final boolean isPageTapPreviewEnabled() {
        return true;
    }

    /** Whether image tasks start on photo paper (4"x6") when the printer offers it. */
    public final boolean isPhotoPaperPreferred() {
        return true;
    }

    /** Whether A4 is switched to Letter in the locales that use Letter. */
    public final boolean isLetterPreferred() {
        return true;
    }

    /** Whether printing to a network printer first checks for a Wi-Fi or Ethernet connection. */
    public final boolean isNetworkCheckEnabled() {
        return true;
    }

    /** Whether that network check also applies while on mobile data. */
    public final boolean isMobileNetworkCheckEnabled() {
        return true;
    }

    public final boolean isPrinterSetupEnabled() {
        return true;
    }

    /** Whether a printer may be added by hand, from its address; it goes with printer setup. */
    public final boolean isPrinterCreationAllowed() {
        return isPrinterSetupEnabled();
    }

    public final boolean isPromotionEnabled() {
        return false;
    }

    public final boolean isRatingPromptEnabled() {
        return false;
    }

    public final boolean isScanEnabled() {
        return this.restrictions.isScan();
    }

    public final boolean isSettingsEnabled() {
        return true;
    }

    /** Whether the home screen's menu lists the settings pages. */
    public final boolean isOptionsMenuEnabled() {
        return isSettingsEnabled();
    }

    /** Whether the home screen's menu has an exit item. */
    public final boolean isExitMenuItemEnabled() {
        return true;
    }

    public final boolean isSharingEnabled() {
        return true;
    }

    public final boolean isSupportEnabled() {
        return true;
    }

    public final boolean isTestPageEnabled() {
        return true;
    }

    public final String getDefaultCopies() {
        return "1";
    }

    public final String getRemotePassword() {
        // A null or empty managed password, as when no restrictions are set, falls back to
        // DriverCatalog.DEFAULT_REMOTE_PASSWORD; any other value is returned as stored.
        return TextUtils.isEmpty(this.restrictions.getStoredRemotePassword()) ? DriverCatalog.DEFAULT_REMOTE_PASSWORD : this.restrictions.getStoredRemotePassword();
    }

    public final boolean isTutorialEnabled() {
        return true;
    }

    /** The empty details pane tells which button to press after picking a source. */
    public final boolean isSourceHintEnabled() {
        return true;
    }

    /** The terms are shown on first start and must be accepted before the app is used. */
    /** The splash screen shows the version name in this build. */
    public final boolean isShowVersion() {
        return true;
    }

    public final boolean isTermsConfirmationRequired() {
        return true;
    }

    // The purchase screen shows the legal links (terms, privacy, refund) and every benefit row in this build.
    public final boolean showsLegalLinks() {
        return true;
    }

    public final boolean showsRefundLink() {
        return true;
    }

    public final boolean showsFirstBenefit() {
        return true;
    }

    public final boolean showsSecondBenefit() {
        return true;
    }

    public final boolean showsThirdBenefit() {
        return true;
    }

    public final boolean showsFourthBenefit() {
        return true;
    }

    public final boolean showsFifthBenefit() {
        return true;
    }

    public final boolean showsSixthBenefit() {
        return true;
    }

    public final boolean showsSeventhBenefit() {
        return true;
    }

    public final boolean showsEighthBenefit() {
        return true;
    }

    public final boolean showsNinthBenefit() {
        return true;
    }

    public final String getDefaultMargin() {
        return "0";
    }

    public final String getRemoteUsername() {
        // Same rule as the password: a null or empty managed username gives
        // DriverCatalog.DEFAULT_REMOTE_USERNAME.
        return TextUtils.isEmpty(this.restrictions.getStoredRemoteUsername()) ? DriverCatalog.DEFAULT_REMOTE_USERNAME : this.restrictions.getStoredRemoteUsername();
    }

    @Override
    public String getProductId() {
        // The product id is the activation_code restriction, which is null whenever the app has no
        // restriction metadata or the key is not set.
        return this.restrictions.getActivationCode();
    }

    /** The managed restrictions (for the older restriction preferences of PrintHand). */
    public final RestrictionPolicy getRestrictions() {
        return this.restrictions;
    }

    public final boolean hasTelephony() {
        return this.hasTelephony;
    }

    public final boolean isUsbPrinterEnabled() {
        // USB printers need both the probed host support and the printers_usb policy flag.
        return this.hasUsb && this.restrictions.isPrintersUsb();
    }

    public final boolean isUserGuideEnabled() {
        return true;
    }

    public final boolean isWebSourceEnabled() {
        return this.restrictions.isSourceWeb();
    }

    public final String getVerticalAlignment() {
        return "center";
    }

    public final boolean isWifiDirectPrinterEnabled() {
        // Wi-Fi Direct needs only the declared system feature, unlike USB and Bluetooth, which
        // also check for a service.
        return this.hasWifiDirect && this.restrictions.isPrintersWifiDirect();
    }

    public final boolean isWindowsSharedPrintersEnabled() {
        return this.restrictions.isPrintersWindowsShared();
    }

    public final String getFitMode() {
        // Fixed defaults returned as strings, like getDefaultCopies ("1") and getDefaultMargin
        // ("0"): "auto" fit, "crop" mode and "4_6" paper. No preference or restriction changes
        // them.
        return "auto";
    }

    public final String getCropMode() {
        return "crop";
    }

    public final String getDefaultPaperSize() {
        return "4_6";
    }

    /**
     * Scans requestedPermissions for an exact match: returns true when the permission is absent or
     * the list is null, and false when it is found. A failed package lookup is logged and returns
     * false, so a lookup error counts as if the permission were requested.
     */
    private final boolean isPermissionNotRequested(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info != null) {
                String[] requestedPermissions = info.requestedPermissions;
                if (requestedPermissions != null) {
                    for (String requestedPermission : requestedPermissions) {
                        if (Intrinsics.areEqual(permission, requestedPermission)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * Holds no state; its one instance is the static companion field, and it reads every list at
     * call time through the outer static getters.
     */
    public static final class MimeTypes {
        public final String[] getSupportedMimeTypes() {
            return PrintHandSettings.getSupportedMimeTypes();
        }

        private MimeTypes() {
        }

        public final String getMimeTypeForExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return isImageExtension(extension) ? "image/*" : isTextExtension(extension) ? "text/plain" : isHtmlExtension(extension) ? "text/html" : isPdfExtension(extension) ? "application/pdf" : isWordExtension(extension) ? "application/msword" : isExcelExtension(extension) ? "application/msexcel" : isPowerPointExtension(extension) ? "application/mspowerpoint" : "unknown/unknown";
        }

        public final boolean isPdfExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return Intrinsics.areEqual(extension, "pdf");
        }

        public final boolean isPowerPointExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            // The extension lists hold lowercase names without a dot, so "PPTX" or ".pptx" is not
            // found.
            return ArraysKt.contains(PrintHandSettings.getPowerPointExtensions(), extension);
        }

        public final boolean isExcelExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintHandSettings.getExcelExtensions(), extension);
        }

        public final boolean isWordExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintHandSettings.getWordExtensions(), extension);
        }

        public final boolean isImageExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintHandSettings.getImageExtensions(), extension);
        }

        public final boolean isHtmlExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintHandSettings.getHtmlExtensions(), extension);
        }

        public final boolean isTextExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return Intrinsics.areEqual(extension, "txt");
        }

        public final boolean isSupportedMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Covers only PDF and the three Office families; image, plain-text and HTML types
            // answer false here and have their own checks below.
            return isPdfMimeType(mimeType) || isWordMimeType(mimeType) || isExcelMimeType(mimeType) || isPowerPointMimeType(mimeType);
        }

        public final boolean isPdfMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Exact string comparison, so a type carrying parameters, such as "application/pdf;
            // x=y", does not match.
            return Intrinsics.areEqual(mimeType, "application/pdf");
        }

        public final boolean isPowerPointMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return ArraysKt.contains(PrintHandSettings.getPowerPointMimeTypes(), mimeType);
        }

        public final boolean isExcelMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return ArraysKt.contains(PrintHandSettings.getExcelMimeTypes(), mimeType);
        }

        public final boolean isWordMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return ArraysKt.contains(PrintHandSettings.getWordMimeTypes(), mimeType);
        }

        public final boolean isImageMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return StringsKt.startsWith(mimeType, PrintHandSettings.getImageMimeWildcard(), false);
        }

        public final boolean isHtmlMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return Intrinsics.areEqual(mimeType, "text/html");
        }

        public final boolean isPlainTextMimeType(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Exact comparison, so "text/plain; charset=utf-8" is not treated as plain text.
            return Intrinsics.areEqual(mimeType, "text/plain");
        }
    }

    /**
     * Static accessor through which RestrictionPolicy, in the same package, reaches the private
     * app field.
     */
    public static final Application getApplication(PrintHandSettings printHandSettings) {
        return printHandSettings.app;
    }

    public static final String[] getPowerPointExtensions() {
        return POWERPOINT_EXTENSIONS;
    }

    public static final String[] getExcelExtensions() {
        return EXCEL_EXTENSIONS;
    }

    public static final String[] getWordExtensions() {
        return WORD_EXTENSIONS;
    }

    public static final String[] getHtmlExtensions() {
        return HTML_EXTENSIONS;
    }

    public static final String[] getImageExtensions() {
        return IMAGE_EXTENSIONS;
    }

    /**
     * Created before the arrays below; this works because MimeTypes reads them only when its
     * methods run, after class initialization has finished.
     */
    public static final MimeTypes companion = new MimeTypes();
    private static final String[] WORD_MIME_TYPES = {"application/msword", "application/ms-word", "application/vnd.ms-word", "application/vnd.ms-word.document.macroenabled.12", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
    private static final String[] EXCEL_MIME_TYPES = {"application/msexcel", "application/ms-excel", "application/vnd.ms-excel", "application/vnd.ms-excel.sheet.macroenabled.12", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
    private static final String[] POWERPOINT_MIME_TYPES = {"application/mspowerpoint", "application/ms-powerpoint", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.presentation.macroenabled.12", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
    /**
     * Must stay after the three MIME arrays it joins, since static fields initialize in textual
     * order; the result is a new array of 4 + 5 + 5 + 5 = 19 entries.
     */
    private static final String[] SUPPORTED_MIME_TYPES = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new String[]{"image/*", "text/plain", "text/html", "application/pdf"}, WORD_MIME_TYPES), EXCEL_MIME_TYPES), POWERPOINT_MIME_TYPES);
    private static final String IMAGE_MIME_WILDCARD = StringsKt.replace("image/*", "*", "", false);
    private static final String[] IMAGE_EXTENSIONS = {"bmp", "gif", "png", "jpg", "jpeg", "jpe", "webp"};
    private static final String[] HTML_EXTENSIONS = {"htm", "html"};
    private static final String[] WORD_EXTENSIONS = {"doc", "docm", "docx"};
    private static final String[] EXCEL_EXTENSIONS = {"xls", "xlsm", "xlsx"};
    private static final String[] POWERPOINT_EXTENSIONS = {"ppt", "pptm", "pptx"};
}
