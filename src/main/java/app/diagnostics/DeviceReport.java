/*
 * Builds a plain-text diagnostic report covering the device, app, licence, settings, managed
 * configuration, packs, printers and network. buildReport writes a few header lines, then runs
 * eight section builders in a fixed order. All of them share one StringBuilder and emit key/value
 * lines through appendLine. appendSection wraps each builder, so an exception inside it becomes an
 * "error" line under that section's header while the remaining sections still run. describePrinter
 * and upInterfaces are public, so single printer or interface summaries can also be produced
 * outside the full report.
 */
package app.diagnostics;

import app.core.Printer;
import app.driver.DriverInfo;
import app.printing.PrinterManager;
import app.printing.TimeoutSettings;
import app.target.BjnpTarget;
import app.target.IppPrintTarget;
import app.target.IppTarget;
import app.target.LpdPrintTarget;
import app.transport.Transport;
import app.target.RawTarget;

import android.app.ActivityManager;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.AppPreferences;
import com.torrofen.printhand.purchasing.PremiumManager;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import packs.PackManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no per-report state; every section builder is static and receives the app and the target
 * builder as arguments.
 */
public final class DeviceReport {
    public static final DeviceReport INSTANCE = new DeviceReport();
    /**
     * Renders times as a date, a 24-hour time and a numeric zone offset; the US locale keeps
     * digits and separators fixed whatever the device language is.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    private DeviceReport() {
    }

    /**
     * Returns the address field for the five target types checked here and null for any other
     * transport, in which case describePrinter prints the transport name alone.
     */
    private final String transportLabel(Transport printTarget) {
        if (printTarget instanceof IppTarget) {
            return ((IppTarget) printTarget).address;
        }
        if (printTarget instanceof LpdPrintTarget) {
            return ((LpdPrintTarget) printTarget).address;
        }
        if (printTarget instanceof RawTarget) {
            return ((RawTarget) printTarget).address;
        }
        if (printTarget instanceof BjnpTarget) {
            return ((BjnpTarget) printTarget).address;
        }
        if (printTarget instanceof IppPrintTarget) {
            return ((IppPrintTarget) printTarget).address;
        }
        return null;
    }

    /**
     * Writes one line for each pack id in the fixed list below, giving its state, version, origin
     * and size.
     */
    private static final Unit appendPacks(App app, StringBuilder report) {
        PackManager library = app.getLibraryLoader();
        for (String packId : CollectionsKt.listOf(new String[]{"lib_k2render", "lib_extra_fonts", "lib_modpdfium", "lib_sane", "drv_escpr", "drv_gutenprint", "drv_hplip", "drv_splix"})) {
            // The state is chosen in priority order: deleting first, then "installing" with
            // getInstalledVersion shown as a percent when it is zero or more, then installed if up
            // to date, otherwise not installed.
            String state = library.isDeleting(packId) ? "deleting" : library.getInstalledVersion(packId) >= 0 ? "installing " + library.getInstalledVersion(packId) + "%" : library.isUpToDate(packId) ? "installed" : "not installed";
            String version = library.getVersion(packId);
            if (version == null) {
                version = "no version";
            }
            // The getEntryCode value is divided by 1048576 and truncated, so 5,767,168 becomes 5
            // MB.
            appendLine(report, packId, state + ", " + version + ", " + (library.isBundled(packId) ? "bundled" : "downloaded") + ", " + (library.getEntryCode(packId) / 1048576) + " MB");
        }
        return Unit.INSTANCE;
    }

    /**
     * Lists the current printer (or "none"), then every known printer numbered from 1, each
     * summarised by describePrinter.
     */
    private static final Unit appendPrinters(App app, StringBuilder report) {
        PrinterManager documentEngine = app.getDocumentEngine();
        Printer current = documentEngine.getCurrentPrinter();
        String currentDescription = current != null ? describePrinter(current) : null;
        if (currentDescription == null) {
            currentDescription = "none";
        }
        appendLine(report, "Current", currentDescription);
        List printers = documentEngine.getPrinters();
        // The count line comes before the list, so "Installed: 0" is followed by no entries.
        appendLine(report, "Installed", Integer.valueOf(printers.size()));
        int index = 0;
        Iterator it = printers.iterator();
        while (it.hasNext()) {
            appendLine(report, "  " + (index + 1), describePrinter((Printer) it.next()));
            index++;
        }
        return Unit.INSTANCE;
    }

