/*
 * Lets the user choose a Bluetooth printer and returns it to the caller as an activity result
 * whose extras PrinterPickerContract turns back into a DriverSearch.PrinterInfo. PrinterViewModel
 * owns the search state as LiveData, and the activity only observes it: state drives which panels
 * are visible, printers fills the adapter, and selectedPrinter triggers finishing. A search runs
 * as a coroutine whose results are accepted only while the state is still LOADING, so cancelling
 * or changing state makes late results harmless. Successful search results are cached in the
 * companion object, shared by every ViewModel instance, and reused for ten minutes.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.menu.PrinterLookup
import app.menu.ResourceIds
import app.menu.layoutIds
import app.menu.viewIds
import com.torrofen.printhand.BluetoothPrinterPickerActivity.PrinterViewModel.LoadState
import com.torrofen.printhand.ui.ActivityPrinter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import app.bluetooth.DriverSearch
import detection.StarPrinterDetector
import detection.ModelDetector

class BluetoothPrinterPickerActivity : BaseActivity() {
    /**
     * Row view for one printer; a click forwards the printer at the clicked position to the
     * ViewModel, which starts resolving its details.
     */
    private inner class PrinterViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(layoutIds.itemBluetoothPrinter, parent, false)
    ) {
        val titleView: TextView? = itemView.findViewById(viewIds.title)
        val subtitleView: TextView? = itemView.findViewById(viewIds.subtitle)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // A row being removed or rebound can report NO_POSITION, and indexing the list
                // with it would throw.
                if (position != RecyclerView.NO_POSITION)
                    viewModel.selectPrinter(printerAdapter.printers[position])
            }
        }
    }

    /**
     * Launches the picker with no input; the picker's result becomes null when there is no intent
     * or it has no extras.
     */
    class PrinterPickerContract : ActivityResultContract<Void?, DriverSearch.PrinterInfo?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(
                context,
                BluetoothPrinterPickerActivity::class.java
            )
        }

        /**
         * The result code is not checked, so any returned intent with extras produces a printer.
         * Missing name, address or model become empty strings, and missing Star port values stay
         * null. The keys must match the bundle built in onPrinterSelected.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): DriverSearch.PrinterInfo? {
            return if (intent != null) {
                val extras = intent.extras
                if (extras != null) DriverSearch.PrinterInfo(
                    extras.getString("name", ""),
                    extras.getString("address", ""),
                    extras.getString("model", ""),
                    extras.getString("star_port_name"),
                    extras.getString("star_port_settings")
                ) else null
            } else null
        }
    }

    /**
     * The adapter's list is replaced in place by updatePrinters and read by row clicks, so click
     * positions always refer to the last list shown.
     */
    private val printerAdapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
        val printers: MutableList<DriverSearch.PrinterInfo> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            return PrinterViewHolder(parent)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            val printer = printers[position]
            holder.titleView?.text = printer.name
            holder.subtitleView?.text = printer.address
        }

        override fun getItemCount(): Int {
            return printers.size
        }
    }

    private val permissions = DriverSearch.requiredPermissions()
    /**
     * Registered as a field initializer so the launcher exists before the activity starts; its
     * callback receives one granted flag per requested permission.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onPermissionsResult(it) }

    /**
     * the ViewModel for holding the state of searching and the found printer list
     */
    class PrinterViewModel(app: Application) : AndroidViewModel(app) {
        /**
         * varieties of the BT search process states
         */
        enum class LoadState {
            /**
             * the state denoting that necessary permissions are not granted
             */
            NO_PERMISSIONS,
            /**
             * the state denoting the process of the search is running
             */
            LOADING,
            /**
             * the state denoting that the process of the search has failed
             */
            FAILED,
            /**
             * the state denoting that state the process of the search has finished with no results
             */
            EMPTY,
            /**
             * the state denoting that state the process of the search has finished with success and the results are sent through #printers
             */
            LIST,
            /**
             * the state denoting that additional details of the selected printer are being resolved
             */
            RESULTING
        }

        /**
         * whether a permission rationale could be shown before the last permission request
         */
        var permissionsGranted: Boolean = false

        /**
         * the current state of the loading process
         */
        val state: MutableLiveData<LoadState> = MutableLiveData<LoadState>(LoadState.LIST)

        /**
         * holder for found printer list
         * sent through to the BT search results adapter
         */
        val printers: MutableLiveData<List<DriverSearch.PrinterInfo>?> = MutableLiveData<List<DriverSearch.PrinterInfo>?>()

        /**
         * holder for the resulting printer
         * observed by the activity to finish with the selected printer
         */
        val selectedPrinter: MutableLiveData<DriverSearch.PrinterInfo?> = MutableLiveData<DriverSearch.PrinterInfo?>(null)


        /**
         * Handle of the running search, kept so cancelLoading can stop it; it is overwritten by
         * each loadPrinters call.
         */
        private var loadJob: Job? = null

        /**
         * handles canceling request from an user.
         * sets the state to either the LoadState.LIST, or the LoadState.EMPTY, depending on the #printers value
         */
        fun cancelLoading() {
            // Cancelling is ignored outside LOADING, so a RESULTING selection cannot be
            // interrupted here. The state changes before the job is cancelled, so a result
            // arriving in between fails the LOADING check in applyLoadedPrinters and is dropped.
            if (state.value == LoadState.LOADING) {
                // if current state is loading
                state.value = if (printers.value != null && printers.value!!.isNotEmpty())
                    LoadState.LIST
                else
                    LoadState.EMPTY
                loadJob?.cancel()
            }
        }

        /**
         * handles the user selection of the resulting printer
         * @param printerInfo the selected printer info
         */
        fun selectPrinter(printerInfo: DriverSearch.PrinterInfo) {
            // RESULTING hides the list and the action buttons and shows the central progress view
            // until the details are resolved.
            state.setValue(LoadState.RESULTING)
            viewModelScope.launch {
                // The value returned by queryModel on the IO dispatcher replaces model, so the
                // Star check below sees the updated model.
                if (ModelDetector.supports(printerInfo.name)) {
                    val hsCliPortName = withContext(Dispatchers.IO) {
                        ModelDetector.queryModel(getApplication<Application>(), printerInfo.address)
                    }
                    printerInfo.model = hsCliPortName
                }

                // The name and model together decide whether the Star port query runs; when it
                // returns null, the printer keeps the model it already had.
                if (StarPrinterDetector.isStarPrinter(printerInfo.name, printerInfo.model)) {
                    val printerSettings = withContext(Dispatchers.IO) {
                        StarPrinterDetector.queryPortInfo(getApplication<Application>(), printerInfo.address)
                    }
                    if (printerSettings != null) {
                        // For example, a modelName of "X" gives the model "StarMicronics X".
                        printerInfo.model = "StarMicronics " + printerSettings.modelName
                        printerInfo.starPortName = printerSettings.portName
                        printerInfo.starPortSettings = printerSettings.portSettings
                    }
                }
                // If the state was changed while the IO queries ran, for example by onResume
                // setting NO_PERMISSIONS, the selection is dropped and the activity does not
                // finish.
                if (state.value == LoadState.RESULTING) {
                    // if current state have not been changed
                    selectedPrinter.value = printerInfo
                    state.value = LoadState.LIST
                }
            }
        }

        /**
         * a basic method for loading printers list into #printers variable
         * is normally called from `refreshPrinters()`
         */
        fun loadPrinters() {
            // The cache and its timestamp are cleared first. A failed or cancelled search then
            // leaves nothing cached, and a later refreshPrinters starts a new search instead of
            // reusing stale results.
            printers.value = emptyList()
            cachedPrinters = emptyList()
            lastLoadTimeMillis = 0L
            state.value = LoadState.LOADING
            loadJob = viewModelScope.launch {
                try {
                    val application = getApplication<Application>()
                    val documentEngine = (application as App).documentEngine
                    // The bluetoothSearchTimeout option from the app's documentEngine is passed as
                    // the second argument of the search.
                    val detectedLanguage = documentEngine.options.bluetoothSearchTimeout
                    DriverSearch.searchPrinters(application, detectedLanguage, null) { found ->
                        applyLoadedPrinters(
                            found
                        )
                    }
                } catch (ex: CancellationException) {
                    // Cancellation is rethrown rather than treated as a failure, so printers is
                    // not set to null and the final state update below is skipped.
                    throw ex
                } catch (ex: Exception) {
                    AppLog.error(ex)
                    // A null list is what marks the search as FAILED below and what makes onResume
                    // start another search.
                    printers.value = null
                }
                // Example: the search found two printers, so printers is non-empty and the state
                // becomes LIST. With zero printers it becomes EMPTY, and after an exception (null)
                // it becomes FAILED.
                if (state.value == LoadState.LOADING) {
                    // if current state have not been cancelled
                    state.value =
                        if (printers.value == null)
                            LoadState.FAILED
                        else
                            if (printers.value!!.isNotEmpty())
                                LoadState.LIST
                            else
                                LoadState.EMPTY
                }
            }
        }
        /**
         * Each callback result replaces the shown list and refreshes the cache and its timestamp,
         * but only while still LOADING.
         */
        private fun applyLoadedPrinters(detectedprinters: List<DriverSearch.PrinterInfo>) {
            if (state.value == LoadState.LOADING) {
                // if current state have not been cancelled
                printers.value = detectedprinters
                cachedPrinters = detectedprinters
                lastLoadTimeMillis = System.currentTimeMillis()
            }
        }
        /**
         * refreshing handler
         * if last load time is in 10 min back then sets printers variable to the cached list
         * else
         * calls `loadPrinters()`
         */
        fun refreshPrinters() {
            // 1000 × 60 × 10 = 600000 ms, ten minutes. A refresh five minutes (300000 ms) after a
            // successful search reuses the cached list. A zero timestamp, set after a failed or
            // cancelled load, always exceeds the limit and forces a new search.
            if (System.currentTimeMillis() - lastLoadTimeMillis < 1000L * 60 * 10) {
                printers.value = cachedPrinters
                state.value = if (cachedPrinters.isNotEmpty())
                    LoadState.LIST
                else
                    LoadState.EMPTY
            } else
                loadPrinters()
        }
        /**
         * Kept in the companion object, so the cache survives the ViewModel and a new picker
         * instance can show the earlier results.
         */
        companion object {
            private var lastLoadTimeMillis: Long = 0
            private var cachedPrinters: List<DriverSearch.PrinterInfo> = emptyList()
        }
    }
    /**
     * The permission request is always launched. Before that, the ViewModel records whether a
     * rationale could already be shown for any permission, so onPermissionsResult can compare that
     * with the state after the request.
     */
    private fun requestPermissionsIfNeeded(activity: BluetoothPrinterPickerActivity) {
        // remember whether a rationale could be shown for any permission
        var showRationale = false
        for (permission in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true
                break
            }
        }

        // and request permission
        activity.viewModel.permissionsGranted = showRationale
        permissionLauncher.launch(permissions)
    }

    /**
     * An empty result map counts as all granted and moves the state to LIST.
     */
    private fun onPermissionsResult(resultMap: Map<String, Boolean>) {
        // check if all required permissions has been granted
        var allGranted = true
        for (permission in resultMap.values) {
            if (!permission) {
                allGranted = false
                break
            }
        }

        // Granting only restores LIST; the search itself is started elsewhere, by onResume or by
        // the search and refresh controls.
        viewModel.state.setValue(
            if (allGranted)
                LoadState.LIST
            else
                LoadState.NO_PERMISSIONS
        )

        // When some permission was denied and no rationale could be shown either before or after
        // the request, the app's system details screen is opened so the user can grant the
        // permissions there.
        if (!allGranted && !viewModel.permissionsGranted) {
            var showRationale = false
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showRationale = true
                    break
                }
            }
            if (!showRationale) {
                // start System Settings
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    )
                )
            }
        }
    }

    /**
     * These views are looked up on first access, which must happen after setContentView in
     * onCreate.
     */
    private val progressView: View by lazy {
        findViewById(viewIds.progress)
    }
    private val linearProgressView: View by lazy {
        findViewById(viewIds.linearProgress)
    }
    private val actionHolderView: ViewGroup by lazy {
        findViewById(viewIds.actionHolder)
    }
    private val permissionsView: ViewGroup by lazy {
        findViewById(viewIds.permissionsBanner)
    }
    private val errorView: ViewGroup by lazy {
        findViewById(viewIds.errorBanner)
    }
    private val emptyView: ViewGroup by lazy {
        findViewById(viewIds.emptyBanner)
    }
    private val refreshAndListView: SwipeRefreshLayout by lazy {
        findViewById(viewIds.refreshLayout)
    }
    /**
     * Obtained through ViewModelProvider, so the same instance and its state survive configuration
     * changes of this activity.
     */
    private val viewModel: PrinterViewModel by lazy {
        ViewModelProvider(this)[PrinterViewModel::class.java]
    }
