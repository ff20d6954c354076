/*
 * Looks up mail server settings for an email address by fetching an autoconfig XML document for
 * its domain, and picks one IMAP and one POP3 configuration from it. Both settings are first reset
 * to objects holding only the address, so a failed or empty lookup still leaves them set. A pull
 * parser walks the response down through emailProvider and then incomingServer, and readText and
 * skipElement keep it aligned on element boundaries. Any error is logged and swallowed, and the
 * flow always ends by running ClearEmailInputAction on the main dispatcher.
 */
package com.torrofen.printhand

import android.util.Xml
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

internal class FetchAutoconfigAction(
    private val email: String,
    private val viewModel: EmailPickerViewModel,
) {
    suspend operator fun invoke() {
        val parts = email.split("@")
        val localPart = parts[0]
        val domain = parts[1]
        // The reset comes before the request, so the security comparisons below start from
        // whatever security the two-argument constructor gives.
        viewModel.imapSettings = EmailPickerViewModel.ConnectionSettings(EmailPickerViewModel.Protocol.IMAP, email)
        viewModel.popSettings = EmailPickerViewModel.ConnectionSettings(EmailPickerViewModel.Protocol.POP3, email)
        try {
            // The domain is appended straight onto the autoconfigServer prefix, with no separator
            // added.
            val request = Request.Builder()
                .url("${viewModel.autoconfigServer}$domain")
                .get()
                .build()
            // execute() is OkHttp's blocking call, so this method must run off the main thread;
            // use closes the response after parsing.
            viewModel.apiClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("Response http ${response.code} :: ${response.message}")
                }
                val body = response.body ?: throw Exception("Response body is null")
                val parser = Xml.newPullParser()
                // With namespace processing off, tags are matched by their raw names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(body.byteStream(), null)
                // nextTag moves to the root start tag. The loop then walks the root's direct
                // children until its end tag, skipping text events.
                parser.nextTag()
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    if (parser.name == "emailProvider") {
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.eventType != XmlPullParser.START_TAG) continue
                            if (parser.name == "incomingServer") {
                                // If the type attribute is missing this is null, and neither
                                // branch below stores the server.
                                val type = parser.getAttributeValue(null, "type")
                                var username = ""
                                // No XML element fills the password, so every settings object
                                // stored here gets an empty one.
                                var password = ""
                                var host = ""
                                var port = ""
                                var securityConnect = EmailPickerViewModel.SecurityMode.UNSECURED
                                // readText leaves the parser on each child's end tag, so the next
                                // call to next() moves to the following sibling.
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.eventType != XmlPullParser.START_TAG) continue
                                    when (parser.name) {
                                        "hostname" -> {
                                            // For example, "imap.%EMAILDOMAIN%" becomes
                                            // "imap.example.com".
                                            host = readText(parser).replace("%EMAILDOMAIN%", domain)
                                        }
                                        "username" -> {
                                            // %EMAILLOCALPART% becomes the text before "@" and
                                            // %EMAILADDRESS% becomes the whole address.
                                            username = readText(parser)
                                                .replace("%EMAILLOCALPART%", localPart)
                                                .replace("%EMAILADDRESS%", email)
                                        }
                                        "port" -> {
                                            port = readText(parser)
                                        }
                                        "socketType" -> {
                                            val socketType = readText(parser)
                                            // Any socketType other than SSL or STARTTLS, including
                                            // an empty one, gives UNSECURED; a server with no
                                            // socketType keeps the UNSECURED it started with.
                                            securityConnect = when (socketType) {
                                                "SSL" -> EmailPickerViewModel.SecurityMode.SSL
                                                "STARTTLS" -> EmailPickerViewModel.SecurityMode.STARTTLS
                                                else -> EmailPickerViewModel.SecurityMode.UNSECURED
                                            }
                                        }
                                        else -> skipElement(parser)
                                    }
                                }
                                if (type == "imap") {
                                    // A server replaces the stored IMAP settings only when its
                                    // SecurityMode.port is at least the stored one. Among several
                                    // entries, the one with the highest value wins, and on a tie
                                    // the later entry wins.
                                    if (securityConnect.port >= viewModel.imapSettings.security.port) {
                                        viewModel.imapSettings = EmailPickerViewModel.ConnectionSettings(
                                            EmailPickerViewModel.Protocol.IMAP,
                                            username,
                                            password,
                                            host,
                                            port,
                                            securityConnect,
                                        )
                                    }
                                } else if (type == "pop3") {
                                    // POP3 entries follow the same rule against popSettings.
                                    if (securityConnect.port >= viewModel.popSettings.security.port) {
                                        viewModel.popSettings = EmailPickerViewModel.ConnectionSettings(
                                            EmailPickerViewModel.Protocol.POP3,
                                            username,
                                            password,
                                            host,
                                            port,
                                            securityConnect,
                                        )
                                    }
                                }
                            } else {
                                skipElement(parser)
                            }
                        }
                    } else {
                        skipElement(parser)
                    }
                }
            }
        } catch (e: Exception) {
            // A non-success status, a null body and malformed XML all end here; settings stored
            // before the failure are kept.
            AppLog.logException(e)
        }
        // The screen change runs on Dispatchers.Main, and it runs whether or not the lookup
        // succeeded.
        withContext(Dispatchers.Main) {
            ClearEmailInputAction(viewModel)()
        }
    }

    /**
     * Returns the current element's text and leaves the parser on its end tag; an empty element
     * such as <port/> returns an empty string.
     */
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    // Skips the current element together with all of its children.
    private fun skipElement(parser: XmlPullParser) {
        // Depth starts at 1 because the parser sits on the start tag. For <a><b/></a>, <b> raises
        // it to 2, </b> lowers it to 1 and </a> to 0, where the loop stops.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