    /**
     * Adds ABIs, locale, app language, memory, heap and free storage; the memory line is skipped
     * entirely when no ActivityManager is available.
     */
    private static final Unit appendDevice(App app, StringBuilder report) {
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        Intrinsics.checkNotNullExpressionValue(supportedAbis, "SUPPORTED_ABIS");
        // A limit of -1 disables truncation, so every ABI is listed and the "..." suffix is never
        // used.
        appendLine(report, "ABIs", ArraysKt.joinToString(supportedAbis, ", ", "", "", -1, "...", null));
        appendLine(report, "Locale", Locale.getDefault().toLanguageTag());
        appendLine(report, "App language", AppLanguageKt.appLanguageCode(app));
        ActivityManager activityManager = ContextCompat.getSystemService(app, ActivityManager.class);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Byte counts are divided by 1048576 and truncated to whole MB; the memory class
            // values are already in MB.
            appendLine(report, "Memory", (memoryInfo.availMem / 1048576) + " of " + (memoryInfo.totalMem / 1048576) + " MB free" + (memoryInfo.lowMemory ? ", LOW" : "") + ", low-RAM device: " + activityManager.isLowRamDevice() + ", class " + activityManager.getMemoryClass() + "/" + activityManager.getLargeMemoryClass() + " MB");
        }
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part, so a 64 MB heap with 16 MB free
        // reports 48 used.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        appendLine(report, "Heap", (usedMemory / 1048576) + " used of " + (runtime.totalMemory() / 1048576) + " MB, max " + (runtime.maxMemory() / 1048576) + " MB");
        long usableSpace = app.getFilesDir().getUsableSpace() / 1048576;
        File externalFilesDir = app.getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable; the line then
        // reads "external - MB".
        appendLine(report, "Storage free", "internal " + usableSpace + " MB, external " + (externalFilesDir != null ? Long.valueOf(externalFilesDir.getUsableSpace() / 1048576) : "-") + " MB");
        return Unit.INSTANCE;
    }

    /**
     * Reports the active network, whether any network carries a VPN transport, each network's
     * capabilities, the Wi-Fi radio state and the interfaces that are up.
     */
    private static final Unit appendNetwork(App app, StringBuilder report) {
        ConnectivityManager connectivityManager = ContextCompat.getSystemService(app, ConnectivityManager.class);
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            // When there is no active network, or its capabilities come back null, the result is
            // "none".
            String activeDescription = activeNetwork != null ? describeCapabilities(connectivityManager.getNetworkCapabilities(activeNetwork)) : null;
            if (activeDescription == null) {
                activeDescription = "none";
            }
            appendLine(report, "Active network", activeDescription);
            Network[] allNetworks = connectivityManager.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
            boolean vpnActive = false;
            int length = allNetworks.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(allNetworks[i]);
                // Transport 4 is NetworkCapabilities.TRANSPORT_VPN; the scan stops at the first
                // network that has it.
                if (networkCapabilities != null && networkCapabilities.hasTransport(4)) {
                    vpnActive = true;
                    break;
                }
                i++;
            }
            appendLine(report, "VPN", vpnActive ? "ACTIVE" : "no");
            int networkIndex = 0;
            // Networks are numbered from 1 in the order getAllNetworks returns them, so the active
            // network appears again here.
            for (Network network : allNetworks) {
                appendLine(report, "  network " + (networkIndex + 1), describeCapabilities(connectivityManager.getNetworkCapabilities(network)));
                networkIndex++;
            }
        }
        WifiManager wifiManager = ContextCompat.getSystemService(app, WifiManager.class);
        Integer wifiState = wifiManager != null ? Integer.valueOf(wifiManager.getWifiState()) : null;
        // Wi-Fi state 3 (WIFI_STATE_ENABLED) prints "on" and 1 (WIFI_STATE_DISABLED) prints "off";
        // the transitional states and a missing WifiManager print "unknown".
        appendLine(report, "Wi-Fi", (wifiState == null || wifiState.intValue() != 3) ? (wifiState == null || wifiState.intValue() != 1) ? "unknown" : "off" : "on");
        appendLine(report, "Interfaces", INSTANCE.upInterfaces());
        return Unit.INSTANCE;
    }

    /**
     * Maps known transport and capability constants to labels in a fixed order and keeps only
     * those present; a null argument yields "none".
     */
    private static final String describeCapabilities(NetworkCapabilities capabilities) {
        // Transports 1, 3, 0, 2 and 4 are Wi-Fi, Ethernet, cellular, Bluetooth and VPN, and
        // capabilities 12 and 16 are NET_CAPABILITY_INTERNET and NET_CAPABILITY_VALIDATED, so a
        // validated Wi-Fi network prints "wifi, internet, validated".
        String joined = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{(capabilities == null || !capabilities.hasTransport(1)) ? null : "wifi", (capabilities == null || !capabilities.hasTransport(3)) ? null : "ethernet", (capabilities == null || !capabilities.hasTransport(0)) ? null : "cellular", (capabilities == null || !capabilities.hasTransport(2)) ? null : "bluetooth", (capabilities == null || !capabilities.hasTransport(4)) ? null : "vpn", (capabilities == null || !capabilities.hasCapability(12)) ? null : "internet", (capabilities == null || !capabilities.hasCapability(16)) ? null : "validated"}), ", ", "", "", -1, "...", null);
        return joined.length() == 0 ? "none" : joined;
    }

    /**
     * Adds the install, update and process-start times, plus the testing and debug flags.
     */
    private static final Unit appendApp(App app, StringBuilder report) {
        try {
            // getPackageInfo declares a checked exception for an unknown package; sneakyThrow lets
            // it escape unwrapped to appendSection, which records it as the section's error line.
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            appendLine(report, "Installed", TIMESTAMP_FORMAT.format(new Date(packageInfo.firstInstallTime)));
            appendLine(report, "Updated", TIMESTAMP_FORMAT.format(new Date(packageInfo.lastUpdateTime)));
            appendLine(report, "Process started", TIMESTAMP_FORMAT.format(new Date(ProcessInfo.INSTANCE.getProcessStartTime())));
            appendLine(report, "Testing mode", Boolean.valueOf(app.getRenderEngineSelector().isTestingMode()));
            // The debug flag is written as a fixed false and is not read from the build.
            appendLine(report, "Debug build", Boolean.FALSE);
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Adds the licence mode, premium status, channel, code, expiry and available products, whether
     * a managed activation code is set, and the device ID.
     */
    private static final Unit appendLicence(App app, StringBuilder report) {
        PremiumManager purchaseManager = app.getPurchaseManager();
        appendLine(report, "Type", purchaseManager.getLicenseMode());
        appendLine(report, "Premium", Boolean.valueOf(purchaseManager.isPremium()));
        appendLine(report, "Channel", purchaseManager.getPremiumChannel());
        appendLine(report, "Code", purchaseManager.getLicenseId());
        Long expiryTime = purchaseManager.getExpiryTime();
        // A null expiry time prints "-" instead of a date.
        String expires = expiryTime != null ? TIMESTAMP_FORMAT.format(new Date(expiryTime.longValue())) : null;
        if (expires == null) {
            expires = "-";
        }
        appendLine(report, "Expires", expires);
        // Products are comma-joined, and an empty list prints "none".
        String upgradePaths = CollectionsKt.joinToString(purchaseManager.getAvailableProducts(), ", ", "", "", -1, "...", null);
        if (upgradePaths.length() == 0) {
            upgradePaths = "none";
        }
        appendLine(report, "Upgrade paths", upgradePaths);
        CharSequence activationCode = app.getAppSettings().getProductId();
        // Only the presence of the settings value is reported: null or empty prints "no", anything
        // else prints "set".
        appendLine(report, "Managed activation code", (activationCode == null || activationCode.length() == 0) ? "no" : "set");
        appendLine(report, "Device ID", purchaseManager.getProductId());
        return Unit.INSTANCE;
    }

    /**
     * Adds renderer and display preferences, then the default paper and each timeout group from
     * the document engine's options.
     */
    private static final Unit appendSettings(App app, StringBuilder report) {
        AppPreferences renderEngineSelector = app.getRenderEngineSelector();
        appendLine(report, "PDF renderer", renderEngineSelector.getPdfRenderer());
        appendLine(report, "Keep screen on", Boolean.valueOf(renderEngineSelector.isKeepScreenOn()));
        appendLine(report, "Show print result", Boolean.valueOf(renderEngineSelector.isShowPrintResult()));
        appendLine(report, "Ethernet Wi-Fi prompt", Boolean.valueOf(renderEngineSelector.isShowEnableWifiWithEthernet()));
        TimeoutSettings options = app.getDocumentEngine().getOptions();
        appendLine(report, "Default paper", options.getDefaultPaper());
        appendLine(report, "Search timeouts", "wifi " + options.getWifiSearchTimeout() + ", bluetooth " + options.getBluetoothSearchTimeout() + ", wifi direct " + options.getWifiDirectSearchTimeout());
        appendLine(report, "Init timeouts", "wifi " + options.getWifiInitTimeout() + ", bluetooth " + options.getBluetoothInitTimeout() + ", wifi direct " + options.getWifiDirectInitTimeout());
        appendLine(report, "Protocol timeouts", "ipp " + options.getIppTimeout() + ", lpd " + options.getLpdTimeout() + ", raw " + options.getRawTimeout() + ", bjnp " + options.getBjnpTimeout() + ", wprt " + options.getWprtTimeout() + ", tpl " + options.getTplTimeout() + ", usb delay " + options.getUsbDelay());
        return Unit.INSTANCE;
    }

    /**
     * Lists the app restrictions one line per key in sorted order; prints "none" when the bundle
     * is empty or missing or there is no RestrictionsManager.
     */
    private static final Unit appendManagedConfig(App app, StringBuilder report) {
        RestrictionsManager restrictionsManager = ContextCompat.getSystemService(app, RestrictionsManager.class);
        BaseBundle applicationRestrictions = restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
        if (applicationRestrictions == null || applicationRestrictions.isEmpty()) {
            appendLine(report, "Restrictions", "none");
        } else {
            // Sorting keeps the key order the same between reports, whatever order the bundle
            // iterates in.
            for (String str : (List<String>) CollectionsKt.sorted(applicationRestrictions.keySet())) {
                // The activation code itself is never written to the report.
                appendLine(report, str, Intrinsics.areEqual(str, "activation_code") ? "set" : applicationRestrictions.get(str));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Writes "key: value" and a newline, printing a null value as "-"; for example ("VPN", null)
     * gives "VPN: -".
     */
    private static final StringBuilder appendLine(StringBuilder sb, String key, Object value) {
        sb.append(key + ": " + (value == null ? "-" : value));
        sb.append('\n');
        return sb;
    }

    /**
     * The header is written first, so a section whose builder throws still shows its title
     * followed by an "error" line with the exception's toString. Errors are not caught and abort
     * the whole report.
     */
    private static final void appendSection(StringBuilder sb, String title, Function0 block) {
        appendHeader(sb, title);
        try {
            block.invoke();
        } catch (Exception e) {
            appendLine(sb, "error", e.toString());
        }
    }

    /**
     * The leading newline leaves a blank line between sections, because each appendLine already
     * ends with its own newline.
     */
    private static final void appendHeader(StringBuilder sb, String title) {
        sb.append('\n');
        sb.append("== " + title + " ==");
        sb.append('\n');
    }

    /**
     * Builds a one-line summary, separated by commas: type, quoted name, optional identifier,
     * model, ids, driver, transport, optional manual comment, configured state and optional chosen
     * options.
     */
    public static final String describePrinter(Printer printer) {
        Intrinsics.checkNotNullParameter(printer, "printer");
        StringBuilder sb = new StringBuilder();
        sb.append(printer.describeType());
        sb.append(" \"");
        sb.append(printer.displayName);
        sb.append('\"');
        String identifier = printer.identifier;
        // A null or blank identifier is left out together with its parentheses.
        if (identifier != null) {
            if (StringsKt.isBlank(identifier)) {
                identifier = null;
            }
            if (identifier != null) {
                sb.append(" (");
                sb.append(identifier);
                sb.append(')');
            }
        }
        sb.append(", model \"");
        String model = printer.getModelName();
        sb.append(model == null ? "" : model);
        sb.append('\"');
        sb.append(", ids ");
        sb.append(printer.identifiers);
        DriverInfo printerInfo = printer.getPrinterInfo();
        sb.append(", driver ");
        String driver;
        // A loaded driver shows its name and family id; otherwise a saved make name is marked as
        // not loaded, and with neither the driver reads "none".
        if (printerInfo != null) {
            driver = printerInfo.getName() + " [" + printerInfo.family().id() + "]";
        } else {
            String makeName = printer.getMakeName();
            driver = makeName != null ? makeName + " (saved, not loaded)" : "none";
        }
        sb.append(driver);
        Transport transport = printer.getTransport();
        sb.append(", transport ");
        String transportText;
        // A live transport prints its name plus, for the known target types, its address;
        // otherwise a saved transport name is marked as not connected, or "none" is printed.
        if (transport != null) {
            String label = INSTANCE.transportLabel(transport);
            transportText = transport.name + (label != null ? " " + label : "");
        } else {
            String transportName = printer.getTransportName();
            transportText = transportName != null ? transportName + " (saved, not connected)" : "none";
        }
        sb.append(transportText);
        String comment = printer.getComment();
        // The manual part appears only for a non-blank comment, and then prints the location
        // first, followed by the comment.
        if (comment != null) {
            if (StringsKt.isBlank(comment)) {
                comment = null;
            }
            if (comment != null) {
                sb.append(", manual ");
                sb.append(printer.getLocation());
                sb.append(' ');
                sb.append(comment);
            }
        }
        sb.append(", ");
        sb.append(printer.isReady() ? "configured" : "not configured");
        Map chosenOptions = printer.getChosenOptions();
        // Null or empty chosen options are left out; otherwise the map's own toString is appended.
        if (chosenOptions != null) {
            if (chosenOptions.isEmpty()) {
                chosenOptions = null;
            }
            if (chosenOptions != null) {
                sb.append(", options ");
                sb.append(chosenOptions);
            }
        }
        return sb.toString();
    }

    /**
     * Formats an interface as its name, a no-multicast note when multicast is unsupported, and its
     * addresses comma-joined.
     */
    private static final CharSequence describeInterface(NetworkInterface networkInterface) {
        try {
            String name = networkInterface.getName();
            // supportsMulticast can throw a checked SocketException, which sneakyThrow passes up
            // to the catch in upInterfaces.
            String multicastNote = networkInterface.supportsMulticast() ? "" : " (no multicast)";
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            Intrinsics.checkNotNullExpressionValue(inetAddresses, "getInetAddresses(...)");
            ArrayList addresses = Collections.list(inetAddresses);
            Intrinsics.checkNotNullExpressionValue(addresses, "list(...)");
            return name + multicastNote + " " + CollectionsKt.joinToString(addresses, ", ", "", "", -1, "...", new Function1<InetAddress, CharSequence>() {
                @Override
                public final CharSequence invoke(InetAddress address) {
                    String hostAddress = address.getHostAddress();
                    // An address with no textual form prints "?".
                    return hostAddress == null ? "?" : hostAddress;
                }
            });
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the build, device and time header lines, then the eight sections in fixed order; each
     * closure captures the same app and builder, so sections append in the order they are invoked.
     */
    public final String buildReport(final App app) {
        Intrinsics.checkNotNullParameter(app, "app");
        StringBuilder sb = new StringBuilder();
        appendLine(sb, "Device", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")");
        appendLine(sb, "Android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        appendLine(sb, "App", "com.example.reportapp 14.9.7 (6301.1)");
        appendLine(sb, "Flavor", "printhandFreemiumGoogleRetail");
        appendLine(sb, "Time", TIMESTAMP_FORMAT.format(new Date()));
        // Each section is passed as a closure so that appendSection can catch its failure after
        // the header is already written.
        appendSection(sb, "Device", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendDevice(app, sb);
            }
        });
        appendSection(sb, "App", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendApp(app, sb);
            }
        });
        appendSection(sb, "Licence", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendLicence(app, sb);
            }
        });
        appendSection(sb, "Settings", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendSettings(app, sb);
            }
        });
        appendSection(sb, "Managed configuration", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendManagedConfig(app, sb);
            }
        });
        appendSection(sb, "Packs", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendPacks(app, sb);
            }
        });
        appendSection(sb, "Printers", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendPrinters(app, sb);
            }
        });
        appendSection(sb, "Network", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return DeviceReport.appendNetwork(app, sb);
            }
        });
        // A final newline ends the report after the last section's lines.
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Lists interfaces that are up and not loopback, joined with "; ". Returns "none" when the
     * system gives no enumeration, "none up" when the filter leaves nothing, and "error: " plus
     * the exception when listing or describing fails.
     */
    public final String upInterfaces() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return "none";
            }
            ArrayList interfaces = Collections.list(networkInterfaces);
            Intrinsics.checkNotNullExpressionValue(interfaces, "list(...)");
            if (interfaces == null) {
                return "none";
            }
            ArrayList arrayList = new ArrayList();
            for (Object obj : interfaces) {
                NetworkInterface it = (NetworkInterface) obj;
                // isUp and isLoopback can throw SocketException; it reaches the catch below, and
                // the whole result is replaced with an error string.
                if (it.isUp() && !it.isLoopback()) {
                    arrayList.add(obj);
                }
            }
            String joined = CollectionsKt.joinToString(arrayList, "; ", "", "", -1, "...", new Function1<NetworkInterface, CharSequence>() {
                @Override
                public final CharSequence invoke(NetworkInterface nif) {
                    return DeviceReport.describeInterface(nif);
                }
            });
            return joined != null ? joined.length() == 0 ? "none up" : joined : "none";
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    // Rethrows a checked exception unchanged, without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
