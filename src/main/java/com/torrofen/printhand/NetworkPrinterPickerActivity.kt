/*
 * Shows the printers found by a network search and returns the one the user taps to the caller. A
 * ViewModel runs the search and publishes a search state and a printer list as LiveData. The
 * activity observes both, switching the progress, error, empty and list views and feeding the list
 * to a RecyclerView adapter. The last result is cached in a process-wide companion object so that
 * a picker reopened soon afterwards starts with it. Tapping a row runs a driver lookup and then
 * finishes with the printer written into a Bundle by PrinterInfoBundles. PickerContract reads that
 * Bundle back for the caller.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.diagnostics.AppLog
import app.diagnostics.submitDiff
import app.menu.PrinterLookup
import app.socket.RawSocketSender
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printing.network.lpd.LpdPrinting
import ipp.printing.IppClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import printer.airprint.AirPrintPrinting
import printer.bjnp.BjnpAddress
import printer.discovery.PrinterDiscovery
import printer.discovery.PrinterDiscovery.DiscoveredPrinter
import app.driver.DriverInfo
import printer.mdns.MdnsPrinting
import printer.netusb.NetUsbPrinting
import printer.snmp.SnmpPrinting
import printer.wsd.WsdPrinting

/**
 * Lets the user pick a printer found by a network search, or create one manually.
 */
class NetworkPrinterPickerActivity : BaseActivity() {
    /**
     * Because the search runs in viewModelScope, it keeps running across configuration changes and
     * is cancelled only when the ViewModel is cleared or cancelSearch is called.
     */
    class PrinterSearchViewModel(app: Application) : AndroidViewModel(app) {
        // Results of the last search are reused for ten minutes.
        private companion object {
            /**
             * 10 * 60 * 1000 = 600,000 ms.
             */
            private const val SEARCH_REUSE_WINDOW_MS = 10 * 60 * 1000L
            /**
             * These two fields live in the companion object, so they are shared by every ViewModel
             * instance in the process. A time of 0 makes the age check in init fail, so the cache
             * counts as empty.
             */
            private var lastSearchTime = 0L
            private var lastPrinters: List<DiscoveredPrinter> = emptyList()
        }

        /**
         * LOADING lasts while a search runs. FAILED means discovery never delivered a list. EMPTY
         * means it delivered an empty list, or the search was cancelled with nothing shown. LIST
         * covers every other case.
         */
        enum class SearchState {
            LOADING,
            FAILED,
            EMPTY,
            LIST
        }

        /**
         * Starts as LIST, but init immediately calls startSearch, which switches it to LOADING.
         */
        val state: MutableLiveData<SearchState> = MutableLiveData(SearchState.LIST)
        val printers: MutableLiveData<List<DiscoveredPrinter>> = MutableLiveData(emptyList())

        private var searchJob: Job? = null

        /**
         * A new search always starts; the cache only decides what is shown meanwhile. If the last
         * result is 4 minutes old, 240,000 ms is below 600,000, so those printers stay visible
         * while searching. At 11 minutes old the list starts empty.
         */
        init {
            startSearch(
                previous = if (System.currentTimeMillis() - lastSearchTime < SEARCH_REUSE_WINDOW_MS) lastPrinters
                           else emptyList()
            )
        }

        /**
         * Puts a newly created printer at the top of the list; an existing row with the same
         * host is replaced.
         */
        fun addPrinter(info: DiscoveredPrinter) {
            // The new printer goes first, followed by the earlier rows whose host differs. For
            // example, [A on host1, B on host2] plus C on host2 gives [C, A].
            val merged = listOf(info) + (printers.value ?: emptyList())
                .filter { it.host != info.host }
            // The cache time is refreshed, so a picker reopened within the window also shows the
            // created printer.
            lastPrinters = merged
            lastSearchTime = System.currentTimeMillis()

            printers.value = merged
            // While a search runs, its own completion decides the final state. Otherwise the state
            // becomes LIST so the new row is visible even after EMPTY or FAILED.
            if (state.value != SearchState.LOADING) {
                state.value = SearchState.LIST
            }
        }

