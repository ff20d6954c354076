/*
 * Attached to a sign-in field's text, it only acts after each change. The two other callbacks do
 * nothing.
 */
package com.torrofen.printhand

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

/**
 * Clears the error mark of a sign-in field as soon as its text changes, so the mark set for an
 * empty field on submit goes away once the user types.
 */
class SignInTextWatcher(
    private val layout: TextInputLayout,
    @Suppress("unused") private val activity: Activity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Touches only a layout that carries a mark, so typing in an unmarked field changes
        // nothing.
        if (layout.error != null) layout.error = null
    }
}
