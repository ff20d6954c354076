/*
 * Base fragment that gives subclasses the application-level dependencies, fetching each one from
 * the attached context's application object on every property read.
 */
package com.torrofen.printhand

import android.content.Context
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.torrofen.printhand.purchasing.PurchasingDependency
import primary.PrimaryDependency
import secondary.SecondaryDependency
import tertiary.TertiaryDependency

/**
 * The layout resource id goes straight to the Fragment constructor, whose default view creation
 * inflates it.
 */
abstract class AppFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    /**
     * Every getter here needs the fragment to be attached and its application to be App, otherwise
     * the cast throws.
     */
    protected val primaryDependency: PrimaryDependency
        get() = (context?.applicationContext as App).primaryDependency()

    protected val secondaryDependency: SecondaryDependency
        get() = (context?.applicationContext as App).secondaryDependency()

    protected val tertiaryDependency: TertiaryDependency
        get() = (context?.applicationContext as App).tertiaryDependency()

    protected val purchasingDependency: PurchasingDependency
        get() = (context?.applicationContext as App).purchasingDependency()

    protected val quaternaryDependency: QuaternaryDependency
        get() = (context?.applicationContext as App).quaternaryDependency()
}
