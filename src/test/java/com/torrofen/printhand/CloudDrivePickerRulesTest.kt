package com.torrofen.printhand

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.diagnostics.AppPreferences
import app.printing.EngineTestSupport.waitFor
import com.torrofen.printhand.CloudPickerTestSupport.box
import com.torrofen.printhand.CloudPickerTestSupport.dropbox
import com.torrofen.printhand.CloudPickerTestSupport.googleDrive
import com.torrofen.printhand.CloudPickerTestSupport.oneDrive
import com.torrofen.printhand.CloudPickerTestSupport.openSignedIn
import com.torrofen.printhand.CloudPickerTestSupport.result
import com.torrofen.printhand.CloudPickerTestSupport.tap
import com.torrofen.printhand.CloudPickerTestSupport.waitForRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The cloud drive pickers' rules: sort orders, sign-out, a failed download. */
@RunWith(RobolectricTestRunner::class)
class CloudDrivePickerRulesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PickerTestSupport.freshViewModelFactory()

    /**
     * Folders stay first; files by title either way, then by date either way. Then sign-out,
     * confirmed, drops the access token and shows the sign-in button again.
     */
    private fun checkSortOrdersAndSignOut(picker: Activity, tokenKey: String) {
        val shadow = shadowOf(picker)
        // Default order: the folder "sub" comes first, then the files by title in ascending order.
        waitForRows(picker, "sub", "a.txt", "b.pdf", "d.html")
        shadow.clickMenuItem(R.id.sort_title_desc)
        // Descending title order reverses only the files; "sub" stays on top.
        waitForRows(picker, "sub", "d.html", "b.pdf", "a.txt")
        shadow.clickMenuItem(R.id.sort_modify_newer_first)
        waitForRows(picker, "sub", "b.pdf", "d.html", "a.txt")
        shadow.clickMenuItem(R.id.sort_modify_older_first)
        // Older first is the exact reverse of the files in the previous step, with the folder
        // still ahead of them.
        waitForRows(picker, "sub", "a.txt", "d.html", "b.pdf")
        shadow.clickMenuItem(R.id.action_sign_out)
        // Sign-out asks for confirmation first. The logout button is picked by its text from the
        // positive and neutral slots, so the check passes whichever of the two holds it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL).map { dialog.getButton(it) }
            .first { it.text == picker.getString(R.string.logout) }.performClick()
        // The sign-out finishes asynchronously, so the test polls for up to 5 s until the sign-in
        // button is visible again.
        waitFor(5_000) { picker.findViewById<View>(R.id.login_button).isShown }
        // Sign-out must remove the provider's token key from AppPreferences entirely, not just
        // hide the file list.
        assertNull(AppPreferences.get(app).getString(tokenKey, null))
    }

    @Test
    fun googleDrive_sortOrdersAndSignOut() {
        // Google Drive opens at a root with two entries, and tapping "My Drive" reaches the same
        // listing the other providers show straight away.
        googleDrive(folder.root).use { drive ->
            val picker = openSignedIn(GoogleDrivePickerActivity::class.java, Intent(), "google_drive_server", drive).get()
            waitForRows(picker, "My Drive", "Shared with me")
            tap(picker, "My Drive")
            checkSortOrdersAndSignOut(picker, "google_drive_access_token")
        }
    }

    @Test
    fun googleDrive_downloadAfterTheAccessTokenExpiredRefreshesIt() {
        googleDrive(folder.root).use { drive ->
            val picker = openSignedIn(GoogleDrivePickerActivity::class.java, Intent(), "google_drive_server", drive).get()
            waitForRows(picker, "My Drive", "Shared with me")
            tap(picker, "My Drive")
            waitForRows(picker, "sub", "a.txt", "b.pdf", "d.html")
            // The stored token is overwritten with commit, which is synchronous, so the download
            // started by the next tap already sees the bad token.
            AppPreferences.get(app).edit().putString("google_drive_access_token", "expired").commit()
            tap(picker, "a.txt")
            // Reading "alpha" back means the download succeeded after the token had been replaced,
            // which is what the test name expects.
            assertEquals("alpha", File(result(picker).data!!.path!!).readText())
        }
    }

    @Test
    fun oneDrive_sortOrdersAndSignOut() {
        // OneDrive, Dropbox and Box open straight on the file listing, so their pickers go
        // directly to the shared checks.
        oneDrive(folder.root).use { drive ->
            checkSortOrdersAndSignOut(openSignedIn(OneDrivePickerActivity::class.java, Intent(), "one_drive_server", drive).get(), "microsoft_access_token")
        }
    }

    @Test
    fun dropbox_sortOrdersAndSignOut() {
        dropbox(folder.root).use { drive ->
            checkSortOrdersAndSignOut(openSignedIn(DropboxPickerActivity::class.java, Intent(), "dropbox_server", drive).get(), "dropbox_access_token")
        }
    }

    @Test
    fun box_sortOrdersAndSignOut() {
        box(folder.root).use { drive ->
            checkSortOrdersAndSignOut(openSignedIn(BoxPickerActivity::class.java, Intent(), "box_server", drive).get(), "box_access_token")
        }
    }

    @Test
    fun oneDrive_failedDownloadShowsRetry() {
        oneDrive(folder.root).use { drive ->
            val picker = openSignedIn(OneDrivePickerActivity::class.java, Intent(), "one_drive_server", drive).get()
            waitForRows(picker, "sub", "a.txt", "b.pdf", "d.html")
            // The listing has already loaded, so renaming the backing file makes only the download
            // of a.txt fail.
            val file = File(folder.root, "a.txt")
            file.renameTo(File(folder.root, "a.moved"))
            tap(picker, "a.txt")
            val failed = picker.findViewById<View>(R.id.download_failed)
            // The failure shows up as a banner view, not a dialog; the test polls for it for up to
            // 5 s.
            waitFor(5_000) { failed.isShown }
            assertEquals(picker.getString(R.string.download_failed_title), failed.findViewById<TextView>(R.id.title).text.toString())
            // The file is restored before retrying, so the retry has to issue a new download
            // rather than reuse the failed one.
            File(folder.root, "a.moved").renameTo(file)
            // The banner's primary button is the retry; the readable result afterwards shows the
            // retry completed the pick.
            failed.findViewById<View>(R.id.banner_button_primary).performClick()
            assertEquals("alpha", File(result(picker).data!!.path!!).readText())
        }
    }
}
