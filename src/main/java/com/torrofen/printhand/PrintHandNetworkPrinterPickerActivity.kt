/*
 * Shows a picker of network printers and returns the chosen one to the caller. PickerViewModel
 * searches several sources in parallel and publishes a merged list and a LoadState through
 * LiveData. The activity observes both, diffs the list into a grid and shows or hides the
 * progress, empty and failure views to match the state. Tapping a PrintHand computer swaps the
 * list for that host's printers, and back or the "up" row returns to the local results. Choosing a
 * printer finishes the activity with an Intent of extras, which PickerResultContract turns back
 * into a PickerItem.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.printhand.PrintHandNetworkPrinterPickerActivity.PickerViewModel.LoadState
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printing.network.lpd.LpdPrinting
import app.menu.PrinterLookup
import core.R
import printer.discovery.PrinterDiscovery
import printer.discovery.PrinterDiscovery.DiscoveredPrinter
import ipp.printing.IppClient
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import printer.discovery2.PrinterDiscovery as PrintServerSearch
import printer.discovery2.PrinterDiscovery.PrintServer
import app.support.PrintService2
import app.socket.RawSocketSender
import app.diagnostics.AppLog
import app.diagnostics.BrowserLauncherKt.openInBrowser
import app.diagnostics.RecyclerDiffKt

/**
 * The activity holds only views and the adapter; search results, the selected host and the load
 * state live in PickerViewModel, so they outlast a recreated activity.
 */
class PrintHandNetworkPrinterPickerActivity : BaseActivity() {

    /**
     * The result a caller gets from PickerResultContract: a printer shared by a PrintHand
     * computer, or a printer found on the network.
     */
    sealed class PickerItem {
        class PrinterItem(val printer: PrintService2.PrinterInfo2) : PickerItem()
        class NetworkPrinterItem(val info: DiscoveredPrinter) : PickerItem()
    }

    override fun shouldCenterContent() = false

    override fun shouldPopBackStack() = true

    /**
     * Views are looked up lazily, so none of them may be touched before setContentView in onCreate
     * has run.
     */
    private val refreshView: SwipeRefreshLayout by lazy { findViewById(R.id.refresh) }
    private val itemsView: RecyclerView by lazy { findViewById(R.id.items) }
    private val linearProgressView: View by lazy { findViewById(R.id.linear_progress) }
    private val actionHolderView: ViewGroup by lazy { findViewById(R.id.action_holder) }
    private val failedView: ViewGroup by lazy { findViewById(R.id.failed) }
    /**
     * Both banner texts are looked up inside their own container, since failedView and emptyView
     * reuse the same child ids.
     */
    private val failedTitleView: TextView by lazy { failedView.findViewById(R.id.title) }
    private val emptyView: ViewGroup by lazy { findViewById(R.id.empty) }
    private val emptySubtitleView: TextView by lazy { emptyView.findViewById(R.id.title) }
    private val emptyTitleView: TextView by lazy { emptyView.findViewById(R.id.message) }

