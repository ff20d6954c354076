package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * Base of the screens that host details fragments: the progress, message and error dialogs of the
 * older screens' base that the fragments and their dialogs ask for. A screen that is not the home
 * screen gets the up button, which closes it.
 */
public abstract class DetailsHost extends BaseActivity {

	protected boolean isHomeScreen = true;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(!isHomeScreen);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/** Shows the error whose text is the string resource messageResId. */
	public void showErrorCode(int messageResId) {
		showErrorMessage(messageResId, null);
	}

	/** Shows the error text of messageResId followed by the detail message, when there is one. */
	public void showErrorMessage(int messageResId, String message) {
		showError(messageResId, message);
	}
}
