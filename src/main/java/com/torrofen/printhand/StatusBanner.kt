/*
 * Both callers reach the same BannerHelper call: Kotlin through named defaults, Java through the
 * generated overloads.
 */
package com.torrofen.printhand

import android.view.View

/**
 * Kotlin call form of [BannerHelper]: fills the banner layout under a root view, with the optional
 * detail, buttons and button actions left out by default. The trailing lambda is the primary
 * button's action.
 */
object StatusBanner {

    @JvmStatic
    @JvmOverloads
    fun showMessage(
        root: View,
        kind: BannerHelper.BannerKind,
        messageRes: Int,
        detailRes: Int? = null,
        primaryRes: Int? = null,
        secondaryRes: Int? = null,
        secondaryListener: (() -> Unit)? = null,
        primaryListener: (() -> Unit)? = null,
    ) {
        BannerHelper.INSTANCE.showMessage(
            root, kind, messageRes, detailRes, primaryRes, secondaryRes,
            secondaryListener, primaryListener,
        )
    }

    /** The same banner as [showMessage]: title and message only. */
    @JvmStatic
    fun showBanner(root: View, kind: BannerHelper.BannerKind, messageRes: Int, detailRes: Int?) {
        showMessage(root, kind, messageRes, detailRes)
    }

    @JvmStatic
    fun setMessage(root: View, message: CharSequence?) {
        // Replaces only the message text of the banner under root; the rest of the banner is left
        // as it is.
        BannerHelper.INSTANCE.setMessage(root, message)
    }
}
