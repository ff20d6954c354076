/*
 * Holds the picked contacts with their display settings and converts them to and from a JSON file.
 * save walks contacts, groups and fields into nested arrays and writes the text to the URI's path.
 * read opens the URI through the content resolver and rebuilds the same tree, so the two must
 * agree on every key. sorted and displayName apply the stored sort order and name format when the
 * contacts are laid out.
 */
package document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The contacts a contacts pick chose, as the JSON file the picker hands to the contacts preview:
 * the name format and sort order chosen in the picker, and for each contact both name forms, the
 * photo (PNG, base64) and its groups of labelled fields.
 */
class ContactsDocument(val nameFormat: NameFormat, val sortOrder: SortOrder, val contacts: List<ContactEntry>) {

    enum class NameFormat { FIRST_NAME, LAST_NAME }

    enum class SortOrder { FIRST_NAME_ASC, FIRST_NAME_DESC, LAST_NAME_ASC, LAST_NAME_DESC }

    class Field(val value: String, val label: String)

    class FieldGroup(val title: String, val fields: List<Field>)

    /**
     * primaryName serves the first-name format and sort orders, and alterName serves the last-name
     * ones, both for display and for sorting.
     */
    class ContactEntry(val primaryName: String, val alterName: String, val photo: Bitmap?, val groups: List<FieldGroup>) {
        /** The name as [format] shows it. */
        fun displayName(format: NameFormat): String = if (format == NameFormat.LAST_NAME) alterName else primaryName
    }

    /** The contacts in the document's sort order, ignoring case. */
    fun sorted(): List<ContactEntry> = when (sortOrder) {
        // A new list is returned and contacts is left untouched. sortedWith is stable, so names
        // that differ only in case keep their saved order.
        SortOrder.FIRST_NAME_ASC -> contacts.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.primaryName })
        SortOrder.FIRST_NAME_DESC -> contacts.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.primaryName })
        SortOrder.LAST_NAME_ASC -> contacts.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.alterName })
        SortOrder.LAST_NAME_DESC -> contacts.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.alterName })
    }

    companion object {
        /** Writes [document] to the file that [uri] names. */
        @JvmStatic
        fun save(document: ContactsDocument, uri: Uri) {
            // Contacts are written in their list order. The sort order is stored as a name for the
            // reader to apply with sorted().
            val contacts = JSONArray()
            for (entry in document.contacts) {
                val groups = JSONArray()
                for (group in entry.groups) {
                    val fields = JSONArray()
                    group.fields.forEach { fields.put(JSONObject().put("value", it.value).put("label", it.label)) }
                    groups.put(JSONObject().put("title", group.title).put("fields", fields))
                }
                val contact = JSONObject().put("primaryName", entry.primaryName).put("alterName", entry.alterName).put("groups", groups)
                // Without a photo no key is written. PNG is lossless and ignores the quality
                // value, and NO_WRAP keeps the base64 text on one line.
                entry.photo?.let {
                    val png = ByteArrayOutputStream()
                    it.compress(Bitmap.CompressFormat.PNG, 100, png)
                    contact.put("photo", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                }
                contacts.put(contact)
            }
            // Enums are stored by name, so renaming a constant makes valueOf throw when an older
            // file is read.
            val json = JSONObject().put("nameFormat", document.nameFormat.name)
                .put("sortOrder", document.sortOrder.name).put("contacts", contacts)
            // The URI is treated as a file path, so a URI with no path throws from the !!. An
            // existing file is overwritten, not appended to.
            File(uri.path!!).writeText(json.toString())
        }

        @JvmStatic
        fun read(context: Context, uri: Uri): ContactsDocument {
            // Reading goes through the content resolver, so content URIs work as well as file
            // ones. The whole stream is read as UTF-8, which is the charset writeText uses, and a
            // null stream throws from the !!.
            val json = JSONObject(context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) })
            val contacts = json.getJSONArray("contacts")
            return ContactsDocument(
                NameFormat.valueOf(json.getString("nameFormat")), SortOrder.valueOf(json.getString("sortOrder")),
                (0 until contacts.length()).map { i ->
                    val contact = contacts.getJSONObject(i)
                    val groups = contact.getJSONArray("groups")
                    // A missing or empty photo key gives null, and BitmapFactory also returns null
                    // for bytes it cannot decode.
                    val photo = contact.optString("photo").takeIf { it.isNotEmpty() }?.let {
                        val bytes = Base64.decode(it, Base64.NO_WRAP)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    // getString throws JSONException for any missing name, title, value or label,
                    // so one bad entry fails the whole read.
                    ContactEntry(contact.getString("primaryName"), contact.getString("alterName"), photo,
                        (0 until groups.length()).map { j ->
                            val group = groups.getJSONObject(j)
                            val fields = group.getJSONArray("fields")
                            FieldGroup(group.getString("title"), (0 until fields.length()).map { k ->
                                Field(fields.getJSONObject(k).getString("value"), fields.getJSONObject(k).getString("label"))
                            })
                        })
                })
        }
    }
}
