/*
 * Lets the user pick a Wi-Fi Direct printer and returns it as the activity result. The activity
 * only draws views, while PrinterPickerViewModel runs discovery and the connection in
 * viewModelScope and publishes results through LiveData that onCreate observes. Tapping a printer
 * calls connect, which either asks for a password first or joins the printer, reads its name and
 * model through a local discovery or PJL query, and sets connectedPrinter. The activity then
 * passes the printer to PrinterLookup and finishes with a Bundle that ResultContract.parseResult
 * turns back into a PrinterInfo.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printing.wifidirect.WiFiDirectPrinting
import com.google.android.material.textfield.TextInputLayout
import app.menu.AlertDialogBuilder
import app.menu.PrinterLookup
import core.ResourceIds
import core.layoutIds
import core.viewIds
import printer.discovery.PrinterDiscovery
import printer.discovery2.PrinterDiscovery as PrintServerSearch
import app.driver.DriverInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import app.diagnostics.AppLog
import app.diagnostics.RecyclerDiffKt

class WiFiDirectPrinterPickerActivity : BaseActivity() {

	override fun shouldCenterContent(): Boolean = false

	private val locationPermission: String = WiFiDirectPrinting.permission

	/**
	 * The state becomes LIST when the permission is granted, otherwise NO_PERMISSIONS. On a denial
	 * where no rationale was showable before the request (hasPermission) and none is showable
	 * after it, the system will not ask again, so the app details settings screen is opened.
	 */
	private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
		viewModel.state.setValue(if (it) PrinterPickerViewModel.PrinterState.LIST else PrinterPickerViewModel.PrinterState.NO_PERMISSIONS)
		if (!it && !viewModel.hasPermission && !ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission))
			startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
	}

	private val progressView by lazy { findViewById<View>(viewIds.progress) }
	private val linearProgressView by lazy { findViewById<View>(viewIds.linear_progress) }
	private val actionHolderView by lazy { findViewById<ViewGroup>(viewIds.action_holder) }
	private val permissionsView by lazy { findViewById<ViewGroup>(viewIds.permissions) }
	private val errorView by lazy { findViewById<ViewGroup>(viewIds.error) }
	private val emptyView by lazy { findViewById<ViewGroup>(viewIds.empty) }
	private val refreshAndListView by lazy { findViewById<SwipeRefreshLayout>(viewIds.refresh_and_list) }
	private val printerAdapter = PrinterAdapter()
	/**
	 * Created lazily so the provider is only built on first use, after the activity is attached.
	 */
	private val viewModel: PrinterPickerViewModel by lazy {
		ViewModelProvider(this)[PrinterPickerViewModel::class.java]
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(layoutIds.wifi_direct_picker)

		setupToolbar(findViewById<Toolbar>(viewIds.toolbar))
		BaseActivity.applyInsetMargins(findViewById<View>(viewIds.content))

		BaseActivity.applyBottomInsetPadding(permissionsView)

		// The message text differs from API 31 upward, and the banner's button runs
		// requestPermission.
		StatusBanner.showMessage(
			permissionsView, BannerHelper.BannerKind.INFO, ResourceIds.permissions_title,
			if (Build.VERSION.SDK_INT >= 31) ResourceIds.permissions_message_api31 else ResourceIds.permissions_message, ResourceIds.grant_permission
		) { requestPermission() }

		BaseActivity.applyBottomInsetPadding(errorView)
		StatusBanner.showMessage(errorView, BannerHelper.BannerKind.ERROR, ResourceIds.error_title, ResourceIds.error_message)

		BaseActivity.applyBottomInsetPadding(emptyView)
		StatusBanner.showMessage(emptyView, BannerHelper.BannerKind.WARNING, ResourceIds.empty_title, ResourceIds.empty_message)

		BaseActivity.applyBottomInsetPadding(actionHolderView)

		actionHolderView.findViewById<View>(viewIds.cancel_button).setOnClickListener {
			onCancelClick()
		}
		actionHolderView.findViewById<View>(viewIds.refresh_button).setOnClickListener {
			onRetryClick()
		}

		val refreshLayout = refreshAndListView
		refreshLayout.setOnRefreshListener {
			onRefresh(refreshLayout)
		}

		findViewById<RecyclerView>(viewIds.list).apply {
			BaseActivity.applyBottomInsetPadding(this)
			layoutManager = GridLayoutManager(this@WiFiDirectPrinterPickerActivity, gridSpanCount)
			applyListPadding(this)

			adapter = printerAdapter
		}

		// Each handler for passwordPrompt, errorMessage and connectedPrinter resets that field to
		// null, so the value is not replayed when an observer subscribes again after a rotation.
		viewModel.passwordPrompt.observe(this) { onPrinterNeedsPassword(it) }
		viewModel.errorMessage.observe(this) { onErrorMessage(it) }
		viewModel.state.observe(this) { updateViewState(it) }
		viewModel.printers.observe(this) { updatePrinterList(it) }
		viewModel.connectedPrinter.observe(this) { queryPrinterDetails(it) }
	}

	override fun onResume() {
		super.onResume()
		// Checked on every resume, since the user may grant or revoke the permission in settings
		// meanwhile.
		if (ContextCompat.checkSelfPermission(this, locationPermission) != PackageManager.PERMISSION_GRANTED) {
			viewModel.state.setValue(PrinterPickerViewModel.PrinterState.NO_PERMISSIONS)
		} else if (viewModel.state.value != PrinterPickerViewModel.PrinterState.LOADING && viewModel.printers.value == null) {
			viewModel.refresh()
		}
	}

	private inner class PrinterViewHolder(parent: ViewGroup) :
		RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutIds.wifi_direct_picker_item, parent, false)) {
		/**
		 * findViewById gives null if the item layout lacks the id, and binding then skips that
		 * text.
		 */
		val nameView: TextView? = itemView.findViewById(viewIds.title)
		val modelView: TextView? = itemView.findViewById(viewIds.subtitle)

		init {
			itemView.setOnClickListener {
				onItemClicked(this)
			}
		}
	}

	private inner class PrinterAdapter : RecyclerView.Adapter<PrinterViewHolder>() {
		/**
		 * Filled and changed in place by submitDiff in updatePrinterList, and read by
		 * onItemClicked.
		 */
		val printers = mutableListOf<WiFiDirectPrinting.PrinterInfo>()

		override fun getItemCount() = printers.size

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
			return PrinterViewHolder(parent)
		}

		override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
			val printer = printers[position]

			// Drops the Wi-Fi Direct prefix for the title, e.g. "DIRECT-xY-Printer 123" becomes
			// "Printer 123"; names without the prefix stay unchanged, and the subtitle keeps the
			// full name.
			holder.nameView?.text = printer.name.replace(Regex("^DIRECT-[0-9A-Za-z]{2}-"), "")
			holder.modelView?.text = printer.name
		}
	}

	private fun showPasswordDialog(printerInfo: WiFiDirectPrinting.PrinterInfo) {
		val view = layoutInflater.inflate(layoutIds.wifi_direct_password, null)
		val passwordTextEditText = view.findViewById<TextInputLayout>(viewIds.password_layout)

		view.findViewById<TextView>(viewIds.message).text =
			getString(ResourceIds.password_message, printerInfo.name)

		// Names containing "HP" (case-sensitive) get the field prefilled with a fixed value the
		// user can still edit.
		if (printerInfo.name.contains("HP")) {
			passwordTextEditText.editText?.setText("12345678")
		}

		// Cancel sits on the positive button with no listener, so it only dismisses; OK is the
		// neutral button.
		AlertDialogBuilder(this)
			.setTitle(ResourceIds.password_title)
			.setView(view)
			.setPositiveButton(ResourceIds.button_cancel, null)
			.setNeutralButton(ResourceIds.button_ok) { _, _ ->
				onPasswordEntered(passwordTextEditText, printerInfo)
			}
			.show()
	}

	private fun onPrinterNeedsPassword(printer: WiFiDirectPrinting.PrinterInfo?) {
		if (printer != null) {
			// Cleared before the dialog opens so a re-subscribed observer does not open it a
			// second time.
			viewModel.passwordPrompt.setValue(null)
			showPasswordDialog(printer)
		}
	}

	private fun onRefresh(refresh: SwipeRefreshLayout) {
		// The swipe spinner is hidden at once because linearProgressView shows the load; a swipe
		// while a load runs does nothing else.
		refresh.isRefreshing = false
		if (viewModel.state.value != PrinterPickerViewModel.PrinterState.LOADING) {
			viewModel.loadPrinters()
		}
	}

	private fun queryPrinterDetails(printer: WiFiDirectPrinting.PrinterInfo?) {
		if (printer != null) {
			val app = (application as App)

			// The lookup runs under the "wifi_direct" key, and its callback ends the activity with
			// the printer.
			PrinterLookup.INSTANCE.requestPrinters(
				app, "wifi_direct", ActivityPrinter.wifiDirectPrinterInfo(printer)
			) { info -> finishWithPrinter(printer, info) }
			// Cleared so a new observer does not start a second lookup for the same printer.
			viewModel.connectedPrinter.setValue(null)
		}
	}

	private fun onCancelClick() {
		// The cancel button shows only in LOADING and RESULTING, and cancelLookup handles both.
		viewModel.cancelLookup()
	}

	private fun onRetryClick() {
		viewModel.loadPrinters()
	}

	private fun requestPermission() {
		// Holds whether a rationale was showable before the request; the launcher callback
		// compares it with the state after.
		viewModel.hasPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission)
		permissionLauncher.launch(locationPermission)
	}

	private fun updatePrinterList(printers: List<WiFiDirectPrinting.PrinterInfo>?) {
		printerAdapter.apply {
			// A null list from a failed load is shown as empty. Items are keyed by address, name
			// and token joined together.
			RecyclerDiffKt.submitDiff(
				this, this.printers, printers ?: listOf<WiFiDirectPrinting.PrinterInfo>()
			) { (it as WiFiDirectPrinting.PrinterInfo).let { printer -> printer.address + printer.name + printer.token } }
		}
	}

	private fun updateViewState(state: PrinterPickerViewModel.PrinterState?) {
		// Example: LOADING shows the linear bar, the list, the cancel button and the searching
		// text; RESULTING shows the centered progress and the connecting text but hides the list.
		// The refresh button is set visible in every other state, but in NO_PERMISSIONS its holder
		// is hidden.
		progressView.visibility = if (state == PrinterPickerViewModel.PrinterState.RESULTING)
			View.VISIBLE else View.GONE
		linearProgressView.visibility = if (state == PrinterPickerViewModel.PrinterState.LOADING)
			View.VISIBLE else View.GONE
		actionHolderView.visibility = if (state in listOf(PrinterPickerViewModel.PrinterState.LOADING, PrinterPickerViewModel.PrinterState.LIST, PrinterPickerViewModel.PrinterState.EMPTY, PrinterPickerViewModel.PrinterState.FAILED, PrinterPickerViewModel.PrinterState.RESULTING))
			View.VISIBLE else View.GONE

		actionHolderView.findViewById<View>(viewIds.cancel_button).apply {
			visibility = if (state in listOf(PrinterPickerViewModel.PrinterState.LOADING, PrinterPickerViewModel.PrinterState.RESULTING))
				View.VISIBLE else View.GONE
		}

		actionHolderView.findViewById<TextView>(viewIds.status_text).apply {
			visibility = if (state in listOf(PrinterPickerViewModel.PrinterState.LOADING, PrinterPickerViewModel.PrinterState.RESULTING))
				View.VISIBLE else View.GONE
			setText(if (state == PrinterPickerViewModel.PrinterState.RESULTING)
				ResourceIds.status_connecting else ResourceIds.status_searching
			)
		}

		actionHolderView.findViewById<View>(viewIds.refresh_button).apply {
			visibility = if (state !in listOf(PrinterPickerViewModel.PrinterState.LOADING, PrinterPickerViewModel.PrinterState.RESULTING))
				View.VISIBLE else View.GONE
		}
		permissionsView.visibility = if (state == PrinterPickerViewModel.PrinterState.NO_PERMISSIONS)
			View.VISIBLE else View.GONE
		errorView.visibility = if (state == PrinterPickerViewModel.PrinterState.FAILED)
			View.VISIBLE else View.GONE
		emptyView.visibility = if (state == PrinterPickerViewModel.PrinterState.EMPTY)
			View.VISIBLE else View.GONE
		refreshAndListView.visibility = if (state in listOf(PrinterPickerViewModel.PrinterState.LIST, PrinterPickerViewModel.PrinterState.LOADING))
			View.VISIBLE else View.GONE
	}

	private fun onErrorMessage(errorMessage: String?) {
		if (errorMessage != null) {
			// Cleared first so the dialog is not shown again; the message follows the
			// connection_error text on its own line.
			viewModel.errorMessage.setValue(null)
			BaseActivity.showMessageDialog(this, "${getString(ResourceIds.connection_error)}\n$errorMessage", true)
		}
	}

	private fun onItemClicked(holder: PrinterViewHolder) {
		// bindingAdapterPosition is -1 during a layout change; getOrNull then gives null and the
		// tap is ignored.
		val printer = printerAdapter.printers.getOrNull(holder.bindingAdapterPosition) ?: return
		viewModel.connect(printer)
	}

	private fun onPasswordEntered(editText: TextInputLayout, printerInfo: WiFiDirectPrinting.PrinterInfo) {
		val password = editText.editText?.text?.toString()?.trim() ?: ""
		// The text is trimmed first, e.g. " 1234567 " has 7 characters and reopens the dialog; 8
		// is the shortest WPA2 passphrase.
		if (password.length >= 8)
			viewModel.connect(printerInfo, password)
		else
			showPasswordDialog(printerInfo)
	}

	private fun buildPrinterExtras(printer: WiFiDirectPrinting.PrinterInfo): Bundle {
		// Keys must match the ones read in ResultContract.parseResult; label is stored as "model"
		// and token as "title".
		val bundle = Bundle()
		bundle.putString("name", printer.name)
		bundle.putString("address", printer.address)
		bundle.putString("model", printer.label)
		bundle.putString("passphrase", printer.passphrase)
		bundle.putString("title", printer.token)
		return bundle
	}

	class PrinterPickerViewModel(app: Application) : AndroidViewModel(app) {
		/**
		 * A getter, so the preferences are fetched on each use.
		 */
		private val prefs
			get() = (getApplication<Application>() as App).getSharedPreferences("wifi_direct", Context.MODE_PRIVATE)

		/**
		 * Holds the rationale flag set in requestPermission, not whether the permission is
		 * granted.
		 */
		var hasPermission: Boolean = false

		enum class PrinterState {
			NO_PERMISSIONS,
			LOADING,
			FAILED,
			EMPTY,
			LIST,
			RESULTING
		}

		val state = MutableLiveData(PrinterState.LIST)
		val errorMessage = MutableLiveData<String?>()
		val passwordPrompt = MutableLiveData<WiFiDirectPrinting.PrinterInfo?>()
		val printers = MutableLiveData<List<WiFiDirectPrinting.PrinterInfo>?>()
		val connectedPrinter = MutableLiveData<WiFiDirectPrinting.PrinterInfo?>(null)
		/**
		 * Only the last launched job of each kind is kept, so cancelling stops that one.
		 */
		private var loadJob: Job? = null
		private var lookupJob: Job? = null

		private fun needsPassword(address: String): Boolean {
			// A missing set counts as no printer needing a password.
			val set = prefs.getStringSet("needs_password", null)
			return set != null && set.contains(address)
		}

		private fun saveNeedsPassword(address: String, value: Boolean) {
			// The set returned by getStringSet must not be modified, so a copy is edited.
			val set = prefs.getStringSet("needs_password", null).let {
				if (it == null) {
					mutableSetOf()
				} else {
					it.toMutableSet()
				}
			}

			// Writes only when add or remove changed the set, e.g. saving true for an address
			// already stored writes nothing.
			if (if (value) set.add(address) else set.remove(address))
				prefs.edit { putStringSet("needs_password", set) }
		}

		fun cancelLookup() {
			// Cancelling a connection falls back to EMPTY or LIST by the current list; otherwise
			// cancelLoading acts only during LOADING.
			if (state.value == PrinterState.RESULTING) {
				AppLog.i("WiFiDirect", "connection cancelled by the user")
				lookupJob?.cancel()
				state.setValue(printers.value.let { if (it.isNullOrEmpty()) PrinterState.EMPTY else PrinterState.LIST })
			} else cancelLoading()
		}

		fun cancelLoading() {
			if (state.value == PrinterState.LOADING) {
				// The state leaves LOADING before the job is cancelled, so the discovery callback
				// drops any list that still arrives.
				state.setValue(printers.value.let { if (it.isNullOrEmpty()) PrinterState.EMPTY else PrinterState.LIST })
				loadJob?.cancel()
			}
		}

		fun loadPrinters() {
			// The list is emptied and the state set to LOADING before discovery starts, and each
			// list from the callback is accepted only while the state stays LOADING.
			printers.setValue(listOf())
			cachedPrinters = listOf()
			lastUpdate = 0L
			state.setValue(PrinterState.LOADING)
			loadJob = viewModelScope.launch {
				try {
					WiFiDirectPrinting.discoverPrinters(
						getApplication<Application>(),
						(getApplication<Application>() as App).documentEngine.options.discoveryTimeout.toLong()
					) { list ->
						if (state.value == PrinterState.LOADING) {
							printers.setValue(list)

							cachedPrinters = list
							lastUpdate = System.currentTimeMillis()
						}
					}
				} catch (e: CancellationException) {
					// Rethrown so a cancellation is not reported or treated as a failed load.
					throw e
				} catch (e: Exception) {
					AppLog.report(e)
					// A null list marks the failure, and the final step maps it to FAILED.
					printers.setValue(null)
				}

				if (state.value == PrinterState.LOADING)
					// Runs only if no cancel changed the state: null gives FAILED, an empty list
					// EMPTY, e.g. three printers LIST.
					state.setValue(printers.value.let { if (it == null) PrinterState.FAILED else if (it.isEmpty()) PrinterState.EMPTY else PrinterState.LIST })
			}
		}

		fun refresh() {
			loadPrinters()
		}

		/**
		 * Connects to the printer and looks up its name and model before completing the selection.
		 *
		 * Asks for the password at once if the printer needed one before (see [needsPassword]).
		 */
		fun connect(printerInfo: WiFiDirectPrinting.PrinterInfo, password: String? = null) {
			// A printer recorded as needing a password gets the prompt without a connection
			// attempt; the entered password then calls connect again.
			if (password == null && needsPassword(printerInfo.address)) {
				AppLog.i("WiFiDirect", "${printerInfo.address} needed the password before, asking at once")

				passwordPrompt.setValue(printerInfo)
			} else {
				state.setValue(PrinterState.RESULTING)
				lookupJob = viewModelScope.launch {
					try {
						if (password != null) {
							// Stored on the info so buildPrinterExtras passes the passphrase back
							// in the result.
							printerInfo.passphrase = password
							WiFiDirectPrinting.joinPrinterNetwork(
								getApplication<Application>(), printerInfo.name, password
							) { address ->
								connectToPrinter(printerInfo, address)
							}
						} else {
							// A connection without a password that succeeds clears the recorded
							// password flag.
							WiFiDirectPrinting.connectToAddress(getApplication<Application>(), printerInfo.address) { address ->
								saveNeedsPassword(printerInfo.address, false)
								connectToPrinter(printerInfo, address)
							}
						}
					} catch (e: WiFiDirectPrinting.WiFiDirectException) {
						AppLog.t("WiFiDirect", "connection for the model lookup failed", e)
						// Only when no cancel came first: a failure without a password records
						// that the address needs one and prompts for it, while a failure with a
						// password shows its message.
						if (state.value == PrinterState.RESULTING) {
							if (password == null) {
								saveNeedsPassword(printerInfo.address, true)
								passwordPrompt.setValue(printerInfo)
							} else {
								errorMessage.setValue(e.message)
							}
							state.setValue(PrinterState.LIST)
						}
						return@launch
					} catch (e: Exception) {
						AppLog.t("WiFiDirect", "connection for the model lookup failed", e)
						AppLog.report(e)
						if (state.value == PrinterState.RESULTING) {
							errorMessage.setValue(e.toString())
							state.setValue(PrinterState.LIST)
						}
						return@launch
					}

					// Reached only on success; setting connectedPrinter makes the activity run
					// queryPrinterDetails.
					if (state.value == PrinterState.RESULTING) {
						connectedPrinter.setValue(printerInfo)
						state.setValue(PrinterState.LIST)
					}
				}
			}
		}

		private suspend fun connectToPrinter(printerInfo: WiFiDirectPrinting.PrinterInfo, address: String) {
			val wifiManager = ContextCompat.getSystemService(getApplication<Application>(), WifiManager::class.java)
			// The multicast lock is held during discovery and released in finally on every exit
			// path.
			val multicastLock = wifiManager?.createMulticastLock("PrintHand:multicast")

			multicastLock?.acquire()
			try {
				// The discovery callback stores the printer found at the address and completes [found]
				var discovered: PrinterDiscovery.DiscoveredPrinter? = null
				val found = CompletableDeferred<Unit>()
				// Discovery is cut off after 10000 ms; a null result means the timeout hit. The
				// callback takes the first printer whose command or host equals the joined address
				// and completes found.
				val result = withTimeoutOrNull<Unit>(10000L) {
					PrinterDiscovery.runDiscovery(
						getApplication<Application>(), 6000L, found,
					) { printers, _ ->
						val printer = printers?.firstOrNull { it.command == address || it.host == address }
						if (printer != null) {
							discovered = printer
							found.complete(Unit)
						}
					}
				}
				if (result == null)
					AppLog.warn("WiFiDirect", "lookup at $address cut off at 10000 ms")

				val printer = discovered
				if (printer != null) {
					// Blank model or name values count as not found.
					printerInfo.label = printer.model.takeIf { it.isNotBlank() }
					printerInfo.token = printer.name.takeIf { it.isNotBlank() }
				}

				// Without a model from discovery, a PJL query at the address fills the label, and
				// the token too if it is still empty.
				if (printerInfo.label == null) {
					val resolved = PrintServerSearch.queryPjlId(address)
					if (resolved != null) {
						printerInfo.label = resolved
						printerInfo.token = printerInfo.token ?: resolved
					}
				}

				// Found values are logged in quotes, missing ones as "not found".
				val name = printerInfo.token?.let { "\"$it\"" } ?: "not found"
				val model = printerInfo.label?.let { "\"$it\"" } ?: "not found"
				AppLog.i("WiFiDirect", "lookup at $address: name $name, model $model")
			} finally {
				multicastLock?.release()
			}
		}

		companion object {
			private var lastUpdate: Long = 0
			private var cachedPrinters: List<WiFiDirectPrinting.PrinterInfo> = listOf()
		}
	}

	class ResultContract : ActivityResultContract<Void?, WiFiDirectPrinting.PrinterInfo?>() {
		/**
		 * The input is unused; the picker always starts the same way.
		 */
		override fun createIntent(context: Context, input: Void?): Intent {
			return Intent(context, WiFiDirectPrinterPickerActivity::class.java)
		}

		override fun parseResult(resultCode: Int, intent: Intent?): WiFiDirectPrinting.PrinterInfo? {
			// A null when the Intent has no extras; a missing name or address becomes an empty
			// string.
			intent?.extras?.let {
				val name = it.getString("name", "")
				val address = it.getString("address", "")
				val model = it.getString("model")
				val passphrase = it.getString("passphrase")
				val title = it.getString("title")

				return WiFiDirectPrinting.PrinterInfo(name, address, model, passphrase, title)
			}

			return null
		}
	}

	private fun finishWithPrinter(printer: WiFiDirectPrinting.PrinterInfo, driverInfo: DriverInfo?) {
		// The result Intent carries only the extras from buildPrinterExtras.
		val intent = Intent().putExtras(buildPrinterExtras(printer))
		finishWithResult(intent)
	}
}
