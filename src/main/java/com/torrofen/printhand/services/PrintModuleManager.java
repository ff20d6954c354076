/*
 * Decides which print sources the app offers. Each static method returns true only when the
 * current campaign ID from PrintHand is not one it excludes and the restriction preferences do not
 * set that source's key to true. A missing restriction key reads as false, so a source is allowed
 * unless a key restricts it. Some methods add further gates: UIUtils version checks, the os.name
 * property, telephony support, a SecureWrapper check, a restricted-profile check, or the current
 * printer's scan support. The methods share no state, and each call reads the campaign ID and
 * preferences again.
 */
package com.torrofen.printhand.services;

import android.content.Context;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.secure.SecureWrapper;

public class PrintModuleManager {
	
	/**
	 * Campaign ID values. Each check calls equals on PrintHand.getCampaignID(), so a null ID
	 * throws NullPointerException instead of counting as no match.
	 */
	private static final String COMPANY_BARNESNOBLE = "barnesnoble";
	private static final String COMPANY_SAMSUNG_KNOX = "knox";
	private static final String COMPANY_SAMSUNG_APPS = "samsungapps";
	private static final String COMPANY_PANASONIC_GERMANY = "panasonic_germany";
	private static final String COMPANY_BLACKBERRY = "blackberry";
	private static final String COMPANY_CLOUDLINK = "cloudlink";
	private static final String COMPANY_SIGNET = "signet";
	private static final String COMPANY_SONOSITE = "sonosite";
	private static final String COMPANY_DENOVIX = "denovix";
	private static final String COMPANY_GOOD = "gd";

	
	/**
	 * Off for one excluded campaign, or when the sourceImages restriction is true.
	 */
	public static boolean isImagesPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) && !PrintHand.getRestictionsPreferences().getBoolean("sourceImages", false);
	}
	
	/**
	 * When neither exclusion applies, UIUtils.isFroyo() decides the result; otherwise the result
	 * is false.
	 */
	public static boolean isFilesPrintModuleAvailable() {
		return ( !PrintHand.getCampaignID().equals(COMPANY_DENOVIX) && !PrintHand.getRestictionsPreferences().getBoolean("sourceFiles", false) ) ? UIUtils.isFroyo() : false;
	}

	/**
	 * Two campaigns are excluded here, along with the sourceWeb restriction.
	 */
	public static boolean isWebPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && (!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) && !PrintHand.getRestictionsPreferences().getBoolean("sourceWeb", false);
	}

	/**
	 * Nine campaign comparisons plus one restriction key, evaluated left to right with
	 * short-circuiting, so the first match returns false without reading the rest.
	 */
	public static boolean isGoogleDocsPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_APPS)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceDrive", false)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_GOOD))
					;
	}

	/**
	 * The os.name check runs first, so on "qnx" the result is false whatever the campaign. The
	 * whole && chain is the ternary's condition; when it holds, the result is
	 * PrintHand.hasTelephonyService.
	 */
	public static boolean isMessagsePrintModuleAvailable() {
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}
		return (!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) && 
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceMessages", false)) 
				? PrintHand.hasTelephonyService
						: false;
	}
	
	/**
	 * Any of seven campaign IDs, or a true sourceGmail restriction, turns this source off.
	 */
	public static boolean isGmailPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_APPS)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceGmail", false));
	}

	/**
	 * Excludes four campaigns and honours the sourceMail restriction key.
	 */
	public static boolean isEmailsPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceMail", false));
	}

	/**
	 * Four campaign exclusions plus the sourceContacts restriction, using the same pattern as the
	 * other sources.
	 */
	public static boolean isContactsPrintModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceContacts", false));
	}

	/**
	 * When UIUtils.isJellybeanMR2() holds, a restricted profile that disallows "contacts" returns
	 * false at once. Any Throwable from that check is printed and reported through UEH, then
	 * ignored, so the campaign and restriction checks still decide.
	 */
	public static boolean isCalendarPrintModuleAvailable(Context context) {
		try {
			if (UIUtils.isJellybeanMR2()) {
				if (!UIUtils.isAllowedInRestrictedProfile(context, "contacts")) {
					return false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			UEH.reportThrowable(e);
		}

		return (!PrintHand.getCampaignID().equals(COMPANY_BARNESNOBLE)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_BLACKBERRY)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceCalendar", false));
	}

	/**
	 * Same structure as the messages check: "qnx" gives false first, and otherwise the result is
	 * hasTelephonyService once the exclusions pass.
	 */
	public static boolean isCallLogPrintModuleAvailable() {
		if ("qnx".equals(System.getProperty("os.name"))) {
			return false;
		}
		return (!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceCallLog", false))
				? PrintHand.hasTelephonyService
				: false;
	}

	/**
	 * Always false, whatever the campaign or restrictions.
	 */
	public static boolean isLastPrintModuleAvailable() {
		return false;
	}

	/**
	 * The version check sits in the middle of the chain, so it is only called when the four
	 * campaign checks before it pass.
	 */
	public static boolean isFacebookModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				UIUtils.isGingerbread() &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceFacebook", false)) &&
			(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}

	/**
	 * Excludes eight campaigns; the version check runs after the first six of them.
	 */
	public static boolean isBoxModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_BLACKBERRY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_CLOUDLINK)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				UIUtils.isGingerbread() &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceBox", false)) &&
			(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}

	/**
	 * Also off whenever the SecureWrapper check returns true, in addition to the eight campaign
	 * exclusions and the sourceDropbox key.
	 */
	public static boolean isDropboxModuleAvailable() {
		
		return (!PrintHand.getCampaignID().equals(COMPANY_BLACKBERRY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_CLOUDLINK)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceDropbox", false)) &&
				(!SecureWrapper.isGoodDynamics()) &&
				(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}

	/**
	 * Seven campaigns are excluded here, with sourceSugarSync as its restriction key.
	 */
	public static boolean isSugarSyncModuleAvailable() {
		return (!PrintHand.getCampaignID().equals(COMPANY_SAMSUNG_KNOX)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceSugarSync", false)) &&
			(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}

	/**
	 * The version check comes first, so on older versions no campaign comparison runs. The
	 * restriction key here is sourceOneDrive.
	 */
	public static boolean isSkyDriveModuleAvailable() {
		return UIUtils.isSandwich() && 
				(!PrintHand.getCampaignID().equals(COMPANY_CLOUDLINK)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
			(!PrintHand.getRestictionsPreferences().getBoolean("sourceOneDrive", false)) &&
			(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}
	
	/**
	 * Starts with the version check, then applies eight campaign exclusions and the sourceEvernote
	 * key.
	 */
	public static boolean isEvernoteModuleAvailable() {
		
		return UIUtils.isFroyo() && 
				(!PrintHand.getCampaignID().equals(COMPANY_BLACKBERRY)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_SIGNET)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_CLOUDLINK)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_PANASONIC_GERMANY)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_SONOSITE)) && 
				(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getCampaignID().equals("gibdd")) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceEvernote", false)) &&
				(!PrintHand.getCampaignID().equals(COMPANY_GOOD));
	}
	
		/**
		 * Operator precedence makes the campaign and sourceScan checks the ternary's condition,
		 * and only then is the printer checked. The null test short-circuits before either cast,
		 * and a current printer that is not a Printer makes the cast throw ClassCastException.
		 */
		public static boolean isScanModuleAvailable() {
		return	(!PrintHand.getCampaignID().equals(COMPANY_DENOVIX)) &&
				(!PrintHand.getRestictionsPreferences().getBoolean("sourceScan", false)) ? 
						PrintHand.printersManager.getCurrentPrinter() != null && ((Printer)PrintHand.printersManager.getCurrentPrinter()).isScan() &&
				(!((Printer)PrintHand.printersManager.getCurrentPrinter()).isScanDriverNull()) : false;
		}
}
