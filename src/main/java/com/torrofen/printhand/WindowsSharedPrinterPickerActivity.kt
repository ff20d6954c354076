/*
 * Builds its layout in code: a host field, a search button and a list. A search normalizes the
 * host, queries its shares off the main thread with the app's stored Windows credentials, and
 * replaces both the printers list and the adapter rows. Tapping a row sends that share's fields
 * back as intent extras and finishes. PrinterResultContract starts this screen and rebuilds a
 * SharedPrinter from those extras.
 */
package com.torrofen.printhand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.smb.PrinterGroups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks a printer shared by a Windows host: the user names the host, its printer shares are
 * listed with the sign-in the app keeps for that host, and the share tapped is handed back.
 */
class WindowsSharedPrinterPickerActivity : AppCompatActivity() {
    private lateinit var hostField: EditText
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Row i of the list is printers[i]. search keeps the two in step by replacing both together.
     */
    private var printers: List<PrinterGroups.SharedPrinter> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hostField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setHint(R.string.host_share)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Any editor action, such as the search key or enter, runs a search. Returning true
            // consumes it.
            setOnEditorActionListener { _, _, _ -> search(); true }
        }
        val searchButton = Button(this).apply {
            setText(android.R.string.search_go)
            setOnClickListener { search() }
        }
        // The backing list must be mutable, because search calls clear and addAll on the adapter.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this).apply {
            adapter = this@WindowsSharedPrinterPickerActivity.adapter
            setOnItemClickListener { _, _, position, _ -> pick(printers[position]) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(hostField)
            addView(searchButton)
            // A zero height with weight 1 gives the list all the height left below the field and
            // button.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    /** Lists the printer shares of the host typed in, off the main thread. */
    private fun search() {
        val host = hostField.text.toString().trim().removePrefix("smb://").removePrefix("\\\\").trimEnd('/', '\\')
        // An empty host starts no query and leaves the current list as it is.
        if (host.isEmpty()) return
        val credentials = (application as App).winAuthCredentials
        lifecycleScope.launch {
            // The query runs on the IO dispatcher. The rest of the block runs back on the main
            // thread, and the activity's lifecycle scope cancels it when the screen is destroyed.
            val result = withContext(Dispatchers.IO) { PrinterGroups.query(host, credentials) }
            // The list is replaced even on error: missing printers give an empty list. A result
            // can carry both printers and an error.
            printers = result.printers ?: emptyList()
            adapter.clear()
            adapter.addAll(printers.map { it.title })
            result.error?.let { Toast.makeText(this@WindowsSharedPrinterPickerActivity, it.message ?: it.toString(), Toast.LENGTH_LONG).show() }
        }
    }

    private fun pick(printer: PrinterGroups.SharedPrinter) {
        // These extra keys must match the ones parseResult reads.
        setResult(RESULT_OK, Intent()
            .putExtra("host", printer.host)
            .putExtra("name", printer.name)
            .putExtra("title", printer.title)
            .putExtra("driver_name", printer.driverName))
        finish()
    }

    /** Opens the picker; the result is the share picked, or null when the picker was left without one. */
    class PrinterResultContract : ActivityResultContract<Void?, PrinterGroups.SharedPrinter?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, WindowsSharedPrinterPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PrinterGroups.SharedPrinter? {
            // Back or a finish without setResult gives a result other than RESULT_OK, and
            // therefore null.
            if (resultCode != RESULT_OK || intent == null) return null
            val host = intent.getStringExtra("host") ?: return null
            val name = intent.getStringExtra("name") ?: return null
            // The title falls back to the share name. The driver name may stay null.
            return PrinterGroups.SharedPrinter(host, name, intent.getStringExtra("title") ?: name, intent.getStringExtra("driver_name"))
        }
    }
}
