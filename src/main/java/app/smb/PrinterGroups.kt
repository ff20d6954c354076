package app.smb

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
}
