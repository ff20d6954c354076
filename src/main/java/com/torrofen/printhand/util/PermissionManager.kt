/*
 * Maps string type keys to groups of Android runtime permissions and to localized rationale texts,
 * then uses those maps to request, check and interpret permissions. A caller passes a type key to
 * requestPermissions from an Activity or Fragment. The grant arrays from the matching result
 * callback go to the checkPermissionRequestResult overload for the same host, and both overloads
 * delegate to resolveResult with that host's rationale check. hasPermissions and getRationale read
 * the same maps, and most unknown type keys throw IllegalArgumentException. Rationale strings are
 * read once, at construction, from the given context.
 */
package com.torrofen.printhand.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import com.torrofen.printhand.R
import com.torrofen.printhandutils.DeviceUtils

class PermissionManager(private val context: Context) {

    /**
     * Type key to the manifest permissions requested together; several keys share
     * READ_EXTERNAL_STORAGE or READ_CONTACTS, so granting one type can also satisfy another.
     */
    private val permissionsByType: Map<String, List<String>>
    /**
     * Rationale text per type key, loaded in init so later lookups never touch resources; it holds
     * the same ten keys as permissionsByType.
     */
    private val rationalesByType: Map<String, String>

    init {
        permissionsByType = mapOf(
            USER_FILE_PERMISSION to listOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
            GALLERY_PERMISSION to listOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
            SMS_PERMISSION to listOf<String>(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS),
            CONTACT_PERMISSION to listOf<String>(Manifest.permission.READ_CONTACTS),
            CALENDAR_PERMISSION to listOf<String>(Manifest.permission.READ_CALENDAR),
            CALL_LOG_PERMISSION to listOf<String>(Manifest.permission.READ_CALL_LOG),
            PAYPAL_PERMISSION to listOf<String>(Manifest.permission.READ_PHONE_STATE),
            SCAN_PERMISSION to listOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            ACCOUNT_PERMISSION to listOf<String>(Manifest.permission.READ_CONTACTS),
            LOCATION_PERMISSION to listOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION)
        )

        rationalesByType = mapOf(
            USER_FILE_PERMISSION to context.resources.getString(R.string.permission_rationale_files),
            GALLERY_PERMISSION to context.resources.getString(R.string.permission_rationale_gallery),
            SMS_PERMISSION to context.resources.getString(R.string.permission_rationale_sms),
            CONTACT_PERMISSION to context.resources.getString(R.string.permission_rationale_contacts),
            CALENDAR_PERMISSION to context.resources.getString(R.string.permission_rationale_calendar),
            CALL_LOG_PERMISSION to context.resources.getString(R.string.permission_rationale_calllog),
            PAYPAL_PERMISSION to context.resources.getString(R.string.permission_rationale_paypal),
            SCAN_PERMISSION to context.resources.getString(R.string.permission_rationale_scan),
            ACCOUNT_PERMISSION to context.getResources().getString(R.string.permission_rationale_accounts),
            LOCATION_PERMISSION to context.resources.getString(R.string.permission_rationale_location)
        )
    }

    // Denied permanently as soon as any denied permission no longer shows a rationale
    private fun resolveResult(
        shouldShowRequestPermissionRationale: (String) -> Boolean,
        permissions: Array<out String>,
        grantResults: IntArray
    ): PermissionRequestResult {
        // An empty grantResults array never counts as granted.
        if(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } ) {
            return PermissionRequestResult.GRANTED
        }

        var deniedForever = false
        // Pairs each permission with its result by position and keeps those not granted; for
        // example, permissions [READ_SMS, READ_CONTACTS] with results [GRANTED, DENIED] leave
        // [READ_CONTACTS].
        val deniedPermissions = permissions.filterIndexed {index, _ ->
            grantResults[index] != PackageManager.PERMISSION_GRANTED
        }

        if ( deniedPermissions.isNotEmpty() ) {
            // For that example, if the host no longer offers a rationale for READ_CONTACTS the
            // loop stops and the result is DENIED_PERMANENTLY; otherwise it is DENIED.
            for (permission in deniedPermissions) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    deniedForever = true
                    break
                }
            }
        }

        return if (deniedForever)  PermissionRequestResult.DENIED_PERMANENTLY else PermissionRequestResult.DENIED
    }

    /**
     * GRANTED only when every result is granted; DENIED_PERMANENTLY means at least one denied
     * permission reported no rationale to show.
     */
    enum class PermissionRequestResult {
        GRANTED,
        DENIED,
        DENIED_PERMANENTLY
    }

    /**
     * Interprets results for a request made by an activity, using ActivityCompat's rationale check
     * for that activity; call it from the permission result callback.
     */
    fun checkPermissionRequestResult(
        requestingActivity: Activity,
        permissions: Array<out String>,
        grantResults: IntArray
    ): PermissionRequestResult {
        return resolveResult({ permission: String -> ActivityCompat.shouldShowRequestPermissionRationale(requestingActivity, permission) }, permissions, grantResults)
    }

    /**
     * Interprets results for a request made by a fragment, using the fragment's own rationale
     * check to match the Fragment overload of requestPermissions.
     */
    fun checkPermissionRequestResult(
        requestingFragment: Fragment,
        permissions: Array<out String>,
        grantResults: IntArray
    ): PermissionRequestResult {
        return resolveResult({ permission: String -> requestingFragment.shouldShowRequestPermissionRationale(permission) }, permissions, grantResults)
    }

    /**
     * Requests every permission of the type in one dialog, and the answer returns under
     * requestCode; an unknown type throws before any request is made.
     */
    fun requestPermissions(requestingActivity: Activity, requestCode: Int, type: String) {
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        ActivityCompat.requestPermissions(
            requestingActivity,
            permissionsByType[type]?.toTypedArray() ?: throw IllegalArgumentException(),
            requestCode
        )
    }

    /**
     * The result reaches the fragment's callback, so it should be passed to the Fragment overload
     * of checkPermissionRequestResult.
     */
    fun requestPermissions(requestingFragment: Fragment, requestCode: Int, type: String) {
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        requestingFragment.requestPermissions(permissionsByType[type]?.toTypedArray() ?: throw IllegalArgumentException(), requestCode)
    }

    fun hasPermissions(type: String): Boolean {
        // Returns true before the type is looked up, so on such devices even an unknown type key
        // does not throw.
        if (!DeviceUtils.needsRuntimePermissions())
            return true

        // A single permission of the type that is not granted makes the whole type false.
        return permissionsByType[type]?.all {
            ContextCompat.checkSelfPermission(context,it) ==  PackageManager.PERMISSION_GRANTED
        } ?: throw IllegalArgumentException()
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    fun getRationale(type: String): String {
        // Throws for any key that is not one of the companion constants.
        return rationalesByType[type] ?: throw IllegalArgumentException()
    }

    /**
     * Type keys accepted by every public method; the strings serve only as map keys.
     */
    companion object {
        const val USER_FILE_PERMISSION = "files"
        const val GALLERY_PERMISSION = "gallery"
        const val SMS_PERMISSION = "sms"
        const val CONTACT_PERMISSION = "contacts"
        const val LOCATION_PERMISSION = "location"
        const val CALENDAR_PERMISSION = "calendar"
        const val CALL_LOG_PERMISSION = "calllog"
        const val PAYPAL_PERMISSION = "paypal"
        const val SCAN_PERMISSION = "scan"
        const val ACCOUNT_PERMISSION = "accounts"
    }
}
