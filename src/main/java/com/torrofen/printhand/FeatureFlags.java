package com.torrofen.printhand;

/** The build's switches for the "more" menu; this build offers help, feedback and telling others, and no exit. */
public final class FeatureFlags {
	private FeatureFlags() {
	}

	/** About and Exit only. */
	public static boolean showExit = false;
	/** About only. */
	public static boolean hideFeedback = false;
}
