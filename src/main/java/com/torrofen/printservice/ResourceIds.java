/*
 * Maps each paper size, print-quality mode, duplex setting and error that the print service shows
 * to a string resource id in the app's R class, all held in the nested PaperStrings class. Both
 * classes are abstract and have only static fields, so callers read the ids directly and never
 * create an instance. The fields are public and not final, so they are not compile-time constants:
 * they cannot be switch case labels, and an assignment anywhere changes the value every later
 * reader gets.
 */
package com.torrofen.printservice;

import com.torrofen.printhand.R;

/** Resource ids used by the print-service classes. */
public abstract class ResourceIds {

	/** Strings for paper and other printer option values. */
	public static abstract class PaperStrings {
		public static int paper_auto_prefix = R.string.paper_auto_prefix;
		/**
		 * parameter_paper reads the paper summary string rather than a separate label resource, so
		 * both show the same text.
		 */
		public static int parameter_paper = R.string.paper_summary;
		public static int parameter_printoutmode = R.string.pq_summary;
		public static int paper_a4 = R.string.paper_a4;
		public static int paper_letter = R.string.paper_letter;
		public static int printoutmode_normal = R.string.media_normal;
		/**
		 * photo and printoutmode_photo below both hold R.string.media_photo and show identical
		 * text, but reassigning one leaves the other unchanged.
		 */
		public static int photo = R.string.media_photo;
		public static int paper_photo = R.string.media_photo_paper;
		public static int paper_l = R.string.paper_l;
		/**
		 * The field names drop the "in" suffix of their resources, so paper_5x7 reads
		 * R.string.paper_5x7in.
		 */
		public static int paper_5x7 = R.string.paper_5x7in;
		public static int paper_2x3 = R.string.paper_2x3in;
		public static int paper_2x5 = R.string.paper_2x5in;
		public static int paper_2x7 = R.string.paper_2x7in;
		public static int paper_2x9 = R.string.paper_2x9in;
		public static int paper_2x11 = R.string.paper_2x11in;
		public static int paper_3x3 = R.string.paper_3x3in;
		public static int paper_3x4 = R.string.paper_3x4in;
		public static int paper_3x5 = R.string.paper_3x5in;
		public static int paper_3x7 = R.string.paper_3x7in;
		public static int paper_3x9 = R.string.paper_3x9in;
		public static int paper_3x11 = R.string.paper_3x11in;
		public static int paper_4x6 = R.string.paper_4x6in;
		public static int paper_4x9 = R.string.paper_4x9in;
		public static int paper_4x12 = R.string.paper_4x12in;
		/**
		 * duplexmode_on also holds R.string.job_duplex_summary, so the duplex label and its "on"
		 * value show the same text.
		 */
		public static int parameter_duplexmode = R.string.job_duplex_summary;
		public static int duplexmode_off = R.string.job_duplex_none;
		public static int duplexmode_on = R.string.job_duplex_summary;
		public static int off = R.string.job_disabled;
		public static int long_edge_standard = R.string.job_duplex_mode_long;
		public static int short_edge_flip = R.string.job_duplex_mode_short;
		public static int printoutmode_photo = R.string.media_photo;
		public static int normal_grayscale = R.string.media_normal_gray;
		public static int draft = R.string.media_draft;
		public static int draft_grayscale = R.string.media_draft_gray;
		public static int high_quality = R.string.media_high;
		public static int high_quality_grayscale = R.string.media_high_gray;
		public static int error_oom = R.string.hint_out_of_memory;
		public static int error_oos = R.string.error_oos;
	}

}
