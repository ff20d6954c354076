/*
 * Keeps a weak reference to a single registered activity.
 */
package helpers

import android.app.Activity
import app.diagnostics.AppLog
import java.lang.ref.WeakReference

/**
 * Holds the main screen once the user may use the app (after the terms are accepted), so helpers
 * that need a screen can reach it. Only a weak reference is kept, so a closed screen is not held.
 */
class HelperRegistry {
    private var registered: WeakReference<Activity>? = null

    fun register(activity: Activity) {
        // A new register call replaces any earlier screen. getActivity also returns null while the
        // held screen is finishing, even though the reference is still set.
        registered = WeakReference(activity)
        AppLog.i("HelperRegistry", "registered " + activity.javaClass.simpleName)
    }

    /** The registered screen, or null when none was registered or it is gone. */
    fun getActivity(): Activity? = registered?.get()?.takeUnless { it.isFinishing }
}
