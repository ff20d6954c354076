package com.torrofen.printservice;

import com.torrofen.printhand.R;

/** Resource ids used by the print-service classes. */
public abstract class ResourceIds {

	/** Strings for paper and other printer option values. */
	public static abstract class PaperStrings {
		public static int paper_auto_prefix = R.string.paper_auto_prefix;
	}

}
