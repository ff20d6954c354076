package app.diagnostics

import C6.B_2
import C6.C_2
import C6.v_2
import C6.x_2
import C6.y_2
import C6.z_2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import app.errors.ErrorReporter
import com.torrofen.printhand.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends the app log, logcat, device details and any attached screenshots to the
 * diagnostics endpoint as a single multipart/form-data request.
 */
object DiagnosticsReport {

    private val client = z_2()
    private val textMediaType = x_2.e.a("text/plain; charset=utf-8")
    private val jpegMediaType = x_2.e.a("image/jpeg")

    private fun buildLogText(app: App): String {
        val sb = StringBuilder()
        sb.append(DeviceReport.buildReport(app))

        sb.append("==== App log ====\n")
        sb.append(
            if (AppLog.isEnabled()) AppLog.readLog().ifEmpty { "(empty)\n" }
            else "(off in this build)\n"
        )
        sb.append('\n')

        sb.append("==== logcat ====\n")
        // A failing logcat becomes a line of text in the report instead of aborting it.
        val logcat = try {
            // "-d" dumps the current buffer and exits, so readText ends; stderr is merged so
            // errors land in the report.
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

    private fun sendRequest(builder: B_2.a_2, request: v_2): Boolean {
        val execution = RequestCalls.prepare(request)
        return RequestCalls.newCall(client, builder, execution).use { it.z() }
    }

    /** Down-scales an attachment and re-encodes it as JPEG; a shot we cannot read is skipped, not fatal. */
    private fun decodeScreenshot(context: Context, uri: Uri): ByteArray? = try {
        val maxSide = 1600
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the power-of-two sample while the halved longer side stays at least 1600, e.g.
        // 6000 px gives sample 2 (3000 px decoded). Unread bounds leave sample at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Only images whose longer side exceeds 1600 shrink, e.g. 3000 px scales by 0.533 to 1600
        // px; smaller ones keep their size.
        val scale = maxSide.toFloat() / Math.max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
        ) else bitmap
        ByteArrayOutputStream().also { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }.toByteArray()
    } catch (e: Exception) {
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
            // Locale.US keeps the timestamp digits ASCII whatever the device locale.
            val logName = "printhand-log-" +
                    SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"

            val body = y_2.a_2()
                .f(y_2.l)
                .a("device_id", deviceId)
                .a("application_id", "com.example.printapp")
                .a("app_version", "14.9.7")
                .a("version_code", "6301")
                .a("build_number", "6301.1")
                .a("flavor", "printhandFreemiumGoogleRetail")
                .a("manufacturer", Build.MANUFACTURER)
                .a("model", Build.MODEL)
                .a("device", Build.DEVICE)
                .a("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .b("log", logName, C_2.a.c(logText, textMediaType))
                .apply { if (note.isNotBlank()) a("note", note) }
            // Unreadable shots are dropped before numbering, so file names stay consecutive from
            // screenshot-1.jpg.
            screenshots.mapNotNull { uri -> decodeScreenshot(app, uri)?.let { uri to it } }
                .forEachIndexed { index, (_, bytes) ->
                    body.b("screenshot", "screenshot-${index + 1}.jpg",
                        C_2.a.g(bytes, jpegMediaType))
                }

            val accepted = sendRequest(
                B_2.a_2()
                    .c("Connection", "close")
                    .f(body.e()),
                v_2.k.d("https://api.reports.example/diagnostics")
            )
            // Size counts characters, not bytes, divided down to whole KB, e.g. 5000 characters
            // logs as 4 KB.
            AppLog.info("Diagnostics", "report ${logText.length / 1024} KB ${if (accepted) "sent" else "refused by the server"}")
            accepted
        } catch (e: Exception) {
            ErrorReporter.report(e)
            false
        }
    }
}