    private val printerAdapter = PrinterListAdapter()
    /**
     * ViewModelProvider hands a recreated activity the same model, so a search under way keeps
     * running and is not restarted.
     */
    private val viewModel: PickerViewModel by lazy { ViewModelProvider(this).get(PickerViewModel::class.java) }

    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started; the creator's printer goes through the same lookup as a tapped discovered printer.
     */
    private val networkCreatorLauncher: ActivityResultLauncher<Void?> =
            registerForActivityResult(NetworkPrinterCreatorActivity.CreatorContract()) {
                // A null result from the creator is ignored by queryAndReturnPrinter, so the
                // picker stays open.
                queryAndReturnPrinter(it)
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_printer_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        BaseActivity.Companion.applyInsetMargins(findViewById(R.id.content))
        BaseActivity.Companion.applyBottomInsetPadding(actionHolderView)
        actionHolderView.findViewById<View>(R.id.cancel)
                .setOnClickListener { onCancelSearchClicked() }
        actionHolderView.findViewById<View>(R.id.retry)
                .setOnClickListener { onRetrySearchClicked() }
        actionHolderView.findViewById<View>(R.id.add_network_printer)
                .setOnClickListener { onAddNetworkPrinterClicked() }
        refreshView.setOnRefreshListener { onRefreshSwipe(refreshView) }
        BaseActivity.Companion.applyBottomInsetPadding(itemsView)
        val layoutManager = GridLayoutManager(this, gridSpanCount)
        // Grid items take one cell each; the null "up" row that searchHost puts at the top of a
        // host list spans every column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // the "up" entry spans the whole row
            override fun getSpanSize(position: Int): Int = if (printerAdapter.itemList[position] == null)
                    layoutManager.spanCount
            else
                1
        }
        itemsView.layoutManager = layoutManager
        applyListPadding(itemsView)
        itemsView.adapter = printerAdapter
        BaseActivity.Companion.applyBottomInsetPadding(failedView)
        StatusBanner.showMessage(failedView, BannerHelper.BannerKind.ERROR, R.string.search_failed, R.string.search_failed_message)
        BaseActivity.Companion.applyBottomInsetPadding(emptyView)
        StatusBanner.showMessage(
                emptyView,
                BannerHelper.BannerKind.WARNING,
                R.string.no_printers_found,
                null,
                null,
                R.string.help,
                { openHelpUrl() },
        )
        // Back first leaves a selected host; only at the local level does it fall through to the
        // base class handling.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.returnFromHost(itemsView)) handleBackPressedCallback()
            }
        })
        // The list and the state come from separate LiveData, so updateItems and renderState may
        // run in either order.
        viewModel.printersLiveData.observe(this) {
            updateItems(it)
        }
        viewModel.stateLiveData.observe(this) {
            renderState(it)
        }
    }

    private fun onCancelSearchClicked() {
        viewModel.cancelSearch()
    }

    private fun onRetrySearchClicked() {
        viewModel.refresh()
    }

    private fun onAddNetworkPrinterClicked() {
        networkCreatorLauncher.launch(null)
    }

    private fun onRefreshSwipe(swipeRefreshLayout: SwipeRefreshLayout) {
        // The swipe spinner is hidden at once because the linear progress bar already shows a
        // running search; a swipe during LOADING starts nothing new.
        swipeRefreshLayout.setRefreshing(false)
        if (viewModel.stateLiveData.value != LoadState.LOADING) viewModel.refresh()
    }

    private fun openHelpUrl() {
        val url = getString(R.string.help_url)
        openInBrowser(this, Uri.parse(url))
    }

    /**
     * Diffs the new list against the adapter's current one, matching rows by itemKey so moved or
     * updated entries animate rather than rebinding the whole grid.
     */
    private fun updateItems(items: List<Any?>?) {
        RecyclerDiffKt.submitDiff(printerAdapter, printerAdapter.itemList, items ?: emptyList<Any?>()) { item ->
            itemKey(item)
        }
    }

    /**
     * Builds the identity used by the diff. A ServiceHost with ip A and service name S gives
     * "host:A:S", and a printer on it titled T gives "printer:A:T". A discovered printer is keyed
     * by name, address, serial and port joined without separators, so name "P", address "A", no
     * serial and port 515 gives "PA515". Items of any other type are their own key.
     */
    private fun itemKey(item: Any?): Any? {
        return when (item) {
            null -> "up"
            is PrintService2.ServiceHost -> "host:${item.ip}:${item.serviceName}"
            is PrintService2.PrinterInfo2 -> "printer:${item.host.ip}:${item.title}"
            is DiscoveredPrinter -> {
                // Missing serial or port adds nothing to the key, so two printers differing only
                // in a missing part share a key.
                item.name + item.communicateAddress + (item.prideViaDetails?.prideViaSerialNumber ?: "") +
                        (item.prideViaInfo?.port?.toString() ?: "")
            }

            else -> item
        }
    }

    /**
     * Maps one LoadState onto every view, so any view left out here keeps whatever an earlier
     * state set.
     */
    private fun renderState(state: LoadState) {
        // The list stays visible while loading, so results published during the search appear as
        // they arrive.
        refreshView.visibility =
                if ((state == LoadState.LIST) || (state == LoadState.LOADING)) View.VISIBLE
                else View.GONE
        linearProgressView.visibility =
                if (state == LoadState.LOADING) View.VISIBLE else View.GONE
        // The list holds all four LoadState values, so the action bar shows in every state; only
        // its children change below.
        actionHolderView.visibility =
                if (listOf(
                                LoadState.LOADING,
                                LoadState.LIST,
                                LoadState.EMPTY,
                                LoadState.FAILED
                        ).contains(state)
                )
                        View.VISIBLE
                else View.GONE
        actionHolderView.findViewById<View>(R.id.cancel).visibility =
                if (state == LoadState.LOADING) View.VISIBLE else View.GONE
        actionHolderView.findViewById<TextView>(R.id.status).apply {
            visibility = if (state == LoadState.LOADING) View.VISIBLE else View.GONE
            // The status text depends on selectedHost, which is read at render time, so a state
            // change must follow any host change for the text to update.
            setText(
                    if (viewModel.selectedHost == null) R.string.searching_network
                    else R.string.searching_host
            )
        }
        actionHolderView.findViewById<View>(R.id.retry).visibility =
                if (state != LoadState.LOADING) View.VISIBLE else View.GONE
        // Adding a printer by hand is offered only at the local level, not inside a host.
        actionHolderView.findViewById<View>(R.id.add_network_printer).visibility =
                if (viewModel.selectedHost == null) View.VISIBLE else View.GONE
        failedView.visibility = if (state == LoadState.FAILED) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == LoadState.EMPTY) View.VISIBLE else View.GONE
        // Both branches set the same titles; only the empty message differs, naming a host or the
        // network.
        if (viewModel.selectedHost != null) {
            failedTitleView.text = getString(R.string.search_failed)
            emptySubtitleView.text = getString(R.string.no_printers_found)
            StatusBanner.setMessage(emptyView, getString(R.string.no_printers_on_host))
        } else {
            failedTitleView.text = getString(R.string.search_failed)
            emptySubtitleView.text = getString(R.string.no_printers_found)
            StatusBanner.setMessage(emptyView, getString(R.string.no_printers_on_network))
        }
        // Inside a host the title is its server name; otherwise the generic network title.
        title = viewModel.selectedHost?.serverName ?: getString(R.string.network_printers)
    }

    /**
     * Flattens a shared printer into nested Bundles; the keys must stay those that bundleToPrinter
     * in PickerResultContract reads back.
     */
    private fun buildPrinterBundle(printer: PrintService2.PrinterInfo2): Bundle {
        val bundle = Bundle()
        bundle.putBundle("host", Bundle().apply {
            putString("host_server_name", printer.host.serverName)
            putString("host_service_name", printer.host.serviceName)
            putString("host_ip", printer.host.ip)
            putInt("host_port", printer.host.port)
            putBoolean("host_printershare", printer.host.printerShare)
        })
        bundle.putString("id", printer.id)
        bundle.putString("title", printer.title)
        bundle.putBoolean("stripes", printer.stripes)
        bundle.putBoolean("color", printer.color)
        bundle.putBoolean("duplex", printer.duplex)
        // Bins and paper formats become lists of Bundles, so the result needs no Parcelable types
        // of PrintService2.
        bundle.putParcelableArrayList("bins", printer.bins.mapTo(ArrayList()) {
            Bundle().apply {
                putString("id", it.id)
                putString("name", it.name)
            }
        })
        bundle.putString("default_bin", printer.defaultBin)
        bundle.putParcelableArrayList("paper_formats", printer.paperFormats.mapTo(ArrayList()) {
            Bundle().apply {
                putString("id", it.id)
                putString("name", it.name)
                putInt("width", it.width)
                putInt("height", it.height)
                putInt("margin_left", it.leftMargin)
                putInt("margin_top", it.topMargin)
                putInt("margin_right", it.printableWidth)
                putInt("margin_bottom", it.printableHeight)
                putBoolean("is_custom", it.custom)
            }
        })
        bundle.putString("default_paper_format", printer.defaultPaperFormat)
        return bundle
    }

    /**
     * The "network" key is what parseResult checks first to decide which PickerItem to build.
     */
    private fun buildNetworkResultIntent(printer: DiscoveredPrinter): Intent {
        return Intent().putExtra("network", NetworkPrinterPickerActivity.toBundle(printer))
    }

    /**
     * Runs the same lookup and finish as a tapped discovered printer; the activity finishes only
     * from the lookup's callback.
     */
    private fun queryAndReturnPrinter(printer: DiscoveredPrinter?) {
        if (printer != null) {
            val app = (application as App)
            PrinterLookup.INSTANCE.requestPrinters(
                    app,
                    "network",
                    ActivityPrinter.networkPrinterInfo(printer),
            ) {
                finishWithResult(buildNetworkResultIntent(printer))
            }
        }
    }

    /**
     * Adapter over a mixed list: null for the "up" row, ServiceHost, PrinterInfo2 and
     * DiscoveredPrinter; every row uses one view holder and one layout.
     */
    private inner class PrinterListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaced only through submitDiff in updateItems; itemList exposes it read-only for the
         * diff and the span lookup.
         */
        private val items = mutableListOf<Any?>()

        val itemList: List<Any?>
            get() = items

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            // The cast holds because onCreateViewHolder only ever creates PrinterViewHolder.
            val holder = holder as PrinterViewHolder
            val context: Context = this@PrintHandNetworkPrinterPickerActivity
            val item = items[position]
            when {
                item == null -> {
                    holder.iconView.setImageResource(R.drawable.ic_up)
                    holder.badgeView.visibility = View.GONE
                    holder.titleView.setText(R.string.up)
                    holder.subtitleView.visibility = View.GONE
                    holder.subtitleView.setText(R.string.up_description)
                }

                item is PrintService2.ServiceHost -> {
                    holder.iconView.setImageResource(R.drawable.ic_computer)
                    holder.badgeView.visibility = View.GONE
                    holder.titleView.text = item.serverName
                    holder.subtitleView.visibility = View.VISIBLE
                    holder.subtitleView.setText(
                            if (item.printerShare) R.string.host_printershare
                            else R.string.host_share
                    )
                }

                item is PrintService2.PrinterInfo2 -> {
                    holder.iconView.setImageResource(R.drawable.ic_computer)
                    holder.badgeView.visibility = View.GONE
                    holder.titleView.text = item.title
                    holder.subtitleView.visibility = View.VISIBLE
                    holder.subtitleView.text = item.host.serverName
                }

                // Network printers named "name @ host" are split: the part before " @ " is the
                // title, the part after starts the subtitle.
                item is DiscoveredPrinter -> {
                    holder.iconView.setImageResource(
                            if (PrinterHostHelper.isUsableNetworkPrinter(item)) R.drawable.ic_network_printer
                            else R.drawable.ic_printer
                    )
                    holder.badgeView.visibility = View.GONE
                    holder.subtitleView.visibility = View.VISIBLE
                    // For "Laser @ office" the title is "Laser"; a name without " @ " is used
                    // whole.
                    holder.titleView.text =
                            item.name.toString()
                                    .substringBefore(" @ ")
                                    .trim()
                    val details = item.prideViaDetails
                    // The extra detail exists only for printers with prideVia details: the serial
                    // number if not blank, else the port from the prideVia info, else nothing.
                    val detail =
                            if (details != null)
                                details.prideViaSerialNumber.takeIf { it.isNotBlank() }
                                        ?: item.prideViaInfo?.let {
                                            context.getString(
                                                    R.string.printer_port,
                                                    it.port
                                            )
                                        }
                            else null
                    // For "Laser @ office" with serial "X1" the subtitle reads "office · X1". A
                    // name without " @ " is used whole here too, because substringAfter returns
                    // the whole string when the separator is missing.
                    holder.subtitleView.text = item.name.toString().substringAfter(" @ ").trim() +
                            (if (detail == null) "" else " \u00b7 $detail")
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            // The click listener reads the position at tap time, so a holder rebound to another
            // row still acts on the right item.
            val holder = PrinterViewHolder(parent)
            holder.itemView.setOnClickListener {
                onItemClick(holder)
            }
            return holder
        }

        private fun onItemClick(holder: PrinterViewHolder) {
            val position = holder.adapterPosition
            // A tap during a layout or removal may have no position; it is dropped.
            if (position == RecyclerView.NO_POSITION) return
            val item = items[position]
            when {
                item == null -> viewModel.returnFromHost(itemsView)

                item is PrintService2.ServiceHost -> viewModel.selectHost(item, itemsView)

                item is PrintService2.PrinterInfo2 -> finishWithResult(
                        Intent().putExtras(buildPrinterBundle(item))
                )

                // Only the first tap starts a lookup: the flag is set before the request, so while
                // it stays true further taps on discovered printers do nothing.
                item is DiscoveredPrinter -> {
                    if (!edgeToEdge) {
                        edgeToEdge = true
                        val app = (application as App)
                        PrinterLookup.INSTANCE.requestPrinters(
                                app,
                                "network",
                                ActivityPrinter.networkPrinterInfo(item),
                        ) {
                            finishWithResult(
                                    buildNetworkResultIntent(item)
                            )
                        }
                    }
                }
            }
        }
    }

    private class PrinterViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_network_printer, parent, false)
    ) {

        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val badgeView: View = itemView.findViewById(R.id.badge)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    }

    /**
     * Owns the search state: local results, a cache of host printer lists, the selected host and
     * the running job. Every result is published through the two LiveData; searchId ties each
     * publish to the search that started it.
     */
    class PickerViewModel(app: Application) : AndroidViewModel(app) {

        private val application = app

        enum class LoadState {

           LOADING, FAILED, EMPTY, LIST
        }

        /**
         * The list published to the adapter. Entries are ServiceHost, DiscoveredPrinter or
         * PrinterInfo2, plus a leading null for the "up" row inside a host.
         */
        val printersLiveData = MutableLiveData<List<Any?>>(emptyList())
        /**
         * Starts at LIST but is set to LOADING at once by the search started in init.
         */
        val stateLiveData = MutableLiveData<LoadState>(LoadState.LIST)


        /**
         * Snapshot of the finished local search, restored when leaving a host. It stays null until
         * a local search completes, so leaving a host before then starts a new one.
         */
        private var localPrinters: List<Any?>? = null
        /**
         * Finished host searches by host, so reopening a host shows its printers without searching
         * again. Failed searches are not stored and are retried on the next visit.
         */
        private val hostCache = mutableMapOf<PrintService2.ServiceHost, List<Any?>>()
        private var pickedHost: PrintService2.ServiceHost? = null
        var selectedHost: PrintService2.ServiceHost? = null
            private set
        /**
         * Scroll state of the local list, saved on entering a host and restored once on return.
         */
        private var listState: SparseArray<Parcelable>? = null

        /**
         * Id of the search whose results may still be published; null means none. Setting a new
         * value or null makes older coroutines drop their results.
         */
        private var searchId: String? = null

        /**
         * The last started job. cancelSearch cancels it, while selectHost, returnFromHost and
         * refresh only change searchId and leave earlier jobs running with their results dropped.
         */
        private var searchJob: Job? = null

        init {
            startSearch()
        }

        /**
         * Starts the local search: PrintHand computers, computer shares, print servers and a
         * network sweep run in parallel and the list is published as results arrive.
         * [searchId] drops results of a cancelled or replaced search.
         */
        private fun startSearch() {
            // The fresh id is captured by apply and by the final block, so a later search or a
            // cancel turns off this search's publishing.
            val id = UUID.randomUUID().toString()
            searchId = id
            localPrinters = null
            printersLiveData.value = emptyList()
            stateLiveData.value = LoadState.LOADING
            searchJob = viewModelScope.launch {
                // The child coroutines inherit viewModelScope's main dispatcher, so the shared
                // locals below are read and written on the main thread.
                val timeout = getApplication<App>().documentEngine.options.wifiSearchTimeout
                var computers = emptyList<PrintService2.ServiceHost>()
                var shares = emptyList<DiscoveredPrinter>()
                var serverPrinters = emptyList<DiscoveredPrinter>()
                val sweepPrinters = ArrayList<DiscoveredPrinter>()
                var anyOk = false
                var serverHosts = emptySet<InetAddress>()
                var hostNames = emptyMap<String, String>()
                var lastKeys = emptyList<String>()

                // Publishes the merged list; sweep results at print-server hosts or duplicating a share are left out.
                fun apply() {
                    // Results are dropped as soon as another search, a host change or a cancel has
                    // replaced this id.
                    if (searchId != id) return
                    val shareAddresses = shares.map { it.communicateAddress }.toSet()
                    // A sweep result is left out if its host resolves to a print-server address,
                    // or if it has IPP details and its host matches a share's address. A host that
                    // cannot be resolved gives null, which is not in serverHosts, so the printer
                    // stays.
                    val sweep = sweepPrinters.filter {
                        val address = runCatching { InetAddress.getByName(it.host) }.getOrNull()
                        address !in serverHosts && (it.ippDetails == null || it.host !in shareAddresses)
                    }
                    // Print-server printers are renamed with the UPnP name found for their
                    // address, or with the address when hostNames has none yet; apply runs again
                    // once the names arrive.
                    val named = serverPrinters.map { name(it, hostNames[it.communicateAddress]) }
                    val all = computers + shares + named + sweep
                    // The "$item" part uses each item's toString, and the appended key mirrors
                    // itemKey's format for discovered printers.
                    val keys = all.map { item ->
                        val printer = item as? DiscoveredPrinter
                        val key = if (printer != null) {
                            "${printer.name}${printer.communicateAddress}${printer.prideViaDetails?.prideViaSerialNumber ?: ""}" +
                                    "${printer.prideViaInfo?.port ?: ""}"
                        } else null
                        "$item$key"
                    }
                    // Sources call apply often, each time with the whole list; an unchanged list
                    // is not published again, which avoids needless diffs in the activity.
                    if (keys == lastKeys) return
                    lastKeys = keys
                    printersLiveData.value = all
                }

                AppLog.i(
                        "LocalPrinterPicker",
                        "local search start: PrintHand computers, computer shares, print servers",
                )
                // Each source publishes as soon as it finishes. A null result means that source
                // failed and leaves its list empty; anyOk records that at least one source
                // answered.
                val hostNamesJob = launch {
                    hostNames = PrintServerSearch.discoverUpnp()
                    apply()
                }
                val computersJob = launch {
                    val hosts = PrintService2.findHosts(application, timeout)
                    if (hosts != null) {
                        anyOk = true
                        computers = hosts
                    }
                    apply()
                }
                val serversJob = launch {
                    val found = PrinterDiscovery.findShares(application, timeout)
                    if (found != null) {
                        anyOk = true
                        shares = found
                    }
                    // The print-server sweep runs only after the share search, inside the same
                    // coroutine.
                    val servers = PrintServerSearch.sweep(application, emptySet()) {}
                    if (servers != null) {
                        anyOk = true
                        serverHosts = servers.map { it.host }.toSet()
                        serverPrinters = servers.flatMap { receivedPacket(it, application) }
                    }
                    apply()
                }
                val sweepJob = launch {
                    // The browse reports the whole list found so far, on its own thread; the lists
                    // are updated back on the main thread.
                    PrinterDiscovery.discover(application, timeout) { printers, _ ->
                        if (printers != null) launch {
                            // Each report holds every printer found so far, so the list is
                            // replaced, not appended to.
                            sweepPrinters.clear()
                            sweepPrinters.addAll(printers)
                            anyOk = true
                            apply()
                        }
                    }
                    apply()
                }
                // Shares and servers are awaited first, so apply runs once they are in even while
                // slower sources are still running.
                serversJob.join()
                apply()
                computersJob.join()
                // Logged after the computer search, so the sweep may still be running at this
                // point.
                AppLog.i(
                        "LocalPrinterPicker",
                        "local search: " + computers.size + " PrintHand computer(s), " +
                                shares.size + " computer share(s), " + serverHosts.size +
                                " printer host(s); sweep " + (if (sweepJob.isActive) "still running" else "done"),
                )
                // The final state is set only after every source, including the UPnP names, has
                // finished.
                sweepJob.join()
                hostNamesJob.join()
                apply()
                // A search replaced or cancelled while running neither stores its snapshot nor
                // changes the state.
                if (searchId == id) {
                    localPrinters = printersLiveData.value?.toList() ?: emptyList()
                    // Any answering source gives LIST or EMPTY depending on the list; FAILED only
                    // when every source returned null.
                    stateLiveData.value =
                            if (anyOk) {
                                if (!printersLiveData.value.isNullOrEmpty()) LoadState.LIST else LoadState.EMPTY
                            } else {
                                LoadState.FAILED
                            }
                    searchId = null
                }
            }
        }


        /** Renames the printer to "<name> @ <host>", using [host] or else the printer's address. */
        private fun name(
                from: DiscoveredPrinter,
                host: String?,
        ): DiscoveredPrinter {
            // With no new host name, a printer already named "name @ host" is returned as is.
            // Otherwise the old name's part before the last " @ " is kept, so "Laser @ old" with
            // host "office" becomes "Laser @ office". "Laser" with no host becomes "Laser @ " plus
            // the printer's address. A blank name falls back to the model, and a blank model to an
            // empty string.
            if (host != null || " @ " !in from.name) {
                val existing =
                        from.name.substringBeforeLast(" @ ").takeIf { it.isNotBlank() }
                                ?: from.model.takeIf { it.isNotBlank() }
                                ?: ""
                // Every field but the name is copied from the original printer.
                return DiscoveredPrinter(
                        from.mdnsDetails,
                        from.snmpDetails,
                        from.bjnpDetails,
                        from.wsdDetails,
                        from.prideViaDetails,
                        from.communicateAddress,
                        from.lpdInfo,
                        from.rawInfo,
                        from.ippDetails,
                        from.bjnpInfo,
                        from.wsdInfo,
                        from.prideViaInfo,
                        "$existing @ ${host ?: from.communicateAddress}",
                        from.host,
                        from.model,
                        from.command,
                        from.uuid,
                        from.pdl,
                        from.driverName,
                        from.alias,
                        from.deviceUrl,
                )
            }
            return from
        }

        /** Builds the entries of a print server: one IPP printer per queue, plus one for the server's own ports. */
        private fun receivedPacket(
                server: PrintServer,
                context: Context,
        ): List<DiscoveredPrinter> {
            // An address with no string form gives an empty ip, which then also serves as the host
            // and the fallback name.
            val ip = server.host.hostAddress ?: ""
            val list = ArrayList<DiscoveredPrinter>()
            for (printer in server.cupsQueues) {
                val makeAndModel = printer.makeAndModel
                // Each queue becomes an IPP target on port 631 at "printers/<queue>", so a queue
                // "office" gives "printers/office".
                val ppd = "printers/" + printer.name
                list.add(
                        DiscoveredPrinter(
                                mdnsDetails = null,
                                snmpDetails = null,
                                bjnpDetails = null,
                                bjnpInfo = null,
                                prideViaDetails = null,
                                communicateAddress = ip,
                                lpdInfo = null,
                                rawInfo = null,
                                ippDetails = IppClient.PrinterTarget(
                                        631,
                                        ppd,
                                ),
                                wsdInfo = null,
                                wsdDetails = null,
                                prideViaInfo = null,
                                name = (makeAndModel ?: printer.name) +
                                        " @ " + (printer.host ?: server.printerName ?: ip),
                                host = ip,
                                model = makeAndModel ?: "",
                        ),
                )
            }
            // A server without raw, LPD or IPP ports of its own adds no further entry.
            if (server.rawPort == null && server.lpdPort == null && server.ippQueue == null) {
                return list
            }
            // LPD without a queue name uses "lp". All present protocols share one entry, whose
            // name prefers the LPD name and then a default string.
            val lpd = server.lpdPort?.let { LpdPrinting.CommunicateInfo(it, server.lpdQueue ?: "lp") }
            val raw = server.rawPort?.let { RawSocketSender.CommunicateInfo(it) }
            val interpreter = server.ippQueue?.let { IppClient.PrinterTarget(631, it) }
            val printerName = server.lpdName
                    ?: context.getString(R.string.default_printer_name)
            val printName = server.printerName ?: ip
            return list + DiscoveredPrinter(
                    mdnsDetails = null,
                    snmpDetails = null,
                    bjnpDetails = null,
                    bjnpInfo = null,
                    prideViaDetails = null,
                    communicateAddress = ip,
                    lpdInfo = lpd,
                    rawInfo = raw,
                    ippDetails = interpreter,
                    wsdInfo = null,
                    wsdDetails = null,
                    prideViaInfo = null,
                    name = "$printerName @ $printName",
                    host = ip,
                    model = server.lpdName ?: "",
            )
        }

        /** Cancels the running search and settles the state on the items listed so far. */
        fun cancelSearch() {
            if (stateLiveData.value == LoadState.LOADING) {
                val count = printersLiveData.value?.size ?: 0
                AppLog.i(
                        "LocalPrinterPicker",
                        "local search cancelled with $count item(s) listed",
                )
                searchId = null
                stateLiveData.value =
                        if (!printersLiveData.value.isNullOrEmpty())
                                LoadState.LIST
                        else
                                LoadState.EMPTY
                searchJob?.cancel()
            }
        }

        /** Restarts the search: the selected host's printers, or else the local search. */
        fun refresh() {
            val host = selectedHost
            if (host != null) searchHost(host) else startSearch()
        }

        /**
         * Saves the local list's scroll state before the list is replaced. A cached host list is
         * shown at once; otherwise searchHost runs and the state becomes LOADING. Clearing
         * searchId stops a running local search from publishing.
         */
        fun selectHost(
                host: PrintService2.ServiceHost,
                listView: RecyclerView,
        ) {
            val state = SparseArray<Parcelable>()
            listView.saveHierarchyState(state)
            listState = state
            selectedHost = host
            pickedHost = host
            searchId = null
            hostCache[host]?.let {
                printersLiveData.value = it
                stateLiveData.value =
                        if (it.isEmpty())
                                LoadState.EMPTY
                        else
                                LoadState.LIST
            } ?: searchHost(
                    host,
            )
        }

        /**
         * Returns false at the local level so the back handler can use the default back behavior.
         * Otherwise shows the local snapshot, or searches again if none was stored, then restores
         * the saved scroll state.
         */
        fun returnFromHost(listView: RecyclerView): Boolean {
            if (selectedHost == null) return false
            selectedHost = null
            pickedHost = null
            searchId = null
            localPrinters?.let {
                printersLiveData.value = it
                stateLiveData.value =
                        if (it.isEmpty())
                                LoadState.EMPTY
                        else
                                LoadState.LIST
            } ?: startSearch()
            // The state is restored right after the list is posted, before the adapter diff runs.
            listState?.let { listView.restoreHierarchyState(it) }
            listState = null
            return true
        }

        private fun searchHost(host: PrintService2.ServiceHost) {
            // A local val shadows the field, so the check after the await compares the captured id
            // with the current field.
            val searchId = UUID.randomUUID().toString()
            this.searchId = searchId
            stateLiveData.value = LoadState.LOADING
            searchJob = viewModelScope.launch {
                // An exception from the listing is logged and treated like a null result, so the
                // state becomes FAILED.
                val printers =
                        runCatching { PrintService2.listPrinters(host) }
                                .onFailure { AppLog.t("LocalPrinterPicker", "host printers failed", it) }
                                .getOrNull()
                if (this@PickerViewModel.searchId == searchId) {
                    if (printers != null) {
                        // the leading null is the "up" entry
                        val items: List<Any?> = if (printers.isEmpty()) emptyList() else listOf(null) + printers
                        hostCache[host] = items
                        printersLiveData.value = items
                        stateLiveData.value =
                                if (items.isEmpty())
                                        LoadState.EMPTY
                                else
                                        LoadState.LIST
                    } else {
                        stateLiveData.value = LoadState.FAILED
                    }
                    this@PickerViewModel.searchId = null
                }
            }
        }

        companion object
    }

    /**
     * Starts the picker with no input and rebuilds the chosen item from the result extras.
     */
    class PickerResultContract : ActivityResultContract<Void?, PickerItem?>() {

        override fun createIntent(
                context: Context,
                input: Void?,
        ): Intent {
            return Intent(context, PrintHandNetworkPrinterPickerActivity::class.java)
        }

        override fun parseResult(
                resultCode: Int,
                intent: Intent?,
        ): PickerItem? {
            // No intent or no extras gives null; otherwise the "network" bundle decides between
            // the two PickerItem kinds, and anything else is read as a shared printer.
            val extras = intent?.extras ?: return null
            return extras.getBundle("network")?.let {
                PickerItem.NetworkPrinterItem(NetworkPrinterPickerActivity.fromBundle(it))
            } ?: PickerItem.PrinterItem(bundleToPrinter(extras))
        }

        /**
         * Reads the keys written by buildPrinterBundle; missing values become empty strings, zero
         * or false, and a missing host bundle gives an empty host.
         */
        private fun bundleToPrinter(bundle: Bundle): PrintService2.PrinterInfo2 {
            val hostBundle = bundle.getBundle("host")
            val host = if (hostBundle != null) {
                PrintService2.ServiceHost(
                        hostBundle.getString("host_server_name", ""),
                        hostBundle.getString("host_service_name", ""),
                        hostBundle.getString("host_ip", ""),
                        hostBundle.getInt("host_port", 0),
                        hostBundle.getBoolean("host_printershare", false),
                )
            } else PrintService2.ServiceHost("", "", "", 0)
            return PrintService2.PrinterInfo2(
                    host = host,
                    id = bundle.getString("id", ""),
                    title = bundle.getString("title", ""),
                    stripes = bundle.getBoolean("stripes", false),
                    color = bundle.getBoolean("color", false),
                    duplex = bundle.getBoolean("duplex", false),
                    bins = BundleCompat.getParcelableArrayList(bundle, "bins", Bundle::class.java)?.map {
                        PrintService2.PrinterInfo2.BinInfo(
                                id = it.getString("id", ""),
                                name = it.getString("name", ""),
                        )
                    } ?: emptyList(),
                    defaultBin = bundle.getString("default_bin", ""),
                    paperFormats = BundleCompat.getParcelableArrayList(bundle, "paper_formats", Bundle::class.java)?.map {
                        PrintService2.PrinterInfo2.PaperFormat(
                                id = it.getString("id", ""),
                                name = it.getString("name", ""),
                                width = it.getInt("width", 0),
                                height = it.getInt("height", 0),
                                leftMargin = it.getInt("margin_left", 0),
                                topMargin = it.getInt("margin_top", 0),
                                printableWidth = it.getInt("margin_right", 0),
                                printableHeight = it.getInt("margin_bottom", 0),
                                custom = it.getBoolean("is_custom", false),
                        )
                    } ?: emptyList(),
                    defaultPaperFormat = bundle.getString("default_paper_format", ""),
            )
        }
    }

    /**
     * Name-based checks on discovered printers, also called as PrinterHostHelper inside this file.
     */
    companion object PrinterHostHelper {

        /**
         * The host part of the printer name ("name @ host"), or null when there is none
         * or the printer has no mDNS details.
         */
        fun getPrinterHost(printerInfo: DiscoveredPrinter): String? {
            // For a printer with mDNS details named "Laser @ office" this gives "office"; "Laser @
            // " trims to empty and gives null.
            if (printerInfo.mdnsDetails == null) return null
            return printerInfo.name.takeIf { " @ " in it }
                    ?.substringAfter(" @ ")
                    ?.trim()
                    ?.takeIf { it.length > 0 }
        }

        /**
         * Since && binds tighter than ||, a printer counts if it has a host part, or if it has no
         * prideVia details but does have IPP details.
         */
        fun isUsableNetworkPrinter(printerInfo: DiscoveredPrinter): Boolean =
                getPrinterHost(printerInfo) != null ||
                        printerInfo.prideViaDetails == null && printerInfo.ippDetails != null

        /**
         * True for a printer with a host part, or one with prideVia details but no host part.
         */
        fun isListablePrinter(printerInfo: DiscoveredPrinter): Boolean =
                getPrinterHost(printerInfo) != null || isUnnamedHostPrinter(printerInfo)

        fun isUnnamedHostPrinter(printerInfo: DiscoveredPrinter): Boolean =
                printerInfo.prideViaDetails != null && getPrinterHost(printerInfo) == null

        /**
         * A printer behind a computer ("name @ host") or a router (net-USB): this picker lists it,
         * so the network picker leaves it out.
         */
        fun isBehindRouter(printerInfo: DiscoveredPrinter): Boolean = isListablePrinter(printerInfo)
    }
}