        fun cancelSearch() {
            // Does nothing unless a search is running.
            if (state.value != SearchState.LOADING) return
            val discovered = printers.value
            // The state leaves LOADING before the job is cancelled. Any results that still arrive
            // then fail the LOADING checks in the discovery callback and after discover, and are
            // ignored.
            state.value =
                if (discovered.isNullOrEmpty()) SearchState.EMPTY else SearchState.LIST
            searchJob?.cancel()
        }

        fun startSearch(previous: List<DiscoveredPrinter> = emptyList()) {
            // The cache is cleared until this search delivers a list, so a search that fails or is
            // cancelled leaves nothing for the next picker to reuse.
            lastSearchTime = 0L
            lastPrinters = emptyList()

            // Retry and swipe-to-refresh pass no list, so the view empties; only init passes
            // cached printers.
            printers.value = previous
            state.value = SearchState.LOADING

            // The job is kept so cancelSearch can cancel it.
            searchJob = viewModelScope.launch {
                // Stays null unless the callback delivers a non-null list while loading; null
                // after discover returns means FAILED.
                var result: List<DiscoveredPrinter>? = null

                // Each call of the callback may carry a printer list, an exception, or both, and
                // the two are handled independently.
                PrinterDiscovery.discover(getApplication(), (getApplication<Application>() as App).documentEngine.options.wifiSearchTimeout) { printers, exception ->
                    if (state.value == SearchState.LOADING && printers != null) {
                        var rawPrinters = printers

                        // Printers behind a computer or router are left to PrintHand Local.
                        val filtered = rawPrinters.filterNot { PrintHandNetworkPrinterPickerActivity.isBehindRouter(it) }
                        // Logs how many were dropped: with 5 found and 3 kept, the message starts
                        // with "2 printer(s)".
                        if (filtered.size != rawPrinters.size) {
                            AppLog.i(
                                "WiFiPrinterPicker",
                                "${rawPrinters.size - filtered.size} printer(s) behind a " +
                                "computer or router left to PrintHand Local"
                            )
                        }
                        rawPrinters = filtered
                        // The filtered, unsorted list; only whether it is null or empty is used
                        // after discover returns.
                        result = rawPrinters

                        // Printers found over mDNS come first; each group is sorted by name.
                        val withMdns = rawPrinters
                            .filter { it.mdnsDetails != null }
                            .sortedWith(NameOrderComparator())

                        val withoutMdns = rawPrinters
                            .filter { it.mdnsDetails == null }
                            .sortedWith(NameOrderComparatorAlt())

                        val sortedPrinters = withMdns + withoutMdns

                        // The cache gets the sorted list and the time of this delivery.
                        lastSearchTime = System.currentTimeMillis()
                        lastPrinters = sortedPrinters
                        // Qualified because the lambda parameter printers hides the LiveData
                        // property.
                        this@PrinterSearchViewModel.printers.value = sortedPrinters
                    }
                    // An exception is only reported; it doesn't set FAILED by itself, because only
                    // a missing list does.
                    if (exception != null) {
                        AppLog.report(exception)
                    }
                }

                // Runs after discover returns. If cancelSearch already moved the state away from
                // LOADING, that state is kept.
                if (state.value == SearchState.LOADING) {
                    state.value =
                        when {
                            // result is a captured var, so it can't be smart-cast and needs !!.
                            // Examples: 3 printers give LIST, 0 give EMPTY, and no delivery gives
                            // FAILED.
                            result != null && result!!.isNotEmpty() -> SearchState.LIST
                            result != null -> SearchState.EMPTY
                            else -> SearchState.FAILED
                        }
                }
            }
        }
    }

