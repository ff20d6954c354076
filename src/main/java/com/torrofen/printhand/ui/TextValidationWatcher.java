/*
 * Enables a dialog's OK button only while the host and path fields are both non-empty and each
 * wholly matches the given pattern, rechecking both fields after any edit to either one it is
 * attached to.
 */
package com.torrofen.printhand.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

class TextValidationWatcher implements TextWatcher {
	private final EditText hostInput;
	private final EditText pathInput;
	private final Button okButton;
	private final Pattern pattern;

	TextValidationWatcher(FragmentPrinterDetailsSMB owner, EditText editText, EditText editText2, Button button, Pattern pattern) {
		this.hostInput = editText;
		this.pathInput = editText2;
		this.okButton = button;
		this.pattern = pattern;
	}

	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		String one = this.hostInput.getText().toString();
		String two = this.pathInput.getText().toString();
		// For example, host "srv1" with an empty path disables OK, and host "srv1" with path
		// "docs" enables it.
		this.okButton.setEnabled((one.isEmpty() || two.isEmpty() || !this.pattern.matcher(one).matches() || !this.pattern.matcher(two).matches()) ? false : true);
	}
}
