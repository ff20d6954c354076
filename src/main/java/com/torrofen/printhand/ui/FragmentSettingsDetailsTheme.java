/*
 * Reads the night bits of the context's current configuration to choose the theme.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.res.Configuration;

/** The app's theme: dark while the system is in night mode. */
public class FragmentSettingsDetailsTheme {

	public static boolean isDarkTheme(Context context) {
		// The mask keeps only the night bits, so an undefined night mode counts as light.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
}
