/*
 * Lists the names of the device's accounts of type com.google through AccountManager.
 */
package com.torrofen.printhand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The Google accounts on the device, by name. */
public final class AccountsLister {
	private AccountsLister() {
	}

	public static List<String> getAccountNames(Context context) {
		// Empty when no such account exists; the order is the one AccountManager returns.
		List<String> names = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			names.add(account.name);
		}
		return names;
	}
}
