/*
 * Collects a network printer's address, optional LPD queue and port, checks the host, and hands
 * the printer back to the caller as an activity result. submitAddress reads the form and calls
 * CreatorViewModel.search. That sets CHECKING and runs probe on the IO dispatcher: first a
 * discovery pass aimed at the resolved host, then parallel connection tests on ports 631, 9100 and
 * the LPD port. Two LiveData fields carry results back: state picks which panel and button are
 * visible, and foundPrinter triggers setResult and finish. Because the view model survives
 * configuration changes, a running check and its outcome survive rotation.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torrofen.printing.network.lpd.LpdPrinting
import com.google.android.material.textfield.TextInputLayout
import printer.discovery.PrinterDiscovery
import ipp.printing.IppClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.socket.RawSocketSender
import res.ResourceIds
import res.drawableIds
import res.layoutIds
import res.viewIds
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class NetworkPrinterCreatorActivity : BaseActivity() {
    /**
     * Each value maps to exactly one visible panel and one visible button in applyViewState.
     */
    enum class ViewState { FORM, CHECKING, NOT_FOUND }

    /**
     * The input is unused. parseResult yields null whenever the activity finishes without extras,
     * for example on back press; otherwise it decodes the bundle written by
     * NetworkPrinterPickerActivity.toBundle in onPrinterFound.
     */
    class CreatorContract : ActivityResultContract<Void?, PrinterDiscovery.DiscoveredPrinter?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, NetworkPrinterCreatorActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PrinterDiscovery.DiscoveredPrinter? =
            intent?.extras?.let { NetworkPrinterPickerActivity.fromBundle(it) }
    }

    override fun shouldCenterContent() = false

    /**
     * Disables the exit animation, matching the overridePendingTransition(0, 0) call in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * These lazy lookups resolve on first access, so they must first be read after setContentView
     * in onCreate.
     */
    private val formView by lazy { findViewById<ViewGroup>(viewIds.form) }
    private val addressLayout by lazy { formView.findViewById<TextInputLayout>(viewIds.addressLayout) }
    private val advancedToggleView by lazy { formView.findViewById<TextView>(viewIds.advancedToggle) }
    private val advancedView by lazy { formView.findViewById<View>(viewIds.advanced) }
    private val queueLayout by lazy { formView.findViewById<TextInputLayout>(viewIds.queueLayout) }
    private val portLayout by lazy { formView.findViewById<TextInputLayout>(viewIds.portLayout) }
    private val checkingView by lazy { findViewById<ViewGroup>(viewIds.checking) }
    private val notFoundView by lazy { findViewById<ViewGroup>(viewIds.notFound) }
    private val actionHolderView by lazy { findViewById<ViewGroup>(viewIds.actionHolder) }
    private val cancelButton by lazy { findViewById<View>(viewIds.cancelButton) }
    private val continueButton by lazy { findViewById<View>(viewIds.continueButton) }
    private val tryAgainButton by lazy { findViewById<View>(viewIds.tryAgainButton) }

    private val viewModel: CreatorViewModel by lazy { ViewModelProvider(this)[CreatorViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        setContentView(layoutIds.networkPrinterCreator)
        setupToolbar(findViewById(viewIds.toolbar))
        BaseActivity.applyInsetMargins(findViewById(viewIds.contentRoot))
        BaseActivity.applyBottomInsetPadding(formView)

        formView.findViewById<TextView>(viewIds.formTitle).setText(ResourceIds.formTitle)
        addressLayout.editText?.hint = getString(ResourceIds.addressHint)
        // Only hides the error here; submitAddress is what shows it.
        addressLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                formView.findViewById<View>(viewIds.formError).visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // The keyboard action on the address field, and on the port field below, submits the form
        // through the continue button.
        addressLayout.editText?.setOnEditorActionListener { _, _, _ ->
            continueButton.performClick(); true
        }

        advancedToggleView.visibility = View.VISIBLE
        advancedToggleView.setOnClickListener { toggleAdvanced() }
        // The placeholders match the fallbacks actually used: "lp" when probe has no queue, and
        // 515 when the port field does not parse.
        queueLayout.setPlaceholderText("lp")
        portLayout.setPlaceholderText("515")
        portLayout.editText?.setOnEditorActionListener { _, _, _ ->
            continueButton.performClick(); true
        }

        BaseActivity.applyBottomInsetPadding(checkingView)
        BaseActivity.applyBottomInsetPadding(notFoundView)
        StatusBanner.showMessage(notFoundView, BannerHelper.BannerKind.ERROR, ResourceIds.printerNotFound)

        BaseActivity.applyBottomInsetPadding(actionHolderView)
        continueButton.setOnClickListener { submitAddress() }
        cancelButton.setOnClickListener { viewModel.cancelSearch() }
        // Try again only switches back to the form, so the fields keep what the user typed.
        tryAgainButton.setOnClickListener { viewModel.state.value = ViewState.FORM }

        // LiveData replays its current value to a new observer, so a recreated activity shows the
        // panel for the state already in progress.
        viewModel.state.observe(this) { applyViewState(it) }
        viewModel.foundPrinter.observe(this) { onPrinterFound(it) }
    }

    private fun toggleAdvanced() {
        val expand = advancedView.visibility != View.VISIBLE
        advancedView.visibility = if (expand) View.VISIBLE else View.GONE
        advancedToggleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (expand) drawableIds.advancedExpanded else drawableIds.advancedCollapsed, 0
        )
    }

    /**
     * An empty or blank address shows the error and starts no search. Port examples: "70000" is
     * out of range and becomes 515, "abc" becomes 515, and "631" is kept. A blank queue becomes
     * null so probe may look one up.
     */
    private fun submitAddress() {
        val address = addressLayout.editText?.text?.toString()?.trim().orEmpty()
        if (address.isEmpty()) {
            formView.findViewById<TextView>(viewIds.formError).apply {
                setText(ResourceIds.addressRequired)
                visibility = View.VISIBLE
            }
            return
        }
        hideKeyboard()
        val queue = queueLayout.editText?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val port = portLayout.editText?.text?.toString()?.trim()
            ?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 515
        viewModel.search(address, cacheDir, queue, port)
    }

    /**
     * Only one of the three panels and one of the three buttons is visible in any state.
     */
    private fun applyViewState(state: ViewState) {
        formView.visibility = if (state == ViewState.FORM) View.VISIBLE else View.GONE
        checkingView.visibility = if (state == ViewState.CHECKING) View.VISIBLE else View.GONE
        notFoundView.visibility = if (state == ViewState.NOT_FOUND) View.VISIBLE else View.GONE
        continueButton.visibility = if (state == ViewState.FORM) View.VISIBLE else View.GONE
        cancelButton.visibility = if (state == ViewState.CHECKING) View.VISIBLE else View.GONE
        tryAgainButton.visibility = if (state == ViewState.NOT_FOUND) View.VISIBLE else View.GONE
        if (state == ViewState.NOT_FOUND) {
            // Uses viewModel.address, the last submitted address, rather than the field's current
            // text.
            StatusBanner.setMessage(notFoundView, getString(ResourceIds.printerNotFoundAt, viewModel.address))
        }
    }

    /**
     * A null value comes from the initial LiveData state or from the reset below, and is ignored.
     */
    private fun onPrinterFound(printer: PrinterDiscovery.DiscoveredPrinter?) {
        printer ?: return
        setResult(RESULT_OK, Intent().putExtras(NetworkPrinterPickerActivity.toBundle(printer)))
        finish()
        // Clearing the value stops a replayed printer from setting the result again if the
        // activity is recreated before it finishes.
        viewModel.foundPrinter.value = null
    }

    private fun hideKeyboard() {
        val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        if (imm != null && imm.isActive) {
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
    }

    class CreatorViewModel(app: Application) : AndroidViewModel(app) {
        val state = MutableLiveData(ViewState.FORM)
        val foundPrinter = MutableLiveData<PrinterDiscovery.DiscoveredPrinter?>()
        var address = ""
            private set
        private var searchJob: Job? = null

        /**
         * Does nothing outside CHECKING. Switching to FORM first also makes the state check in
         * search drop any result that arrives later.
         */
        fun cancelSearch() {
            if (state.value == ViewState.CHECKING) {
                state.value = ViewState.FORM
                searchJob?.cancel()
            }
        }

        /**
         * Waits up to 3000 ms. Any exception, such as refused, timed out or unresolvable, counts
         * as false, and use closes the socket either way.
         */
        private fun canConnect(host: String, port: Int): Boolean = try {
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            true
        } catch (e: Exception) {
            false
        }

        // Tries discovery on the resolved host first, then falls back to probing the IPP, raw and LPD ports.
        private suspend fun probe(
            context: Context, address: String, cacheDir: File, queue: String?, port: Int,
        ): PrinterDiscovery.DiscoveredPrinter? {
            // A host that cannot be resolved returns null, which search turns into NOT_FOUND.
            val endpoint = try {
                InetAddress.getByName(address)
            } catch (e: Exception) {
                return null
            }
            val ip = endpoint.hostAddress ?: return null

            var found: PrinterDiscovery.DiscoveredPrinter? = null
            // Discovery runs with a 5000 ms limit. A callback with a null or empty list keeps the
            // earlier match; any non-empty batch replaces it with its first printer.
            PrinterDiscovery.runDiscovery(
                context, 5000L, address = endpoint
            ) { printers, _ -> found = printers?.firstOrNull() ?: found }
            found?.let { return it }

            // The three checks run concurrently on the inherited IO dispatcher, so all closed
            // ports cost about one 3 s timeout rather than three. The LPD check uses the user's
            // port, which is 515 by default.
            val (hasIpp, hasRaw, hasLpd) = coroutineScope {
                val ipp = async { canConnect(ip, 631) }
                val raw = async { canConnect(ip, 9100) }
                val lpd = async { canConnect(ip, port) }
                Triple(ipp.await(), raw.await(), lpd.await())
            }
            // A queue the user typed always wins. A lookup happens only when the LPD port accepted
            // a connection.
            val resolvedQueue = if (hasLpd) {
                queue ?: LpdPrinting.findQueue(ip, port, 3000)
            } else null
            // The IPP probe is capped at 15 s. On timeout or a null result it falls back to port
            // 631 with path "ipp/print".
            val ippTarget = if (hasIpp) {
                withTimeoutOrNull(15000L) {
                    IppClient.probeEndpoint(
                        address = ip, secondaryAddress = address,
                        communicateInfo = IppClient.PrinterTarget(631, "ipp/print"),
                        version = 4000, cacheDir = cacheDir,
                    )
                }?.communicateInfo ?: IppClient.PrinterTarget(631, "ipp/print")
            } else null
            // Returns null only when none of the three ports accepted a connection.
            if (!(hasIpp || hasRaw || hasLpd)) return null
            // The name is the IP, while host keeps the text the user typed. If no queue was given
            // or found, the LPD queue falls back to "lp".
            return PrinterDiscovery.DiscoveredPrinter(
                mdnsDetails = null, snmpDetails = null, bjnpDetails = null,
                wsdDetails = null, prideViaDetails = null,
                communicateAddress = ip,
                lpdInfo = if (hasLpd) LpdPrinting.CommunicateInfo(port, resolvedQueue ?: "lp") else null,
                rawInfo = if (hasRaw) RawSocketSender.CommunicateInfo(9100) else null,
                ippDetails = ippTarget,
                bjnpInfo = null, wsdInfo = null, prideViaInfo = null,
                name = ip, host = address, model = "",
            )
        }

        /**
         * The address is stored before launching so the NOT_FOUND message can show it. The state
         * changes happen on the main thread via viewModelScope, and the probe runs on IO.
         */
        fun search(address: String, cacheDir: File, queue: String?, port: Int) {
            this.address = address
            state.value = ViewState.CHECKING
            searchJob = viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    probe(getApplication<Application>(), address, cacheDir, queue, port)
                }
                // Drops a result if the user cancelled while the probe was running.
                if (state.value != ViewState.CHECKING) return@launch
                if (result != null) {
                    // foundPrinter is set before state so the activity can finish on the printer
                    // rather than briefly showing the form first.
                    foundPrinter.value = result
                    state.value = ViewState.FORM
                } else {
                    state.value = ViewState.NOT_FOUND
                }
            }
        }
    }
}
