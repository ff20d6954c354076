package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torrofen.printhand.R;

/**
 * Base of the screens that host details fragments: one progress dialog and the message and error
 * dialogs the fragments and their dialogs ask for. A screen that is not the home screen gets the
 * up button, which closes it.
 */
public abstract class DetailsHost extends AppCompatActivity {

	protected boolean isHomeScreen = true;

	private ProgressDialog progressDialog;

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

	/** Shows the progress dialog with this text, or changes the text of the one shown. */
	public void showProgress(String message) {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showMessage(String message) {
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Shows the error whose text is the string resource messageResId. */
	public void showErrorCode(int messageResId) {
		showErrorMessage(messageResId, null);
	}

	/** Shows the error text of messageResId followed by the detail message, when there is one. */
	public void showErrorMessage(int messageResId, String message) {
		String text = getString(messageResId);
		if (message != null && message.length() > 0) {
			text += ": " + message;
		}
		showMessage(text);
	}
}
