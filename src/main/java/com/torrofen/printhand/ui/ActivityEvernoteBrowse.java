/*
 * Shows one Evernote item. On first creation it builds FragmentEvernoteBrowse from the
 * "evernote_name" and "evernote_content" extras of the launching intent, and it takes the action
 * bar title from MenuConstants.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.R;

import util.MenuConstants;

public class ActivityEvernoteBrowse extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_conversation);
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the one it already has, so adding another would stack a duplicate.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			FragmentEvernoteBrowse fragment = FragmentEvernoteBrowse.newInstance(
					intent.getStringExtra("evernote_name"),
					intent.getStringExtra("evernote_content"));

			getSupportFragmentManager().beginTransaction()
					.add(R.id.conversation_container, fragment)
					.commit();
		}
		// The "evernote" key must be in titles, or intValue() on the missing entry throws a
		// NullPointerException.
		getSupportActionBar().setTitle(getResources().getString(MenuConstants.titles.get("evernote").intValue()));
	}

}
