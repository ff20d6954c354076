/*
 * Holds the app's PrinterSettings and static checks for which settings screens and
 * library-management options are shown. Most checks compare PrintHand.getCampaignID() against the
 * campaign constants, and the theme check also uses the is_hm and is_h2p flags. Others depend only
 * on UIUtils.isFroyo or always return true.
 */
package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.UIUtils;

import settings.PrinterSettings;

public class SettingsManager {

	/**
	 * Campaign ID values that getCampaignID() results are compared against with equals.
	 */
	private static final String COMPANY_GOOD = "gd";
	private static final String COMPANY_ALTARIX = "altarix";
	private static final String COMPANY_BLACKBERRY = "blackberry";
	private static final String COMPANY_DENOVIX = "denovix";
	private static final String COMPANY_SONOSITE = "sonosite";
	private static final String COMPANY_SAMSUNG_KNOX = "knox";

	private final PrinterSettings printerSettings;

	public SettingsManager(Context context) {
		// Each SettingsManager builds its own PrinterSettings from the given context.
		printerSettings = new PrinterSettings(context);
	}

	/** The advanced settings of searches, connections and transports. */
	public PrinterSettings getPrinterSettings() {
		return printerSettings;
	}

	/**
	 * Always true, whatever the campaign.
	 */
	public static boolean isPrinterSettingAvailable() {
		return true;
	}

	public static boolean isMenuCustomizeSettingAvailable() {
		return !PrintHand.getCampaignID().equals(COMPANY_SONOSITE) && !PrintHand.getCampaignID().equals(COMPANY_DENOVIX);
	}

	public static boolean isLibrariesSettingAvailable() {
		return !PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX) && !PrintHand.getCampaignID().equals(COMPANY_ALTARIX)
			&& !PrintHand.getCampaignID().equals(COMPANY_SONOSITE);
	}

	public static boolean isCloudSettingAvailable() {
		return !PrintHand.getCampaignID().equals(COMPANY_SONOSITE) && !PrintHand.getCampaignID().equals(COMPANY_DENOVIX)
			&& !PrintHand.getCampaignID().equals(COMPANY_GOOD);
	}

	public static boolean isDialogsSettingAvailable() {
		return true;
	}

	public static boolean isThemeSettingAvailable() {
		// The theme option is hidden for the is_hm and is_h2p builds and for one campaign.
		return !PrintHand.is_hm && !PrintHand.is_h2p && !PrintHand.getCampaignID().equals(COMPANY_GOOD);
	}

	public static boolean isLanguageSettingAvailable() {
		return !PrintHand.getCampaignID().equals(COMPANY_GOOD);
	}

	public static boolean isRenderingLibraryManageAvailable() {
		// The rendering library and the fonts archive both depend only on UIUtils.isFroyo.
		return UIUtils.isFroyo();
	}

	public static boolean isFontsArchiveManageAvailable() {
		return UIUtils.isFroyo();
	}

	public static boolean isHplipManageAvailable() {
		return true;
	}

	public static boolean isGutenprintManageAvailable() {
		return true;
	}

	public static boolean isEscrpManageAvailable() {
		return true;
	}

}
