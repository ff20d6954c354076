/*
 * Signs in to each of the four cloud pickers against a local server, browses the opening list,
 * runs a search and picks a hit. The finished picker's result is then turned into a picked file
 * through that picker's own result contract. The contract's createIntent supplies the start intent
 * and parseResult reads the Uri and MIME type back, so both halves of each contract are exercised.
 * Searches reach into the folder sub, which is how c.txt is found without opening it.
 */
package com.torrofen.printhand

import android.app.SearchManager
import android.content.Intent
import com.torrofen.printhand.CloudPickerTestSupport.box
import com.torrofen.printhand.CloudPickerTestSupport.dropbox
import com.torrofen.printhand.CloudPickerTestSupport.googleDrive
import com.torrofen.printhand.CloudPickerTestSupport.oneDrive
import com.torrofen.printhand.CloudPickerTestSupport.openSignedIn
import com.torrofen.printhand.CloudPickerTestSupport.result
import com.torrofen.printhand.CloudPickerTestSupport.tap
import com.torrofen.printhand.CloudPickerTestSupport.waitForRows
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The cloud drive pickers: sign in, browse, search and download a file, returned as Uri and MIME type. */
@RunWith(RobolectricTestRunner::class)
class CloudDrivePickerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PickerTestSupport.freshViewModelFactory()

    /** Searches as the search field does, lists the hits and taps one. */
    private fun searchAndTap(controller: ActivityController<*>, query: String, file: String, vararg hits: String) {
        // A search arrives as a new ACTION_SEARCH intent carrying the query, the way a submitted
        // search reaches an activity that is already running.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        // The hits must be listed before the tap, so the tap lands on the search results and not
        // on the earlier listing.
        waitForRows(controller.get(), *hits)
        tap(controller.get(), file)
    }

    @Test
    fun googleDrive_signInBrowseSearchAndDownload() {
        googleDrive(folder.root).use { drive ->
            val contract = GoogleDrivePickerActivity.IntentBuilder()
            val controller = openSignedIn(GoogleDrivePickerActivity::class.java, contract.createIntent(app, null), "google_drive_server", drive)
            waitForRows(controller.get(), "My Drive", "Shared with me")
            tap(controller.get(), "My Drive")
            waitForRows(controller.get(), "sub", "a.txt", "b.pdf", "d.html")
            // txt matches a.txt at the root and c.txt inside sub; picking c.txt returns charlie.
            searchAndTap(controller, "txt", "c.txt", "a.txt", "c.txt")
            val picked = contract.parseResult(0, result(controller.get()))!!
            // The picked Uri is a file path, so the download is read straight from disk.
            assertEquals("charlie", File(picked.uri.path!!).readText())
            assertEquals("text/plain", picked.mimeType)
        }
    }

    @Test
    fun oneDrive_signInBrowseSearchAndDownload() {
        oneDrive(folder.root).use { drive ->
            val contract = OneDrivePickerActivity.PickerContract()
            val controller = openSignedIn(OneDrivePickerActivity::class.java, contract.createIntent(app, null), "one_drive_server", drive)
            waitForRows(controller.get(), "sub", "a.txt", "b.pdf", "d.html")
            // b.p matches only b.pdf, whose content starts like a PDF and comes back as
            // application/pdf.
            searchAndTap(controller, "b.p", "b.pdf", "b.pdf")
            val picked = contract.parseResult(0, result(controller.get()))!!
            // The bytes are exactly those driveFiles wrote, so the whole download path is checked.
            assertEquals("%PDF-1.4 bravo", File(picked.uri.path!!).readText())
            assertEquals("application/pdf", picked.mimeType)
        }
    }

    @Test
    fun dropbox_signInBrowseSearchAndDownload() {
        dropbox(folder.root).use { drive ->
            val contract = DropboxPickerActivity.PickFileContract()
            val controller = openSignedIn(DropboxPickerActivity::class.java, contract.createIntent(app, null), "dropbox_server", drive)
            waitForRows(controller.get(), "sub", "a.txt", "b.pdf", "d.html")
            // The same txt search as Google Drive's lists the same two hits, and a.txt is picked
            // this time.
            searchAndTap(controller, "txt", "a.txt", "a.txt", "c.txt")
            val picked = contract.parseResult(0, result(controller.get()))!!
            assertEquals("alpha", File(picked.uri.path!!).readText())
            assertEquals("text/plain", picked.mimeType)
        }
    }

    @Test
    fun box_signInBrowseSearchAndDownload() {
        box(folder.root).use { drive ->
            val contract = BoxPickerActivity.FilePickContract()
            val controller = openSignedIn(BoxPickerActivity::class.java, contract.createIntent(app, null), "box_server", drive)
            waitForRows(controller.get(), "sub", "a.txt", "b.pdf", "d.html")
            // pdf matches only b.pdf.
            searchAndTap(controller, "pdf", "b.pdf", "b.pdf")
            val picked = contract.parseResult(0, result(controller.get()))!!
            assertEquals("%PDF-1.4 bravo", File(picked.uri.path!!).readText())
            assertEquals("application/pdf", picked.mimeType)
        }
    }
}
