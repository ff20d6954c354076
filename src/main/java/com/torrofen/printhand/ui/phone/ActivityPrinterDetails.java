/*
 * Shows printer details after handling an NFC tag that may have started the activity. The tag is
 * read before "type" because a payload containing "zebra" rewrites the intent's "type" extra to
 * "bluetooth". On first creation the printer details fragment receives all intent extras, and the
 * title comes from the printer title lookup keyed by that type. Restricted mode closes the screen
 * before any of this.
 */
package com.torrofen.printhand.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

import java.util.HashMap;
import java.util.Map;

import logging.ErrorLogger;
import util.RestrictionChecker;
import util.StorageDevices;

public class ActivityPrinterDetails extends BaseActivity {

	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (RestrictionChecker.isRestricted(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_details);

		try {
			// Has to run before "type" is read on the next lines, since it may rewrite that extra;
			// a failure is logged and the unmodified extras are used.
			handleNfcIntent(getIntent());
		} catch (Exception e) {
			ErrorLogger.e(e);
		}

		type = getIntent().getStringExtra("type");

		if (savedInstanceState == null) {
			Fragment fragment = FragmentPrinterDetails.newInstance(type);
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
		}

		String title = getResources().getString(StorageDevices.printerTypeTitles.get(type));
		getActionBarController().setTitle(title);
	}

	/**
	 * Of the three addresses read, only a valid "mB" value changes anything, setting the type to
	 * "bluetooth".
	 */
	public void handleZebraRecord(String text) {
		Map<String, String> map = parseQuery(text);
		String macAddressBt = getValidAddress(map, "mB");
		String macAddressWlan = getValidAddress(map, "mW");
		String macAddressLan = getValidAddress(map, "mE");

		if (macAddressBt != null) {
			getIntent().putExtra("type", "bluetooth");
			formatMacAddress(macAddressBt);
		}
	}

	@SuppressLint("InlinedApi")
	private void handleNfcIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs == null || rawMsgs.length <= 0) {
			return;
		}

		// Only the first record of the first message is read; its bytes are decoded with the
		// platform default charset.
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		String payloadString = new String(msg.getRecords()[0].getPayload());
		if (payloadString.toLowerCase().contains("zebra")) {
			handleZebraRecord(payloadString);
			intent.putExtra("type", "bluetooth");
		}
		// Dropping the messages means a second pass over the same intent returns at the early
		// check above.
		intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Groups a 12-character address into pairs, e.g. "001A2B3C4D5E" gives "00:1A:2B:3C:4D:5E"; any
	 * other length is returned unchanged.
	 */
	private static String formatMacAddress(String macAddress) {
		if (macAddress.length() != 12) {
			return macAddress;
		}
		String formattedAddress = macAddress.substring(0, 2)
				+ ":" + macAddress.substring(2, 4)
				+ ":" + macAddress.substring(4, 6)
				+ ":" + macAddress.substring(6, 8)
				+ ":" + macAddress.substring(8, 10)
				+ ":" + macAddress.substring(10);
		return formattedAddress;
	}

	/**
	 * Returns null for a missing key or the twelve-zero placeholder; any other value comes back
	 * upper-cased.
	 */
	private static String getValidAddress(Map<String, String> map, String key) {

		if (!map.containsKey(key)) {
			return null;
		}

		String address = map.get(key);

		if (address.equals("000000000000")) {
			return null;
		}

		return address.toUpperCase();
	}

	/**
	 * Takes the text between the first and second '?' and splits it into key=value pairs, skipping
	 * pairs with no '=' or more than one and letting a later duplicate key win. For
	 * "tag?mB=001122334455&x&k=a=b" the result is just mB mapped to 001122334455. Null input or no
	 * '?' gives an empty map.
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null) {
			return params;
		}

		String[] parsedQuery = query.trim().split("\\?");
		if (parsedQuery.length < 2) {
			return params;
		}

		query = parsedQuery[1];

		for (String param : query.split("&")) {
			String[] pair = param.split("=");
			if (pair.length != 2) {
				continue;
			}
			params.put(pair[0], pair[1]);
		}
		return params;
	}
}
