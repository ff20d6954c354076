package com.torrofen.intentapi

import android.content.ComponentName
import android.net.Uri
import android.os.Binder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentApiBinderTest {
    private val calls = mutableListOf<String>()
    private var serviceSideCallback: IServiceCallback? = null

    private val service = object : IIntentAPI.Stub() {
        override fun getImagesOptions(): List<PrintHandOption>? = null
        override fun getFilesOptions(): List<PrintHandOption>? = null
        override fun setImagesOptions(options: List<PrintHandOption>?) {}
        override fun setFilesOptions(options: List<PrintHandOption>?) {}
        override fun printPHrendering(filename: String?, mimeType: String?, uri: Uri?) {
            calls += "render $filename $mimeType $uri"
        }
        override fun removePrintJob(handle: String?) {
            calls += "remove $handle"
        }
        override fun getPrintJobs(): List<String> = listOf("job-1", "job-2")
        override fun checkPremium(): Boolean = true
        override fun setLicense(license: String?, callback: ISetLicenseCallback?) {}
        override fun setDocument(doc: IDocument?) {}
        override fun setServiceCallback(cb: IServiceCallback?) {
            serviceSideCallback = cb
        }
        override fun setPrintCallback(cb: IPrintCallback?) {}
        override fun print(handle: String?, job: IJob?, resultCode: Int): Boolean = false
        override fun getCurrentPrinter(): IPrinterInfo? = null
    }

    /** The service as another process shows it: no local interface, every call is a transaction. */
    private val remote = object : Binder() {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            service.onTransact(code, data, reply!!, flags)
    }

    @Test
    fun intentApiJ35_appReachesServiceThroughBinderCalls() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.torrofen.printhand", "com.torrofen.printhand.PrintingService"), remote)
        var connected = false
        val callback = object : IServiceCallback.Stub() {
            override fun onServiceConnected() { connected = true }
            override fun onServiceDisconnected() {}
            override fun onError(result: Result?) {}
            override fun onFileOpen(progress: Int, done: Int) {}
            override fun onRenderLibraryCheck(installed: Boolean, fontsInstalled: Boolean) {}
            override fun onLibraryDownload(percent: Int) {}
        }
        val api = IntentAPI(app)
        assertTrue(api.runService(callback))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(connected)
        // the callback crossed the binder and came back as the app's own object
        assertTrue(serviceSideCallback === callback)
        assertEquals(listOf("job-1", "job-2"), api.getPrintJobs())
        assertTrue(api.checkPremium())
        api.removePrintJob("job-1")
        api.print("Title", "text/plain", Uri.parse("content://docs/1"))
        assertEquals(listOf("remove job-1", "render Title text/plain content://docs/1"), calls)
    }
}
