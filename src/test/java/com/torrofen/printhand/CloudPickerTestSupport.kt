/*
 * Builds the files every cloud test serves, starts a local server for one service over them, and
 * drives a picker the way a user and a browser would. Sign-in follows the server's redirect, the
 * list rows are then read and tapped, and finally the result is collected. Rows are read by
 * forcing a layout of the RecyclerView, and the waits idle the main looper so the picker's posted
 * work runs. openSignedIn must come before any row helper.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.diagnostics.AppPreferences
import app.printing.EngineTestSupport
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BoxStandIn
import stubs.CloudDriveStandIn
import stubs.DropboxStandIn
import stubs.GoogleDriveStandIn
import stubs.OneDriveStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** For the cloud drive picker tests: a drive's files, the browser sign-in and the picker's list. */
object CloudPickerTestSupport {
    /** a.txt (oldest), b.pdf (newest), d.html and the folder sub with c.txt, under dir. */
    fun driveFiles(dir: File): File {
        // The times order the entries sub, a.txt, d.html, b.pdf, c.txt from oldest to newest,
        // which the date sort checks rely on.
        File(dir, "a.txt").apply { writeText("alpha") }.setLastModified(1_600_000_000_000)
        File(dir, "b.pdf").apply { writeText("%PDF-1.4 bravo") }.setLastModified(1_620_000_000_000)
        File(dir, "d.html").apply { writeText("<p>delta</p>") }.setLastModified(1_610_000_000_000)
        File(dir, "sub").mkdir()
        File(dir, "sub/c.txt").apply { writeText("charlie") }.setLastModified(1_630_000_000_000)
        // sub's time is set last, after c.txt is written into it, because adding a file changes a
        // folder's modification time.
        File(dir, "sub").setLastModified(1_590_000_000_000)
        return dir
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Each service's stand-in serving dir's files to the app's client (its id, secret and redirect). */
    fun googleDrive(dir: File) = GoogleDriveStandIn(driveFiles(dir), app.getString(R.string.google_drive_client_id))
    fun oneDrive(dir: File) = OneDriveStandIn(driveFiles(dir), app.getString(R.string.one_drive_client_id), app.getString(R.string.one_drive_client_secret))
    fun dropbox(dir: File) = DropboxStandIn(driveFiles(dir), app.getString(R.string.dropbox_client_id))
    fun box(dir: File) = BoxStandIn(driveFiles(dir), app.getString(R.string.box_client_id), app.getString(R.string.box_client_secret), app.getString(R.string.box_redirect_scheme) + "://auth-box")

    /**
     * Starts the service's stand-in, points the setting serverKey at it, opens the picker (with
     * the intent of its contract) and signs in.
     */
    fun <A : Activity> openSignedIn(picker: Class<A>, intent: Intent, serverKey: String, service: CloudDriveStandIn): ActivityController<A> {
        // commit stores the value start returns before the picker is built, so the picker finds
        // the setting when it is created.
        AppPreferences.get(app).edit().putString(serverKey, service.start()).commit()
        return Robolectric.buildActivity(picker, intent).setup().also { signIn(it) }
    }

    /**
     * Taps the sign-in button, follows the page the picker opened in the browser to the service's
     * redirect and hands that back to the picker, as the browser does.
     */
    fun signIn(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        activity.findViewById<View>(R.id.login_button).performClick()
        val page = shadowOf(activity).nextStartedActivity.data.toString()
        val connection = URL(page).openConnection() as HttpURLConnection
        // With redirects off, the request stops at the server's answer, and its Location header is
        // the redirect back to the app.
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")
        connection.disconnect()
        // The redirect comes back as a new ACTION_VIEW intent, as when the browser opens the app's
        // redirect link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
    }

    /** The titles of the list's rows once it has laid them out. */
    fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // An exact 1000 by 4000 pixel layout is forced so the list binds its rows; only rows laid
        // out as children are read, and the tall height keeps these few rows all present.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /** Waits until the list shows these rows. */
    fun waitForRows(activity: Activity, vararg titles: String) {
        val end = System.currentTimeMillis() + 10_000
        while (rows(activity) != titles.toList() && System.currentTimeMillis() < end) {
            // Idling the main looper runs the picker's posted work, and the sleep gives its
            // background work time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // After the 10 second limit this assert fails and shows the rows actually listed.
        assertEquals(titles.toList(), rows(activity))
    }

    /** Taps the row with this title. */
    fun tap(activity: Activity, title: String) {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The title must be among the laid-out rows; otherwise the index is -1 and getChildAt
        // returns null.
        val index = rows(activity).indexOf(title)
        list.getChildAt(index).performClick()
    }

    /** The picker's result once it has finished. */
    fun result(activity: Activity): Intent {
        EngineTestSupport.waitFor(10_000) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }
}
