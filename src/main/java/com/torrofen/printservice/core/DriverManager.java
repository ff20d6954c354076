/*
 * Holds three driver packs in a fixed order and answers every driver question by walking them in
 * that order, so an earlier pack wins over a later one. Options and the driver tree wrap each
 * pack's handles in DriverDescription. createDriver either revives a saved driver id or takes the
 * first fitting option, installing its library pack first. All installation funnels into
 * install(String), which asks the app's pack manager and blocks until the manager reports the
 * outcome or the timeout runs out.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.torrofen.printhand.App;
import com.torrofen.printservice.DriverOption;
import com.torrofen.printservice.InstallListener;
import com.torrofen.printservice.core.backend.BackendBase;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.drivers.DriverPackInternal;
import com.torrofen.printservice.drivers.DriverPackN5;
import com.torrofen.printservice.drivers.DriverPackSPRT;
import com.torrofen.printservice.util.DiscoveredItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import packs.PackManager;

/**
 * The print service's driver catalogue: its driver packs, which drivers fit a printer, making
 * the driver a printer uses, and installing the packs (through the app's pack manager) that a
 * driver or the scanner needs.
 */
public class DriverManager {
	/**
	 * Upper bound on how long install blocks waiting for the pack manager's final report; if it
	 * elapses first, install returns false.
	 */
	private static final long INSTALL_TIMEOUT_MINUTES = 10;

	private final Context context;
	/**
	 * Order matters: options, the driver tree and saved-id lookup all follow this list.
	 */
	private final List<DriverPack> packs = new ArrayList<DriverPack>();

	public DriverManager(Context context, SharedPreferences preferences) {
		this.context = context;
		packs.add(new DriverPackInternal(context));
		packs.add(new DriverPackSPRT(context));
		packs.add(new DriverPackN5(context));
	}

	/** The driver packs, which the searches ask about the printers they find. */
	public List<DriverPack> getDriverConfig() {
		return packs;
	}

	/** The drivers that fit this printer, offered for the transport. */
	public List<DriverOption> getDriverOptions(TransportType transport, Printer printer) {
		List<DriverOption> options = new ArrayList<DriverOption>();
		for (DriverPack pack : packs) {
			// Each pack decides which of its drivers fit. Every option added here is a
			// DriverDescription, which is why createDriver can cast options back.
			for (DriverHandle handle : pack.getDriverHandle(printer)) {
				options.add(new DriverDescription(handle));
			}
		}
		return options;
	}

	/** Every driver, one folder a pack. */
	public List<DiscoveredItem> listDrivers(TransportType transport) {
		List<DiscoveredItem> tree = new ArrayList<DiscoveredItem>();
		for (DriverPack pack : packs) {
			// A folder item carries no driver (null), only the pack's name; its children hold one
			// DriverDescription per handle.
			DiscoveredItem folder = new DiscoveredItem(pack.getName(), null);
			for (DriverHandle handle : pack.getDriverHandlesList()) {
				folder.children.add(new DiscoveredItem(handle.getPrinterName(), new DriverDescription(handle)));
			}
			tree.add(folder);
		}
		return tree;
	}

	/** The driver a saved printer used (by its id), on the transport; else the first that fits it. */
	public Driver createDriver(TransportType transportType, Printer printer, InstallListener listener) {
		Transport transport = transportType.getTransport();
		// A saved driver id is tried pack by pack, and the first pack that recognises it returns
		// the driver; no installation is attempted on this path.
		if (printer.drv_name != null) {
			for (DriverPack pack : packs) {
				Driver driver = pack.getDriver(printer.drv_name, printer.drv_readable_name, transport);
				if (driver != null) {
					return driver;
				}
			}
		}
		// Fallback to the first fitting option, whose pack is installed with the installer
		// allowed; the result is null when nothing fits, or when installation fails or times out.
		List<DriverOption> options = getDriverOptions(transportType, printer);
		if (options.isEmpty() || !setupDriver((DriverDescription) options.get(0), false, listener)) {
			return null;
		}
		return createDriver((DriverDescription) options.get(0), transport);
	}

	public Driver createDriver(DriverDescription description, Transport transport) {
		// The handle's own pack builds the driver, so no search through the packs is needed.
		return description.handle.getPack().getDriver(description.handle, transport);
	}

	/** Installs the pack the driver needs, unless it is built in or installed. */
	public boolean setupDriver(DriverDescription description, boolean disableInstaller, InstallListener listener) {
		String library = description.handle.getPack().libraryPack;
		// Short-circuits: a null or empty library pack counts as built in and returns true without
		// touching the pack manager.
		return library == null || library.isEmpty() || install(library, disableInstaller, listener);
	}

	/** Whether the pack is installed and up to date. */
	public boolean isInstalled(BackendBase backend) {
		return ((App) context.getApplicationContext()).getLibraryLoader().isUpToDate(backend.getName());
	}

	public boolean install(BackendBase backend, boolean disableInstaller, InstallListener listener) {
		// Delegates through setupBackend to install(String), using the backend's name.
		return setupBackend(backend, disableInstaller, listener);
	}

	public boolean setupBackend(BackendBase backend, boolean disableInstaller, InstallListener listener) {
		return install(backend.getName(), disableInstaller, listener);
	}

	public boolean setupBackendChecked(BackendBase backend, List<BackendBase> requirements, boolean disableInstaller, InstallListener listener, boolean queryUpdate) throws Exception {
		// Requirements are installed in list order before the backend. The first one that fails
		// stops the loop and returns false, and the backend is not installed.
		for (BackendBase requirement : requirements) {
			if (!install(requirement.getName(), disableInstaller, listener)) {
				return false;
			}
		}
		return install(backend.getName(), disableInstaller, listener);
	}

	/** The scanner library's pack. */
	public String getLibName() {
		return com.torrofen.printservice.core.backend.DriverPackage.SANE;
	}

	/** The packs' ids and their names. */
	public Pair<List<String>, List<String>> getDriverNames() {
		List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		// Both lists are filled in the same loop, so index i in each refers to the same pack.
		for (DriverPack pack : packs) {
			ids.add(pack.getId());
			names.add(pack.getName());
		}
		return new Pair<List<String>, List<String>>(ids, names);
	}

	/**
	 * True when the pack is installed and up to date; else it is installed (unless the installer is
	 * off), waiting for the pack manager; the listener follows its progress.
	 */
	public boolean install(String library, boolean disableInstaller, InstallListener listener) {
		PackManager packManager = ((App) context.getApplicationContext()).getLibraryLoader();
		// If the pack is already current, this returns at once with no callback and no wait.
		if (packManager.isUpToDate(library)) {
			return true;
		}
		if (disableInstaller) {
			// With the installer disabled, a missing or stale pack simply fails.
			return false;
		}
		// The result is a one-element array because the lambda can only capture effectively final
		// locals; the latch lets this thread wait for the final report.
		boolean[] done = new boolean[1];
		CountDownLatch latch = new CountDownLatch(1);
		packManager.install(library, (progress, success) -> {
			// A null success marks a progress report, which is passed to the optional listener; a
			// non-null value is the outcome and releases the wait.
			if (success == null) {
				if (listener != null) {
					listener.onProgress(progress);
				}
			} else {
				done[0] = success;
				latch.countDown();
			}
			return null;
		});
		try {
			// Blocks the calling thread for up to ten minutes. The await result is not checked, so
			// a timeout leaves done[0] false.
			latch.await(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can see it; the method then returns whatever
			// outcome was recorded, which is false if none arrived.
			Thread.currentThread().interrupt();
		}
		return done[0];
	}
}
