/*
 * Lets the user pick a locally attached USB printer and hands its details back to the caller as
 * Intent extras. A view model runs discovery on a coroutine and publishes three LiveData values: a
 * view state, the printer list and a chosen printer. The activity observes them to switch between
 * progress, error, empty and list views and to fill a grid adapter. Tapping a row makes the view
 * model fill in Star port details when they apply; the activity then asks PrinterLookup for
 * drivers, and its callback finishes with the printer packed into a Bundle. PrinterPickerContract
 * starts this screen and rebuilds PrinterInfo from the same bundle keys.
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
import app.menu.PrinterLookup
import core.ResourceIds
import core.layoutIds
import core.viewIds
import com.torrofen.printhand.ui.ActivityPrinter
import app.diagnostics.AppLog
import app.usb.LocalPrinters
import star.StarPrinters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.driver.DriverInfo

class UsbPrinterPickerActivity : BaseActivity() {
    override fun shouldCenterContent() = false

    private val progressView by lazy { findViewById<View>(viewIds.progressContainer) }
    private val linearProgressView by lazy { findViewById<View>(viewIds.linearProgress) }
    private val errorView by lazy { findViewById<ViewGroup>(viewIds.errorContainer) }
    private val emptyView by lazy { findViewById<ViewGroup>(viewIds.emptyContainer) }
    private val refreshAndListView by lazy { findViewById<SwipeRefreshLayout>(viewIds.refreshAndList) }

    /**
     * Only updatePrinterList changes items, and it always clears, refills and then calls
     * notifyDataSetChanged, so bound positions stay in step with the list.
     */
    private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
        val items = mutableListOf<LocalPrinters.PrinterInfo>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            val item = items[position]
            holder.modelView?.text = item.model
            holder.serialView?.text = item.serialNumber
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * ViewModelProvider keeps one view model per activity across configuration changes. Its init
     * starts discovery, so the first access here (the observers in onCreate) triggers the initial
     * load.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(PrinterPickerViewModel::class.java) }

    /**
     * Declared inner so the click listener can reach the activity's adapter and viewModel.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutIds.printerItem, parent, false)) {
        val modelView = itemView.findViewById<TextView>(viewIds.modelText)
        val serialView = itemView.findViewById<TextView>(viewIds.serialText)

        init {
            itemView.setOnClickListener {
                // adapterPosition can be -1 (NO_POSITION) when a click arrives while the list is
                // being replaced; getOrNull turns that into null, so no printer is selected.
                adapter.items.getOrNull(adapterPosition)?.let(viewModel::selectPrinter)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.usbPrinterPicker)

        val toolbar = findViewById<Toolbar>(viewIds.toolbar)
        setupToolbar(toolbar)
        applyInsetMargins(findViewById(viewIds.content))

        BaseActivity.applyBottomInsetPadding(errorView)
        // The retry action on the error banner simply reruns discovery.
        StatusBanner.showMessage(
            errorView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.errorTitle,
            ResourceIds.errorMessage,
            ResourceIds.errorAction
        ) { retryLoading() }
        BaseActivity.applyBottomInsetPadding(emptyView)
        StatusBanner.showMessage(
            emptyView,
            BannerHelper.BannerKind.WARNING,
            ResourceIds.emptyTitle,
            ResourceIds.emptyMessage,
            ResourceIds.emptyAction
        ) { reloadPrinters() }
        // The swipe gesture goes through refreshPrinters, which hides the spinner and avoids
        // starting a second concurrent load.
        refreshAndListView.setOnRefreshListener { refreshPrinters(refreshAndListView) }

        val recyclerView = findViewById<RecyclerView>(viewIds.recycler)
        BaseActivity.applyBottomInsetPadding(recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, gridSpanCount)
        applyListPadding(recyclerView)
        recyclerView.adapter = adapter

        // LiveData replays the current value to a new observer, so a recreated activity shows the
        // same state, list and pending selection without reloading.
        viewModel.state.observe(this) { updateVisibility(it) }
        viewModel.printers.observe(this) { updatePrinterList(it) }
        viewModel.selectedPrinter.observe(this) { requestUsbPermission(it) }
    }

    private fun retryLoading() {
        viewModel.loadPrinters()
    }

    private fun reloadPrinters() {
        viewModel.loadPrinters()
    }

    private fun refreshPrinters(swipeRefreshLayout: SwipeRefreshLayout) {
        // The swipe spinner is hidden right away; during a load the linear progress bar is the
        // only loading indicator.
        swipeRefreshLayout.isRefreshing = false
        if (viewModel.state.value != PrinterPickerViewModel.ViewState.LOADING) {
            viewModel.loadPrinters()
        }
    }

    /**
     * LOADING shows both the linear bar and the (cleared) list, and RESULTING shows only the full
     * progress container, which hides the list so a second printer cannot be tapped while one is
     * being resolved.
     */
    private fun updateVisibility(state: PrinterPickerViewModel.ViewState) {
        progressView.isVisible = state == PrinterPickerViewModel.ViewState.RESULTING
        linearProgressView.isVisible = state == PrinterPickerViewModel.ViewState.LOADING
        errorView.isVisible = state == PrinterPickerViewModel.ViewState.FAILED
        emptyView.isVisible = state == PrinterPickerViewModel.ViewState.EMPTY
        refreshAndListView.isVisible = state == PrinterPickerViewModel.ViewState.LIST ||
                state == PrinterPickerViewModel.ViewState.LOADING
    }

    /**
     * A null list behaves like an empty one: the adapter ends up with no items.
     */
    private fun updatePrinterList(printers: List<LocalPrinters.PrinterInfo>?) {
        adapter.items.clear()
        printers?.let(adapter.items::addAll)
        adapter.notifyDataSetChanged()
    }

    private fun requestUsbPermission(printerInfo: LocalPrinters.PrinterInfo?) {
        // The observer also receives the null written below and on initial delivery; those are
        // ignored.
        printerInfo ?: return
        val application = application as App
        val driverQuery = ActivityPrinter.usbPrinterInfo(printerInfo)
        PrinterLookup.INSTANCE.requestPrinters(
            application,
            "usb",
            driverQuery
        ) {
            finishWithPrinter(printerInfo, it)
        }
        // Clearing the selection after starting the lookup stops the replayed value from starting
        // a second lookup when the activity is recreated.
        viewModel.selectedPrinter.value = null
    }

    private fun finishWithPrinter(printerInfo: LocalPrinters.PrinterInfo, driverInfo: DriverInfo) {
        // Only the printer fields go into the result; keys set by toBundle must match those read
        // in PrinterPickerContract.parseResult.
        finishWithResult(Intent().putExtras(printerInfo.toBundle()))
    }

    private fun LocalPrinters.PrinterInfo.toBundle() = Bundle().apply {
        putString("name", name)
        putInt("product_id", productId)
        putInt("vendor_id", vendorId)
        putString("serial_number", serialNumber)
        putInt("interface_index", interfaceIndex)
        putInt("output_endpoint_index", outputEndpointIndex)
        putInt("input_endpoint_index", inputEndpointIndex)
        putInt("interface_protocol", interfaceProtocol)
        putString("model", model)
        putString("cmd", cmd)
        putString("urf", urf)
        putString("star_port_name", starPortName)
        putString("star_port_settings", starPortSettings)
    }

    class PrinterPickerViewModel(application: Application) : AndroidViewModel(application) {
        enum class ViewState {
            LOADING, FAILED, EMPTY, LIST, RESULTING
        }

        /**
         * LIST is only the initial value; init immediately switches to LOADING through
         * loadPrinters.
         */
        val state = MutableLiveData(ViewState.LIST)
        val printers = MutableLiveData<List<LocalPrinters.PrinterInfo>>(listOf())
        val selectedPrinter = MutableLiveData<LocalPrinters.PrinterInfo?>(null)

        init {
            loadPrinters()
        }

        fun selectPrinter(printerInfo: LocalPrinters.PrinterInfo) {
            // RESULTING is the marker checked below; any state change in between, such as a reload
            // setting LOADING, cancels publishing this selection.
            state.value = ViewState.RESULTING
            viewModelScope.launch {
                // Star printers get their port name and settings resolved before being returned
                if (StarPrinters.isStarPrinter(printerInfo.name, printerInfo.model)) {
                    // The port search runs on the IO dispatcher so it does not block the main
                    // thread; when it returns null the printer is returned unchanged.
                    val portInfo = withContext(Dispatchers.IO) {
                        StarPrinters.findPort(getApplication<Application>())
                    }
                    if (portInfo != null) {
                        // The same PrinterInfo instance held by the adapter is modified in place.
                        printerInfo.model = "StarMicronics ${portInfo.modelName}"
                        printerInfo.starPortName = portInfo.portName
                        printerInfo.starPortSettings = portInfo.portSettings
                    }
                }
                // The selection is published only if nothing changed the state meanwhile;
                // afterwards the list is shown again.
                if (state.value == ViewState.RESULTING) {
                    selectedPrinter.value = printerInfo
                    state.value = ViewState.LIST
                }
            }
        }

        fun loadPrinters() {
            // Clearing first makes stale entries disappear while the new search runs.
            printers.value = listOf()
            state.value = ViewState.LOADING
            viewModelScope.launch {
                // Any exception is logged and mapped to null, which becomes FAILED below; an empty
                // non-null result becomes EMPTY instead.
                val result = try {
                    LocalPrinters.findPrinters(
                        getApplication<Application>(),
                        getApplication<App>().appSettings.isEnabled
                    )
                } catch (e: Exception) {
                    AppLog.logError(e)
                    null
                }
                // Results are applied only while still LOADING. If the state moved on (for example
                // to RESULTING after a tap), this result is dropped.
                if (state.value == ViewState.LOADING) {
                    if (result != null) {
                        printers.value = result
                        state.value = if (result.isNotEmpty()) ViewState.LIST else ViewState.EMPTY
                    } else {
                        state.value = ViewState.FAILED
                    }
                }
            }
        }
    }

    class PrinterPickerContract : ActivityResultContract<Void?, LocalPrinters.PrinterInfo?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, UsbPrinterPickerActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): LocalPrinters.PrinterInfo? {
            // Whether a printer comes back depends only on the presence of extras, not on
            // resultCode. A cancelled activity with no extras yields null.
            val bundle = intent?.extras ?: return null
            // Missing keys fall back to an empty string or -1 for the required fields, while the
            // four optional strings stay null, matching the nullable values toBundle may write.
            return LocalPrinters.PrinterInfo(
                bundle.getString("name", ""),
                bundle.getInt("product_id", -1),
                bundle.getInt("vendor_id", -1),
                bundle.getString("serial_number", ""),
                bundle.getInt("interface_index", -1),
                bundle.getInt("output_endpoint_index", -1),
                bundle.getInt("input_endpoint_index", -1),
                bundle.getInt("interface_protocol", -1),
                bundle.getString("model", ""),
                bundle.getString("cmd"),
                bundle.getString("urf"),
                bundle.getString("star_port_name"),
                bundle.getString("star_port_settings")
            )
        }
    }
}
