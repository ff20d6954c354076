/*
 * Shared base for printer searches: each subclass runs its search as a thread through run(), and
 * keeps the context, timeout, display name and requested printer ids given at construction.
 * Subclasses build printer labels with getFullModelName. It strips parentheses, joins maker and
 * model, and hands the text to clearPrinterModelName. That method shortens known maker labels
 * through mfg_map and drops a repeated leading word.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printservice.discover.DiscoverThread;

import java.util.Set;

public abstract class Discover extends DiscoverThread {
	
	public final static String NAME = "name";
	public final static String ERROR = "error";
	
	protected Context context;
	protected int timeout;
	protected String name;
	
	/** Requested printers IDs */
	protected volatile Set<String> rq_pid;
	
	public Discover(Context context, int timeout, String name, Set<String> rq_pid) {
		this.context = context;
		this.timeout = timeout;
		this.rq_pid = rq_pid;
		this.name = name;
	}
	
	public String getDiscoverName() {
		return name;
	}
	
	@Override
	public abstract void run();

	/** Fix model label for some brands */
	protected final static String[] mfg_map = { 
		"Hewlett Packard", "HP",
		"Hewlett-Packard", "HP",
		"Lexmark International", "Lexmark",
		"OKI DATA CORP", "OKI",
		"Xerox Corporation", "XEROX",
		"FUJI XEROX", "XEROX",
		"TOSHIBA TEC", "TOSHIBA",
		"Samsung Electronics Co., Ltd.", "Samsung",
		"Eastman Kodak Company", "KODAK",
		"Canon Inc", "Canon",
		"Canon Inc.", "Canon",
		"Canon,Inc.", "Canon",
		"Canon .", "Canon",
		"Zebra Technologies", "Zebra",
		"Prolific Technology Inc.", "Prolific",		
		"SEIKO EPSON", "EPSON",
		"KONICA MINOLTA BUSINESS TECHNOLOGIES,INC.", "KONICA MINOLTA",
		"KONICAMINOLTA", "KONICA MINOLTA"
	};

	
	/**
	 * Either part may be null; with both null the result is the empty string. For mfg "(Acme)" and
	 * mdl "(Acme 500)" the joined text is "Acme Acme 500", which clearPrinterModelName cuts to
	 * "Acme 500".
	 */
	protected String getFullModelName(String mfg, String mdl) {
		if (mfg != null && mfg.startsWith("(") && mfg.endsWith(")")) {
			mfg = mfg.substring(1, mfg.length() - 1).trim();
		}
		if (mdl != null && mdl.startsWith("(") && mdl.endsWith(")")) {
			mdl = mdl.substring(1, mdl.length() - 1).trim();
		}
		String model = mfg; 
		if (mdl != null) {
			model = model != null 
				? model + " " + mdl
				: mdl;
		}
		return clearPrinterModelName(model);
	}
	
	
	/** Return cleared model name string */
	protected String clearPrinterModelName(String model) {
		if (model != null) {
			if (model.startsWith("(") && model.endsWith(")")) {
				model = model.substring(1, model.length() - 1).trim();
			}
			String md = model.toLowerCase();
			// Entries are read in pairs, long label then short label. Every case-insensitive match
			// is replaced by the short label plus a space, and md is recomputed so the next
			// indexOf sees the changed text.
			for (int i = 0; i < mfg_map.length; i+=2) {
				String mfg = mfg_map[i].toLowerCase();
				int z;
				while ( (z = md.indexOf(mfg)) >= 0 ) {
					model = model.substring(0, z) + mfg_map[i + 1] + " " + model.substring(z + mfg.length()).trim();
					md = model.toLowerCase();
				}
			}
			int z;
			// Drops the leading word while the text repeats it straight after, ignoring case.
			// Tracing "Acme Acme 500": z is 4, "acme " is found again at 5, so the text becomes
			// "Acme 500". A first space at index 0 ends the loop at once.
			while ( (z = model.indexOf(" ")) > 0 ) {
				if (model.toLowerCase().indexOf(model.substring(0, z + 1).toLowerCase(), z + 1) == z + 1) {
					model = model.substring(z + 1);
				} else {
					break;
				}
			}
		} else {
			// A null input yields the empty string, so callers never get null back.
			model = "";
		}
		return model;
	}
	
}
