/*
 * Converts the picked calendar days and their events to and from a JSON file. write nests each
 * day's events under that day and writes the text to the URI's path. read opens the URI through
 * the content resolver and parses the same shape, keeping the order of days and events.
 */
package exporter

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The events a calendar pick chose, day by day, as the JSON file the picker hands to the calendar
 * preview: `{"days": [{"day", "events": [{"color", "title", "description", "location", "start",
 * "end"}]}]}`, times in epoch milliseconds.
 */
class CalendarExport(val days: List<ExportDay>) {

    class ExportEvent(
        val color: Int,
        val title: String?,
        val description: String?,
        val location: String?,
        val start: Long,
        val end: Long
    )

    class ExportDay(val day: Long, val events: List<ExportEvent>)

    companion object {
        /** Writes [export] to the file that [uri] names. */
        @JvmStatic
        fun write(export: CalendarExport, uri: Uri) {
            val days = JSONArray()
            for (day in export.days) {
                val events = JSONArray()
                for (event in day.events) {
                    // JSONObject.put with a null value removes the key, so a null title,
                    // description or location is simply absent from the file.
                    events.put(
                        JSONObject().put("color", event.color).put("title", event.title)
                            .put("description", event.description).put("location", event.location)
                            .put("start", event.start).put("end", event.end)
                    )
                }
                days.put(JSONObject().put("day", day.day).put("events", events))
            }
            // A URI with no path throws from the !!, and an existing file is overwritten.
            File(uri.path!!).writeText(JSONObject().put("days", days).toString())
        }

        @JvmStatic
        fun read(context: Context, uri: Uri): CalendarExport {
            // Reading through the content resolver accepts content URIs as well as file ones. The
            // text is decoded as UTF-8.
            val text = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val days = JSONObject(text).getJSONArray("days")
            return CalendarExport((0 until days.length()).map { i ->
                val day = days.getJSONObject(i)
                val events = day.getJSONArray("events")
                ExportDay(day.getLong("day"), (0 until events.length()).map { j ->
                    val event = events.getJSONObject(j)
                    // has() tells an absent key from an empty string, so an absent field comes
                    // back as null and an empty one as "". Color, start and end are required:
                    // getInt and getLong throw when they are missing, which fails the whole read.
                    ExportEvent(
                        event.getInt("color"), event.optString("title").takeIf { event.has("title") },
                        event.optString("description").takeIf { event.has("description") },
                        event.optString("location").takeIf { event.has("location") },
                        event.getLong("start"), event.getLong("end")
                    )
                })
            })
        }
    }
}