    /**
     * Takes no input; the result is null when the picker returns no intent or an intent without
     * extras.
     */
    class PickerContract : ActivityResultContract<Void?, DiscoveredPrinter?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, NetworkPrinterPickerActivity::class.java)

        /**
         * Rebuilds the printer from the extras written by finishWithNetworkPrinter via toBundle.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): DiscoveredPrinter? =
            intent?.extras?.let { PrinterInfoBundles.fromBundle(it) }
    }

    /**
     * These lazy lookups resolve on first use, which must come after setContentView in onCreate.
     */
    private val linearProgressView by lazy { findViewById<View>(R.id.linearProgressView) }
    private val errorView by lazy { findViewById<ViewGroup>(R.id.errorView) }
    private val emptyView by lazy { findViewById<ViewGroup>(R.id.emptyView) }
    private val refreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.refreshLayout) }
    private val noticeContainer by lazy { findViewById<ViewGroup>(R.id.noticeContainer) }
    private val cancelButton by lazy { findViewById<View>(R.id.cancelButton) }
    private val searchAgainButton by lazy { findViewById<View>(R.id.searchAgainButton) }
    private val addPrinterButton by lazy { findViewById<View>(R.id.addPrinterButton) }

    /**
     * ViewModelProvider hands back the same instance after a configuration change, so the search
     * in init runs only when the ViewModel is first created.
     */
    private val viewModel: PrinterSearchViewModel by lazy {
        ViewModelProvider(this).get(PrinterSearchViewModel::class.java)
    }

    /**
     * Read once; it only decides whether the add-printer button is shown.
     */
    private val canCreatePrinter by lazy {
        (application as App).appSettings.isPrinterCreationAllowed
    }

    override fun shouldCenterContent() = false

    /** Set when the printer creator is opened; a running search is then cancelled on the next stop. */
    private var creatorLaunched = false

    /** Set while the driver lookup for a tapped printer runs; further taps are ignored. */
    private var isBusy = false

    /**
     * Registered while the activity is being constructed, since the Activity Result API requires
     * registration before the activity starts.
     */
    private val networkCreatorLauncher = registerForActivityResult(
        NetworkPrinterCreatorActivity.CreatorContract()
    ) { createdPrinter ->
        if (createdPrinter != null) {
            // The creator returns null when nothing was created, and then the list is left
            // unchanged.
            viewModel.addPrinter(createdPrinter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_picker)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        applyInsetMargins(findViewById(R.id.insetTarget))

        applyBottomInsetPadding(errorView)
        // Both banners are filled in once here; showState only toggles the visibility of their
        // containers.
        StatusBanner.showBanner(errorView, BannerHelper.BannerKind.ERROR, R.string.search_error_title, R.string.search_error_message)

        applyBottomInsetPadding(emptyView)
        StatusBanner.showBanner(emptyView, BannerHelper.BannerKind.WARNING, R.string.no_printers_title, R.string.no_printers_message)

        applyBottomInsetPadding(noticeContainer)
        noticeContainer.isVisible = true

        cancelButton.setOnClickListener { onCancelSearchClicked() }
        searchAgainButton.setOnClickListener { onRetrySearchClicked() }

        addPrinterButton.isVisible = canCreatePrinter
        addPrinterButton.setOnClickListener { onCreatePrinterClicked() }

        refreshLayout.setOnRefreshListener { onRefresh() }

        val printerList = findViewById<RecyclerView>(R.id.printerList)
        applyBottomInsetPadding(printerList)
        printerList.layoutManager = GridLayoutManager(this, gridSpanCount)
        applyListPadding(printerList)
        printerList.adapter = printerAdapter

        // Observers are bound to this activity's lifecycle and receive the current values when it
        // starts. A recreated activity therefore shows the ViewModel's state and list at once.
        viewModel.state.observe(this, FunctionObserver { state -> showState(state) })
        viewModel.printers.observe(this, FunctionObserver { printers -> onPrintersLoaded(printers) })
    }

    /**
     * Opening the creator moves this activity to the stopped state. The flag is cleared first, so
     * later stops, such as leaving the app, don't cancel a search.
     */
    override fun onStop() {
        super.onStop()
        // Opening the printer creator stops a running search.
        if (creatorLaunched) {
            creatorLaunched = false
            viewModel.cancelSearch()
        }
    }

    /**
     * LOADING shows the progress bar, cancel button, hint and list. FAILED shows the error banner,
     * EMPTY shows the empty banner, and LIST shows the list. Search-again is shown in every state
     * except LOADING.
     */
    private fun showState(state: PrinterSearchViewModel.SearchState) {
        linearProgressView.isVisible = state == PrinterSearchViewModel.SearchState.LOADING
        errorView.isVisible = state == PrinterSearchViewModel.SearchState.FAILED
        emptyView.isVisible = state == PrinterSearchViewModel.SearchState.EMPTY
        refreshLayout.isVisible = state == PrinterSearchViewModel.SearchState.LIST
                || state == PrinterSearchViewModel.SearchState.LOADING
        cancelButton.isVisible = state == PrinterSearchViewModel.SearchState.LOADING
        findViewById<View>(R.id.loadingHint).isVisible = state == PrinterSearchViewModel.SearchState.LOADING
        searchAgainButton.isVisible = state != PrinterSearchViewModel.SearchState.LOADING
    }

    private fun onPrintersLoaded(loadedPrinters: List<DiscoveredPrinter>?) {
        // The adapter's current items are the old list. The lambda builds each printer's key from
        // its name followed by its address; a null list is treated as empty.
        printerAdapter.submitDiff(printerAdapter.items, loadedPrinters ?: emptyList()) { info -> "${info.name}${info.communicateAddress}" }
    }

    private fun onCancelSearchClicked() {
        viewModel.cancelSearch()
    }

    private fun onRetrySearchClicked() {
        // startSearch is called without a list, so the rows clear while searching.
        viewModel.startSearch()
    }

    /**
     * Opens the network printer creator; a printer created there is added to the top of the list.
     */
    private fun onCreatePrinterClicked() {
        creatorLaunched = true
        networkCreatorLauncher.launch(null)
    }

    private fun onRefresh() {
        // The swipe spinner is hidden at once because the linear progress view shows the search
        // instead. A swipe during a running search is ignored rather than restarting it.
        refreshLayout.isRefreshing = false
        if (viewModel.state.value != PrinterSearchViewModel.SearchState.LOADING) {
            viewModel.startSearch()
        }
    }

    private fun onItemClicked(holder: PrinterHolder) {
        // Ignores further taps once a lookup has started, so only one result is delivered.
        if (isBusy) return
        isBusy = true

        val app = application as App

        val requestedInfo = ActivityPrinter.networkPrinterInfo(holder.printerInfo)

        // The lookup runs for the "network" type. When it calls back, the tapped printer is
        // returned to the caller.
        PrinterLookup.INSTANCE.requestPrinters(app, "network", requestedInfo) { printer ->
            finishWithNetworkPrinter(holder, printer)
        }
    }

    private fun finishWithNetworkPrinter(holder: PrinterHolder, printer: DriverInfo) {
        // The result holds only the tapped printer, written by toBundle and read by
        // PickerContract.parseResult.
        val intent = Intent().apply {
            putExtras(PrinterInfoBundles.toBundle(holder.printerInfo))
        }

        finishWithResult(intent)
    }

    /**
     * The click listener is set once per holder and reads printerInfo at tap time, so a recycled
     * holder reports the printer it was last bound to.
     */
    private inner class PrinterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_printer, parent, false)
    ) {
        private val titleText = itemView.findViewById<TextView>(R.id.titleText)
        private val subtitleText = itemView.findViewById<TextView>(R.id.subtitleText)

        lateinit var printerInfo: DiscoveredPrinter
            private set

        init {
            itemView.setOnClickListener { onItemClicked(this) }
        }

        fun bind(value: DiscoveredPrinter) {
            printerInfo = value

            // A blank name, including one made only of spaces, falls back to the model.
            titleText.text = value.name.takeIf { !it.isBlank() } ?: value.model
            subtitleText.text = printerInfo.communicateAddress
        }
    }

    private val printerAdapter = PrinterAdapter()

    private inner class PrinterAdapter : RecyclerView.Adapter<PrinterHolder>() {
        // Passed to submitDiff as the old list.
        val items = ArrayList<DiscoveredPrinter>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PrinterHolder(parent)

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: PrinterHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    /**
     * toBundle and fromBundle must use the same keys and value types; a key added to one needs the
     * matching read or write in the other.
     */
    companion object PrinterInfoBundles {
        fun toBundle(info: DiscoveredPrinter): Bundle =
            Bundle().apply {
                // Each optional part is written as a nested Bundle only when it is non-null.
                // fromBundle turns a missing nested Bundle back into null, so which parts are
                // present survives the round trip.
                info.mdnsDetails?.let {
                    putBundle("mdnssd_token", Bundle().apply {
                        putString("server_name", it.serverName)
                        putString("service_name", it.serviceName)
                    })
                }

                info.snmpDetails?.let {
                    putBundle("snmp_token", Bundle().apply {
                        // Some keys differ from the field names: ipAddress goes under
                        // "service_name" and ipAddressName under "printer_name". fromBundle reads
                        // the same keys.
                        putString("service_name", it.ipAddress)
                        putString("printer_name", it.ipAddressName)
                    })
                }

                info.bjnpDetails?.let {
                    putBundle("bjnp_token", Bundle().apply {
                        putString("mac", it.macAddress)
                    })
                }

                info.wsdDetails?.let {
                    putBundle("wsd_token", Bundle().apply {
                        putString("name", it.wsdName)
                        putString("serial", it.wsdSerialNumber)
                    })
                }

                info.prideViaDetails?.let {
                    putBundle("net_usb_token", Bundle().apply {
                        putString("serial", it.prideViaSerialNumber)
                        putInt("uvid", it.uvid)
                        putInt("upid", it.upid)
                        putBoolean("ipp", it.ippPrinter)
                    })
                }

                // Always written; fromBundle reads a missing or null value as "".
                putString("address", info.communicateAddress)

                info.lpdInfo?.let {
                    putBundle("lpd", Bundle().apply {
                        putInt("port", it.port)
                        putString("path", it.path)
                    })
                }

                info.rawInfo?.let {
                    putBundle("raw", Bundle().apply {
                        putInt("port", it.port)
                    })
                }

                info.ippDetails?.let {
                    putBundle("ipp", Bundle().apply {
                        putInt("port", it.port)
                        putString("path", it.path)
                    })
                }

                info.bjnpInfo?.let {
                    putBundle("bjnp", Bundle().apply {
                        putInt("port", it.port)
                    })
                }

                info.wsdInfo?.let {
                    putBundle("wprt", Bundle().apply {
                        putInt("port", it.port)
                        putString("path", it.path)
                    })
                }

                // Stores every connection field, including the `it` field, which is escaped
                // because it is also Kotlin's implicit lambda name.
                info.prideViaInfo?.let {
                    putBundle("net_usb", Bundle().apply {
                        putInt("port", it.port)
                        putInt("uvid", it.uvid)
                        putInt("upid", it.upid)
                        putBoolean("ipp", it.ippPrinter)
                        putInt("nn", it.nn)

                        putInt("in", it.inValue)
                        putInt("it", it.`it`)

                        putInt("eon", it.eon)
                        putInt("ein", it.ein)
                    })
                }

                // Always written. getString with a default returns "" for a missing or null value,
                // so these come back non-null.
                putString("name", info.name)
                putString("host", info.host)
                putString("model", info.model)

                // Optional strings are written only when non-null; fromBundle reads them without a
                // default, so absent keys come back as null.
                info.command?.let {
                    putString("cmd", it)
                }
                info.uuid?.let {
                    putString("urf", it)
                }
                info.pdl?.let {
                    putString("pdl", it)
                }
                info.driverName?.let {
                    // driverName is stored under "color" and uuid under "urf"; fromBundle reads
                    // the same keys back.
                    putString("color", it)
                }

                // Written even when null, and read back as null.
                putString("star_port_name", info.alias)
                putString("star_port_settings", info.deviceUrl)
            }

        /**
         * Defaults of 0, "" and false apply only to keys missing inside a nested Bundle that is
         * present. A nested Bundle that is absent gives null for the whole part.
         */
        fun fromBundle(bundle: Bundle): DiscoveredPrinter {
            val mdnsToken = bundle.getBundle("mdnssd_token")?.let { mdns ->
                MdnsPrinting.MdnsDetails(
                    serverName = mdns.getString("server_name", ""),
                    serviceName = mdns.getString("service_name", "")
                )
            }

            val snmpToken = bundle.getBundle("snmp_token")?.let { snmp ->
                SnmpPrinting.SnmpDetails(
                    ipAddress = snmp.getString("service_name", ""),
                    ipAddressName = snmp.getString("printer_name")
                )
            }

            val bjnpToken = bundle.getBundle("bjnp_token")?.let { bjnp ->
                BjnpAddress.BjnpDetails(
                    macAddress = bjnp.getString("mac", "")
                )
            }

            val wsdToken = bundle.getBundle("wsd_token")?.let { wsd ->
                WsdPrinting.WsdDetails(
                    wsdName = wsd.getString("name", ""),
                    wsdSerialNumber = wsd.getString("serial", "")
                )
            }

            val prideViaToken = bundle.getBundle("net_usb_token")?.let { usb ->
                NetUsbPrinting.PrideViaDetails(
                    prideViaSerialNumber = usb.getString("serial", ""),
                    uvid = usb.getInt("uvid", 0),
                    upid = usb.getInt("upid", 0),
                    ippPrinter = usb.getBoolean("ipp", false)
                )
            }

            val address = bundle.getString("address", "")

            val lpd = bundle.getBundle("lpd")?.let { lpd ->
                LpdPrinting.CommunicateInfo(
                    port = lpd.getInt("port", 0),
                    path = lpd.getString("path", "")
                )
            }

            val raw = bundle.getBundle("raw")?.let { raw ->
                RawSocketSender.CommunicateInfo(
                    port = raw.getInt("port", 0)
                )
            }

            val ipp = bundle.getBundle("ipp")?.let { ipp ->
                IppClient.PrinterTarget(
                    port = ipp.getInt("port", 0),
                    path = ipp.getString("path", "")
                )
            }

            val bjnp = bundle.getBundle("bjnp")?.let { bjnp ->
                BjnpAddress.BjnpInfo(
                    port = bjnp.getInt("port", 0)
                )
            }

            val wprt = bundle.getBundle("wprt")?.let { wprt ->
                AirPrintPrinting.AirPrintInfo(
                    port = wprt.getInt("port", 0),
                    path = wprt.getString("path", "")
                )
            }

            val prideVia = bundle.getBundle("net_usb")?.let { usb ->
                NetUsbPrinting.PrideViaInfo(
                    port = usb.getInt("port", 0),
                    uvid = usb.getInt("uvid", 0),
                    upid = usb.getInt("upid", 0),
                    ippPrinter = usb.getBoolean("ipp", false),
                    nn = usb.getInt("nn", 0),
                    inValue = usb.getInt("in", 0),
                    `it` = usb.getInt("it", 0),
                    eon = usb.getInt("eon", 0),
                    ein = usb.getInt("ein", 0)
                )
            }

            // Missing name, host or model become "", never null.
            val name = bundle.getString("name", "")
            val host = bundle.getString("host", "")
            val model = bundle.getString("model", "")

            val printCommand = bundle.getString("cmd")
            val uuid = bundle.getString("urf")
            val pdl = bundle.getString("pdl")
            val driverName = bundle.getString("color")

            val alias = bundle.getString("star_port_name")
            val deviceUrl = bundle.getString("star_port_settings")

            // Named arguments pair each decoded part with its field, so the order here doesn't
            // need to match the constructor.
            return DiscoveredPrinter(
                mdnsDetails = mdnsToken,
                snmpDetails = snmpToken,
                bjnpDetails = bjnpToken,
                wsdDetails = wsdToken,
                prideViaDetails = prideViaToken,
                communicateAddress = address,
                lpdInfo = lpd,
                rawInfo = raw,
                ippDetails = ipp,
                bjnpInfo = bjnp,
                wsdInfo = wprt,
                prideViaInfo = prideVia,
                name = name,
                host = host,
                model = model,
                command = printCommand,
                uuid = uuid,
                pdl = pdl,
                driverName = driverName,
                alias = alias,
                deviceUrl = deviceUrl,
            )
        }
    }
}
