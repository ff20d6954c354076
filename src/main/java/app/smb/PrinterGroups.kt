/*
 * query signs in to a host with the sign-in kept by the PrinterService, lists the host's shares
 * and keeps those of printer type. checkAvailability reuses query for a single share name. Every
 * failure is caught and reported in the result rather than thrown.
 */
package app.smb

import jcifs.SmbConstants
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile

/**
 * Printers shared by Windows hosts (SMB) and the sign-in the app keeps for each host.
 */
object PrinterGroups {

    /** The sign-in for one host. An empty string means that part was never saved. */
    class Credentials(val domain: String, val username: String, val password: String)

    /** Keeps the sign-in per host name (App.winAuthCredentials keeps them in the preferences). */
    interface PrinterService {
        fun getCredentials(host: String): Credentials

        fun saveCredentials(host: String, domain: String, username: String, password: String)
    }

    /** A printer share on a Windows host. [title] is the name shown for it (the share name). */
    class SharedPrinter(val host: String, val name: String, val title: String, val driverName: String?)

    /** The printer shares found on a host ([printers] is null when none could be listed) and the error met, if any. */
    class QueryResult(val printers: List<SharedPrinter>?, val error: Exception?)

    /** Lists the printer shares of [host], signing in with the sign-in kept for it. Blocks. */
    @JvmStatic
    fun query(host: String, credentials: PrinterService): QueryResult = try {
        val saved = credentials.getCredentials(host)
        val base = SingletonContext.getInstance()
        /**
         * An empty username means nothing was saved and gives an anonymous sign-in; otherwise NTLM
         * is used with the saved domain, username and password.
         */
        val context = if (saved.username.isEmpty()) base.withAnonymousCredentials()
        else base.withCredentials(NtlmPasswordAuthenticator(saved.domain, saved.username, saved.password))
        /**
         * Listing the root of the host returns its shares, and use closes the SmbFile afterwards.
         */
        val shares = SmbFile("smb://$host/", context).use { it.listFiles() }
        val printers = shares.filter { it.type == SmbConstants.TYPE_PRINTER }.map {
            // Share names end in a slash, which is removed; the title is the same name, and no
            // driver is known.
            val name = it.name.removeSuffix("/")
            SharedPrinter(host, name, name, null)
        }
        QueryResult(printers, null)
    } catch (e: Exception) {
        // printers is null here, and checkAvailability reads that as unavailable.
        QueryResult(null, e)
    }

    /** Whether [host] still shares a printer named [shareName]. */
    @JvmStatic
    fun checkAvailability(host: String, shareName: String, credentials: PrinterService): Boolean =
        query(host, credentials).printers?.any { it.name == shareName } == true
}
