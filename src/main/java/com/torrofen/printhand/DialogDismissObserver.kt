package com.torrofen.printhand

import androidx.appcompat.app.b_2
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class DialogDismissObserver(private val dialog: b_2) : DefaultLifecycleObserver {
    override fun p(owner: LifecycleOwner) {
        // Removes itself first, so the dialog is dismissed at most once and only while showing.
        owner.lifecycle.removeObserver(this)
        if (dialog.isShowing) dialog.dismiss()
    }
}
