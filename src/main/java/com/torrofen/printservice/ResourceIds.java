package com.torrofen.printservice;

import com.torrofen.printhand.R;

/** Resource ids used by the print-service classes. */
public abstract class ResourceIds {

	/** Strings for paper and other printer option values. */
	public static abstract class PaperStrings {
		public static int paper_auto_prefix = R.string.paper_auto_prefix;
		public static int parameter_paper = R.string.parameter_paper;
		public static int parameter_printoutmode = R.string.parameter_printoutmode;
		public static int paper_a4 = R.string.paper_a4;
		public static int paper_letter = R.string.paper_letter;
		public static int printoutmode_normal = R.string.printoutmode_normal;
		public static int photo = R.string.photo;
	}

}