override fun shouldCenterContent(): Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.activityBluetoothPrinterPicker)
        setupToolbar(findViewById<Toolbar>(viewIds.toolbar))

        // apply window insets
        applyInsetMargins(findViewById(viewIds.appBar))
        applyBottomInsetPadding(permissionsView)
        // The permissions banner uses a separate message on API 31 and newer. Its button runs the
        // permission request.
        StatusBanner.showMessage(
            permissionsView,
            BannerHelper.BannerKind.INFO,
            ResourceIds.permissionsTitle,
            if (Build.VERSION.SDK_INT >= 31)
                ResourceIds.permissionsMessageApi31
            else
                ResourceIds.permissionsMessage,
            ResourceIds.grantPermissions,
            null,
            null
        ) {
            requestPermissionsIfNeeded(this)
        }

        applyBottomInsetPadding(errorView)
        StatusBanner.showMessage(
            errorView,
            BannerHelper.BannerKind.ERROR,
            ResourceIds.searchFailedTitle,
            ResourceIds.searchFailedMessage
        )


        applyBottomInsetPadding(emptyView)
        StatusBanner.showMessage(
            emptyView,
            BannerHelper.BannerKind.WARNING,
            ResourceIds.noPrintersFoundTitle,
            ResourceIds.noPrintersFoundMessage
        )

        applyBottomInsetPadding(actionHolderView)
        // Cancel and search map to cancelLoading and a forced loadPrinters. Search therefore
        // always runs a new search and skips the ten-minute cache.
        actionHolderView.findViewById<View>(viewIds.cancelButton).setOnClickListener {
            onCancelClick(this, it)
        }
        actionHolderView.findViewById<View>(viewIds.searchButton).setOnClickListener {
            onRetryClick(this, it)
        }

        refreshAndListView.setOnRefreshListener {
            onRefresh(refreshAndListView, this)
        }
        val printersListView = refreshAndListView.findViewById<RecyclerView>(viewIds.list)
        applyBottomInsetPadding(printersListView)
        printersListView.layoutManager = GridLayoutManager(this, gridSpanCount)
        applyListPadding(printersListView)
        printersListView.adapter = printerAdapter

        // The observers are registered last, so every view they touch already exists. LiveData
        // delivers the current values right away, which sets the initial visibility.
        viewModel.state.observe(this) {
            updateViewVisibility(this, it)
        }
        viewModel.printers.observe(this) {
            updatePrinters(this, it)
        }
        viewModel.selectedPrinter.observe(this) {
            onPrinterSelected(this, it)
        }
    }

    /**
     * Each resume rechecks the permissions, so permissions revoked while the activity was in the
     * background show the permissions banner again.
     */
    override fun onResume() {
        super.onResume()
        // check of permissions
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.state.setValue(LoadState.NO_PERMISSIONS)
                return
            }
        }
        // load printers if necessary
        if (viewModel.state.value != LoadState.LOADING && viewModel.printers.value == null)
            // A search starts only when none is running and printers is null. That happens with a
            // fresh ViewModel, or after a failure. Within ten minutes of a previous success, the
            // cached list is shown instead.
            viewModel.refreshPrinters()
    }

    private fun onRetryClick(activity: BluetoothPrinterPickerActivity, v: View) {
        activity.viewModel.loadPrinters()
    }

    private fun onCancelClick(activity: BluetoothPrinterPickerActivity, v: View) {
        activity.viewModel.cancelLoading()
    }

    /**
     * When the lookup's callback runs, the activity finishes with the chosen printer's fields as
     * extras. A null value, which also comes from the reset below, is ignored.
     */
    private fun onPrinterSelected(activity: BluetoothPrinterPickerActivity, it: DriverSearch.PrinterInfo?) {
 if (it != null) {
                PrinterLookup.INSTANCE.requestPrinters(
                    activity.application as App,
                    "bluetooth",
                    ActivityPrinter.bluetoothPrinterInfo(it)
                ) { _ ->
                    activity.finishWithResult(
                        Intent().putExtras(it.run {
                            // These keys must match the ones read in
                            // PrinterPickerContract.parseResult.
                            Bundle().apply {
                                putString("name", name)
                                putString("address", address)
                                putString("model", model)
                                putString("star_port_name", starPortName)
                                putString("star_port_settings", starPortSettings)
                            }
                        })
                    )
                }
                // Cleared right after the lookup request is made, without waiting for its
                // callback, so that if the LiveData value is delivered again to an observer, the
                // printer is not handled twice.
                activity.viewModel.selectedPrinter.setValue(null)
            }
    }

    /**
     * The swipe indicator is turned off immediately because the linear progress view shows the
     * search instead. The swipe starts a new search unless one is already running.
     */
    private fun onRefresh(layout: SwipeRefreshLayout, activity: BluetoothPrinterPickerActivity) {
        layout.isRefreshing = false
        if (activity.viewModel.state.value != LoadState.LOADING) {
            activity.viewModel.loadPrinters()
        }
    }

    /**
     * A null list, after a failed search, empties the adapter; the full data set is redrawn on
     * each change.
     */
    private fun updatePrinters(activity: BluetoothPrinterPickerActivity, it: List<DriverSearch.PrinterInfo>?) {
        activity.printerAdapter.printers.clear()
        if (it != null) {
            activity.printerAdapter.printers.addAll(it)
        }
        activity.printerAdapter.notifyDataSetChanged()
    }

    /**
     * Maps each state to exactly one main panel. LIST and LOADING show the list, NO_PERMISSIONS,
     * FAILED and EMPTY show their banners, and RESULTING shows only the central progress view.
     */
    private fun updateViewVisibility(activity: BluetoothPrinterPickerActivity, it: LoadState) {
        activity.progressView.visibility = if(it === LoadState.RESULTING) View.VISIBLE else View.GONE
        activity.linearProgressView.visibility = if(it === LoadState.LOADING) View.VISIBLE else View.GONE
        // The action bar is hidden only in NO_PERMISSIONS and RESULTING. Inside it, cancel and the
        // searching label appear only while LOADING, and the search button appears in every other
        // state.
        activity.actionHolderView.visibility = if(it in listOf(LoadState.LOADING, LoadState.LIST, LoadState.EMPTY, LoadState.FAILED)) View.VISIBLE else View.GONE

        activity.actionHolderView.findViewById<View>(viewIds.cancelButton)
            .visibility = if (it == LoadState.LOADING) View.VISIBLE else View.GONE

        activity.actionHolderView.findViewById<View>(viewIds.searchingLabel)
            .visibility = if (it == LoadState.LOADING) View.VISIBLE else View.GONE

        activity.actionHolderView.findViewById<View>(viewIds.searchButton)
            .visibility = if (it != LoadState.LOADING) View.VISIBLE else View.GONE
        activity.permissionsView.visibility = if(it == LoadState.NO_PERMISSIONS) View.VISIBLE else View.GONE
        activity.errorView.visibility = if(it == LoadState.FAILED) View.VISIBLE else View.GONE
        activity.emptyView.visibility = if(it == LoadState.EMPTY) View.VISIBLE else View.GONE
        activity.refreshAndListView.visibility = if(it == LoadState.LIST || it == LoadState.LOADING) View.VISIBLE else View.GONE
    }
}
