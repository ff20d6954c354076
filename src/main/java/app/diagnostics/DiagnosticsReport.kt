/*
 * Collects a diagnostics bundle and uploads it as one multipart POST. sendReport moves to the IO
 * dispatcher and builds a text log with buildLogText from the device report, the app log and a
 * logcat dump. It adds fixed build fields and the device's own fields, then attaches each
 * screenshot that decodeScreenshot can turn into a down-scaled JPEG. The request goes to the
 * report server address with /diagnostics appended, through ConnectionHelper. Any exception is
 * passed to the error reporter and becomes false, so callers always get a Boolean instead of a
 * throw.
 */
package app.diagnostics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import app.diagnostics.AppLog
import app.diagnostics.AppLog as ErrorReporter
import com.torrofen.printhand.App
import com.torrofen.printhand.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the app log, logcat, device details and any attached screenshots to the
 * diagnostics endpoint as a single multipart/form-data request.
 */
object DiagnosticsReport {

    /**
     * One client is kept for every report, so its connection pool and threads are reused between
     * sends.
     */
    private val client = OkHttpClient()
    private val textMediaType = "text/plain; charset=utf-8".toMediaType()
    private val jpegMediaType = "image/jpeg".toMediaType()

    private fun buildLogText(app: App): String {
        val sb = StringBuilder()
        sb.append(DeviceReport.INSTANCE.buildReport(app))

        sb.append("==== App log ====\n")
        // When logging is off, the section still appears with a marker, so a reader can tell an
        // empty log from a disabled one.
        sb.append(
            if (AppLog.isEnabled()) AppLog.readLog().ifEmpty { "(empty)\n" }
            else "(off in this build)\n"
        )
        sb.append('\n')

        sb.append("==== logcat ====\n")
        // A failure to start or read logcat is written into the section instead of aborting the
        // whole report.
        val logcat = try {
            // -d dumps the current buffer and exits instead of following it, so readText can
            // finish. Error output is merged into the same stream, so a failing logcat still shows
            // why.
            val process = ProcessBuilder("logcat", "-d", "-v", "threadtime")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "logcat unavailable: $e\n"
        }
        sb.append(logcat)

        return sb.toString()
    }

    private fun sendRequest(builder: Request.Builder, request: HttpUrl): Boolean {
        val execution = ConnectionHelper.pinned(request)
        // The response is closed by use once its status is read, and only a 2xx code counts as
        // accepted.
        return ConnectionHelper.send(client, builder, execution).use { it.isSuccessful }
    }

    /** The report server's address: the report_server setting, else the report_server string. */
    private fun reportServer(app: App): String =
        AppPreferences.get(app).getString("report_server", null) ?: app.getString(R.string.report_server)

    /** Down-scales an attachment and re-encodes it as JPEG; a shot we cannot read is skipped, not fatal. */
    private fun decodeScreenshot(context: Context, uri: Uri): ByteArray? = try {
        val maxSide = 1600
        // This first pass only reads the dimensions into bounds and decodes no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Picks the largest power-of-two sample that keeps the long side at or above 1600. For a
        // 6000x4000 image, 6000/2 = 3000 gives sample 2, and 6000/4 = 1500 stops the loop, so it
        // decodes at 3000x2000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // In the 3000x2000 case, scale = 1600/3000 ≈ 0.533, giving 1600x1066. A long side of 1600
        // or less gives scale ≥ 1, and the bitmap is kept as decoded.
        val scale = maxSide.toFloat() / Math.max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
        ) else bitmap
        ByteArrayOutputStream().also { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }.toByteArray()
    } catch (e: Exception) {
        // The error is reported, but null lets sendReport drop only this screenshot.
        ErrorReporter.report(e)
        null
    }

    suspend fun sendReport(
        app: App,
        deviceId: String,
        note: String,
        screenshots: List<Uri>,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            AppLog.info("Diagnostics", "report requested" +
                    (if (note.isBlank()) "" else ", note: $note") +
                    ", screenshots ${screenshots.size}")

            val logText = buildLogText(app)
            // Uses the device's local time. Locale.US keeps the digits ASCII whatever the user's
            // locale.
            val logName = "printhand-log-" +
                    SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"

            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_id", deviceId)
                .addFormDataPart("application_id", "com.example.printapp")
                .addFormDataPart("app_version", "14.9.7")
                .addFormDataPart("version_code", "6301")
                .addFormDataPart("build_number", "6301.1")
                .addFormDataPart("flavor", "printhandFreemiumGoogleRetail")
                .addFormDataPart("manufacturer", Build.MANUFACTURER)
                .addFormDataPart("model", Build.MODEL)
                .addFormDataPart("device", Build.DEVICE)
                .addFormDataPart("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .addFormDataPart("log", logName, logText.toRequestBody(textMediaType))
                .apply { if (note.isNotBlank()) addFormDataPart("note", note) }
            // Screenshots that fail to decode are dropped before numbering, so names stay
            // consecutive. For three URIs where the second fails, the parts are screenshot-1.jpg
            // and screenshot-2.jpg, all under the field name screenshot.
            screenshots.mapNotNull { uri -> decodeScreenshot(app, uri)?.let { uri to it } }
                .forEachIndexed { index, (_, bytes) ->
                    body.addFormDataPart("screenshot", "screenshot-${index + 1}.jpg",
                        bytes.toRequestBody(jpegMediaType))
                }

            val accepted = sendRequest(
                Request.Builder()
                    .header("Connection", "close")
                    .post(body.build()),
                (reportServer(app) + "/diagnostics").toHttpUrl()
            )
            // Integer division of the log's character count, so a log under 1024 characters
            // reports 0 KB. Screenshots are not counted.
            AppLog.info("Diagnostics", "report ${logText.length / 1024} KB ${if (accepted) "sent" else "refused by the server"}")
            accepted
        } catch (e: Exception) {
            // Also catches an invalid server address, since toHttpUrl throws on a malformed URL.
            ErrorReporter.report(e)
            false
        }
    }
}
