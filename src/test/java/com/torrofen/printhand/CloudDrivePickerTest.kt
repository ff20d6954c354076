package com.torrofen.printhand

import android.app.SearchManager
import android.content.Intent
import app.diagnostics.AppPreferences
import com.torrofen.printhand.CloudPickerTestSupport.driveFiles
import com.torrofen.printhand.CloudPickerTestSupport.result
import com.torrofen.printhand.CloudPickerTestSupport.signIn
import com.torrofen.printhand.CloudPickerTestSupport.tap
import com.torrofen.printhand.CloudPickerTestSupport.waitForRows
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BoxStandIn
import stubs.DropboxStandIn
import stubs.GoogleDriveStandIn
import stubs.OneDriveStandIn
import java.io.File

/** The cloud drive pickers: sign in, browse, search and download a file, returned as Uri and MIME type. */
@RunWith(RobolectricTestRunner::class)
class CloudDrivePickerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = CloudPickerTestSupport.freshViewModelFactory()

    private fun search(controller: org.robolectric.android.controller.ActivityController<*>, query: String) {
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
    }

    @Test
    fun googleDriveJ14_signInBrowseSearchAndDownload() {
        GoogleDriveStandIn(driveFiles(folder.root), app.getString(R.string.google_drive_client_id)).use { drive ->
            AppPreferences.get(app).edit().putString("google_drive_server", drive.start()).commit()
            val contract = GoogleDrivePickerActivity.IntentBuilder()
            val controller = Robolectric.buildActivity(GoogleDrivePickerActivity::class.java, contract.createIntent(app, null)).setup()
            val picker = controller.get()
            signIn(controller)
            waitForRows(picker, "My Drive", "Shared with me")
            tap(picker, "My Drive")
            waitForRows(picker, "sub", "a.txt", "b.pdf")
            search(controller, "txt")
            waitForRows(picker, "a.txt", "c.txt")
            tap(picker, "c.txt")
            val picked = contract.parseResult(0, result(picker))!!
            assertEquals("charlie", File(picked.uri.path!!).readText())
            assertEquals("text/plain", picked.mimeType)
        }
    }

    @Test
    fun oneDriveJ15_signInBrowseSearchAndDownload() {
        OneDriveStandIn(driveFiles(folder.root), app.getString(R.string.one_drive_client_id), app.getString(R.string.one_drive_client_secret)).use { drive ->
            AppPreferences.get(app).edit().putString("one_drive_server", drive.start()).commit()
            val contract = OneDrivePickerActivity.PickerContract()
            val controller = Robolectric.buildActivity(OneDrivePickerActivity::class.java, contract.createIntent(app, null)).setup()
            val picker = controller.get()
            signIn(controller)
            waitForRows(picker, "sub", "a.txt", "b.pdf")
            search(controller, "b.p")
            waitForRows(picker, "b.pdf")
            tap(picker, "b.pdf")
            val picked = contract.parseResult(0, result(picker))!!
            assertEquals("%PDF-1.4 bravo", File(picked.uri.path!!).readText())
            assertEquals("application/pdf", picked.mimeType)
        }
    }

    @Test
    fun dropboxJ16_signInBrowseSearchAndDownload() {
        DropboxStandIn(driveFiles(folder.root), app.getString(R.string.dropbox_client_id)).use { drive ->
            AppPreferences.get(app).edit().putString("dropbox_server", drive.start()).commit()
            val contract = DropboxPickerActivity.PickFileContract()
            val controller = Robolectric.buildActivity(DropboxPickerActivity::class.java, contract.createIntent(app, null)).setup()
            val picker = controller.get()
            signIn(controller)
            waitForRows(picker, "sub", "a.txt", "b.pdf")
            search(controller, "txt")
            waitForRows(picker, "a.txt", "c.txt")
            tap(picker, "a.txt")
            val picked = contract.parseResult(0, result(picker))!!
            assertEquals("alpha", File(picked.uri.path!!).readText())
            assertEquals("text/plain", picked.mimeType)
        }
    }

    @Test
    fun boxJ17_signInBrowseSearchAndDownload() {
        val redirect = app.getString(R.string.box_redirect_scheme) + "://auth-box"
        BoxStandIn(driveFiles(folder.root), app.getString(R.string.box_client_id), app.getString(R.string.box_client_secret), redirect).use { drive ->
            AppPreferences.get(app).edit().putString("box_server", drive.start()).commit()
            val contract = BoxPickerActivity.FilePickContract()
            val controller = Robolectric.buildActivity(BoxPickerActivity::class.java, contract.createIntent(app, null)).setup()
            val picker = controller.get()
            signIn(controller)
            waitForRows(picker, "sub", "a.txt", "b.pdf")
            search(controller, "pdf")
            waitForRows(picker, "b.pdf")
            tap(picker, "b.pdf")
            val picked = contract.parseResult(0, result(picker))!!
            assertEquals("%PDF-1.4 bravo", File(picked.uri.path!!).readText())
            assertEquals("application/pdf", picked.mimeType)
        }
    }
}
