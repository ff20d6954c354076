/*
 * Delivers push messages as the push library would and checks the notification each one posts.
 * push() builds the RECEIVE intent with the message type and extras, start() resolves the service
 * the manifest registers for it and runs it through a Robolectric ServiceController, and deliver()
 * combines the two and waits for exactly one notification. Results are read from the shadow
 * NotificationManager and from the GMC shared preferences, which show whether a sale was kept.
 */
package com.torrofen.printhand

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import app.printing.EngineTestSupport
import com.torrofen.printhand.ui.ActivityMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Push messages as the push library delivers them, to the service the manifest names for
 * them (util.GcmIntentService). A sale message posts a notification that opens the home screen
 * with the sale and keeps it; a send error and deleted messages post an error notification; an
 * expired sale shows nothing.
 */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The shadow of the system notification manager; its list of posted notifications is what
     * every test waits on.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun saleMessage_postsTheSaleNotificationOpeningTheHomeScreen() {
        // header and message name string resources: the title is app_name and the text is
        // processing_ formatted with the percentage, as the assertions below read them back.
        val notification = deliver(null, "salePercent" to "20", "header" to "app_name", "message" to "processing_",
            "expirationDate" to "2999-01-01")

        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.processing_, 20), notification.extras.getString(Notification.EXTRA_TEXT))
        val home = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ActivityMain::class.java.name, home.component!!.className)
        // The home-screen intent must carry both the sale flag and its percentage.
        assertEquals(listOf(true, 20), listOf(home.getBooleanExtra("sale", false), home.getIntExtra("saleValue", 0)))
        assertEquals(20, app.getSharedPreferences("GMC", Context.MODE_PRIVATE).getInt("saleValue", 0))
    }

    @Test
    fun serverNotices_sendErrorAndDeletedMessagesPostAnErrorNotification() {
        val error = deliver("send_error", "id" to "m-1")
        assertEquals("Error", error.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(error.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Send error: "))
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        val deleted = deliver("deleted_messages", "total_deleted" to "3")
        assertTrue(deleted.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Deleted messages on server: "))
    }

    @Test
    fun expiredSale_isNotShownNorKept() {
        // A past expiry date, unlike the sale test's far-future one.
        val service = start(push(null, "salePercent" to "20", "header" to "app_name", "message" to "processing_",
            "expirationDate" to "2000-01-01"))
        // The service handles its messages in turn: once the next one shows, the expired sale was handled.
        service.withIntent(push("send_error")).startCommand(0, 2)
        EngineTestSupport.waitFor(10_000) { notifications.allNotifications.isNotEmpty() }

        // single() shows that the expired sale posted nothing, since the only notification is the
        // error.
        assertEquals("Error", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertFalse(app.getSharedPreferences("GMC", Context.MODE_PRIVATE).contains("saleValue"))
    }

    /** Delivers a push message and returns the notification it posts. */
    private fun deliver(type: String?, vararg extras: Pair<String, String>): Notification {
        start(push(type, *extras))
        // Notifications are posted asynchronously, so this polls up to 10 s; single() then fails
        // if more than one was posted.
        EngineTestSupport.waitFor(10_000) { notifications.allNotifications.isNotEmpty() }
        return notifications.allNotifications.single()
    }

    private fun push(type: String?, vararg extras: Pair<String, String>) =
        Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).apply {
            // A null type leaves message_type out, as for the sale's data message.
            type?.let { putExtra("message_type", it) }
            extras.forEach { (key, value) -> putExtra(key, value) }
        }

    /** Starts the service the manifest registers for push messages, as the push library's receiver does. */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): ServiceController<out Service> {
        // single() fails the test if the manifest registers no service, or more than one, for this
        // action.
        val name = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        // The class is loaded by name, then created and started with flags 0 and start id 1, as
        // the platform would start it.
        return Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create().startCommand(0, 1)
    }
}
