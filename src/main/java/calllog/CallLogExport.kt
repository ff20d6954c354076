/*
 * Holds chosen call entries and round-trips them through JSON: Writer.write turns each Entry into
 * one object of the calls array in list order, and Writer.read rebuilds the entries in that same
 * order.
 */
package calllog

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The calls a call log pick chose, as the JSON file the picker hands to the call log preview:
 * `{"calls": [{"type", "name", "number", "label", "date", "duration"}]}`, date in epoch
 * milliseconds and duration in seconds.
 */
class CallLogExport(val entries: List<Entry>) {

    enum class CallType { INCOMING, OUTGOING, MISSED, UNKNOWN }

    class Entry(
        val type: CallType,
        val name: String,
        val number: String,
        val numberLabel: String,
        val date: Long,
        val duration: Long
    )

    object Writer {
        /** Writes [export] to the file that [uri] names. */
        @JvmStatic
        fun write(export: CallLogExport, uri: Uri) {
            val calls = JSONArray()
            for (entry in export.entries) {
                calls.put(
                    JSONObject().put("type", entry.type.name).put("name", entry.name)
                        .put("number", entry.number).put("label", entry.numberLabel)
                        .put("date", entry.date).put("duration", entry.duration)
                )
            }
            // Treats the uri's path as a local file path, so the uri must carry one; writeText
            // stores UTF-8 and replaces any earlier content.
            File(uri.path!!).writeText(JSONObject().put("calls", calls).toString())
        }

        /** Reads an export back; an unknown type reads as UNKNOWN. */
        @JvmStatic
        fun read(context: Context, uri: Uri): CallLogExport {
            // Reading goes through the content resolver, so any uri it can open works; the bytes
            // are decoded as UTF-8, matching write.
            val text = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val calls = JSONObject(text).getJSONArray("calls")
            return CallLogExport((0 until calls.length()).map { i ->
                val call = calls.getJSONObject(i)
                // Missing fields read as empty text or 0; the type must match an enum name
                // exactly, so "missed" reads as UNKNOWN.
                Entry(
                    CallType.entries.firstOrNull { it.name == call.optString("type") } ?: CallType.UNKNOWN,
                    call.optString("name"), call.optString("number"), call.optString("label"),
                    call.optLong("date"), call.optLong("duration")
                )
            })
        }
    }
}
