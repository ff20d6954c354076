/*
 * Lifecycle observer that dismisses a still-showing dialog when its owner is destroyed, removing
 * itself first so it acts only once.
 */
package com.torrofen.printhand

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class DialogDismissObserver(private val dialog: AlertDialog) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        if (dialog.isShowing) dialog.dismiss()
    }
}
