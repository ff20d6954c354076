/*
 * Adds details-screen behaviour on top of BaseActivity. After creation it sets the up button from
 * isHomeScreen, and pressing up closes the screen. getActions hands out an Actions object for the
 * menu entries. The two error helpers both lead to the inherited showError, so a fragment can
 * report an error by resource id, with or without a detail message.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.torrofen.printhand.R;

import app.diagnostics.BrowserLauncherKt;
import app.diagnostics.SupportEmailKt;

/**
 * Base of the screens that host details fragments: the progress, message and error dialogs of the
 * older screens' base that the fragments and their dialogs ask for. A screen that is not the home
 * screen gets the up button, which closes it. Its actions are what the "more" menu offers.
 */
public abstract class DetailsHost extends BaseActivity {

	/**
	 * A subclass must set this before onPostCreate runs, because it is read only there; changing
	 * it later leaves the up button as it was.
	 */
	protected boolean isHomeScreen = true;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Inverted on purpose: a home screen gets no up arrow and every other screen gets one.
			actionBar.setDisplayHomeAsUpEnabled(!isHomeScreen);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up only finishes this activity and starts no parent screen, so the back stack decides
		// what shows next.
		finish();
		return true;
	}

	public Actions getActions() {
		// Returns a fresh inner instance on every call; it holds no state of its own and reaches
		// the activity through DetailsHost.this.
		return new Actions();
	}

	/** About, help, feedback, telling others of the app, and leaving it. */
	public class Actions {
		public void showAbout() {
			startActivity(new Intent(DetailsHost.this, ActivityAbout.class));
		}

		public void showHelp() {
			BrowserLauncherKt.openInBrowser(DetailsHost.this, Uri.parse(getString(R.string.help_url)));
		}

		public void sendFeedback() {
			SupportEmailKt.sendSupportEmail(DetailsHost.this);
		}

		public void tellOthers() {
			// Wraps a plain-text share intent in a chooser, so the user picks the target app each
			// time instead of a remembered default.
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_others_text)), getString(R.string.let_others_know)));
		}

		public void exitApp() {
			// finishAffinity closes this activity together with those below it in the task that
			// share its affinity.
			finishAffinity();
		}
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
