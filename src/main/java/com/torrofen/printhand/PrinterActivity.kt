/*
 * Shows one printer's settings and lets the user change its option values, driver and transport.
 * PrinterViewModel finds the printer from the intent's identifiers or the current printer,
 * connects it when it is not ready, and loads its options into DriverChoice rows. It reports
 * progress through a LiveData LoadState. The activity observes that state, shows one of four
 * views, and rebuilds a flat item list for a grid RecyclerView. Tapping a choice row expands an
 * inline list of allowed values, and picking one writes it back into the row and saves it through
 * the view model.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.printservice.PrintService
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.ui.ActivityPreviewTest
import app.menu.AlertDialogBuilder
import app.driver.DriverInfo
import kotlinx.coroutines.launch
import app.diagnostics.PrintOptionLabels
import app.core.Printer
import options.CollateOption
import options.AttributeOption.OptionValue
import settings.SettingsHelper
import app.transport.Transport
import java.util.ArrayList

class PrinterActivity : BaseActivity() {

    companion object {
        fun start(context: Context, printer: Printer) {
            // Passes allowDelete as false, so the delete menu item stays hidden for activities
            // opened this way.
            context.startActivity(createIntent(context, printer, false))
        }

        fun createIntent(
            context: Context,
            printer: Printer,
            allowDelete: Boolean
        ): Intent {
            // The printer travels as its identifier list under "printer_ids". loadPrinter later
            // matches a printer whose identifiers contain all of them.
            return Intent(context, PrinterActivity::class.java)
                .putExtra("printer_ids", printer.identifiers.toTypedArray<String>())
                .putExtra("allow_delete", allowDelete)
        }
    }

    class PrinterViewModel(application: Application) : AndroidViewModel(application) {
        private val printerManager = (getApplication<Application>() as App).documentEngine

        var printer: Printer? = null
            private set
        /**
         * Stays null until the first options load finishes, and refreshUi then adds no option
         * rows.
         */
        var items: List<DriverChoice>? = null
        /**
         * Seeded from SettingsHelper.hasCollate when options load, and set to true when a collate
         * value is picked. While it is true, saveChoices calls applySupportedOrder before applying
         * the options.
         */
        var hasChanges: Boolean = false

        /**
         * Moves the state to LOADING, then asks the printer for its options. Each loaded entry
         * becomes a pair of (allowed values from first(), current value from second()).
         */
        private fun startLoad() {
            this.operationsState.setValue(LoadState.LOADING)
            printer?.loadOptions(getApplication()) { options -> this.loadFinished(options.map { it.first() to it.second() }) }
        }

        private fun loadFinished(options: List<Pair<List<OptionValue>, OptionValue>>) {
            // The updates run inside viewModelScope, whose dispatcher is the main thread, so
            // setValue is called on the thread LiveData requires.
            viewModelScope.launch {
                // The pair's order is swapped here: DriverChoice takes the current value first and
                // the allowed list second.
                items = options.map { DriverChoice(it.second, it.first) }
                hasChanges = SettingsHelper.hasCollate(options)
                operationsState.setValue(LoadState.DATA)
            }
        }

        /**
         * Also serves the Retry button. A successful connection loads the options, and any failure
         * shows the error view.
         */
        fun reloadDrivers() {
            operationsState.setValue(LoadState.LOADING)
            printerManager.connectPrinter(printer) {
                viewModelScope.launch {
                    if (it.succeeded) {
                        startLoad()
                    } else {
                        operationsState.setValue(LoadState.ERROR)
                    }
                }
            }
        }

        /**
         * The currentPrinter flag wins over the ids, and empty ids give no printer. Otherwise the
         * first printer whose identifiers contain every id is chosen: ids ["a","b"] match a
         * printer with ["a","b","c"] but not one with ["a"]. No match shows UNKNOWN, and a printer
         * that is not ready is connected before its options load.
         */
        fun loadPrinter(currentPrinter: Boolean, printerIds: Array<String>) {
            this.printer =
                if (currentPrinter) {
                    printerManager.getCurrentPrinter()
                } else if (printerIds.isEmpty()) {
                    null
                } else {
                    printerManager.getPrinters().firstOrNull {
                        it.identifiers.containsAll(printerIds.toList())
                    }
                }

            val printer = this.printer
            if (printer == null) {
                operationsState.setValue(LoadState.UNKNOWN)
                return
            }
            if (!printer.isReady()) {
                reloadDrivers()
                return
            }
            startLoad()
        }

        fun selectDriver(driver: DriverInfo) {
            printer?.setPrinterInfo(driver)
            // Reloads the option list after the new driver is set on the printer.
            startLoad()
        }

        fun selectTransport(transport: Transport) {
            printer?.selectTransport(transport)
        }

        /**
         * Gathers each row's current value in list order and pushes all of them to the printer.
         * Does nothing while items is null.
         */
        fun saveChoices() {
            items?.let { items ->
                val options = items.map {
                    it.value
                }
                if (hasChanges) {
                    SettingsHelper.applySupportedOrder(options, true)
                }
                printer?.applyOptions(options)
            }
        }

        fun forgetPrinter() {
            printerManager.removePrinter(printer)
        }

        /**
         * Starts as UNINITIALIZED, and refreshUi treats that value as the cue to begin loading.
         */
        val operationsState = MutableLiveData<LoadState>(LoadState.UNINITIALIZED)
    }

    /**
     * Each state other than UNINITIALIZED makes exactly one of the unknown, progress, error or
     * list views visible.
     */
    enum class LoadState {
        UNINITIALIZED,
        UNKNOWN,
        LOADING,
        ERROR,
        DATA
    }

    /*
     * Activity
     */

    private val unknownView: ViewGroup by lazy { findViewById(R.id.unknown_view) }
    private val progressView: View by lazy { findViewById(R.id.progress_view) }
    private val errorView: ViewGroup by lazy { findViewById(R.id.error_view) }

    private val listView: RecyclerView by lazy { findViewById(R.id.list_view) }

    /**
     * ViewModelProvider returns the same instance across configuration changes. After a rotation
     * the state is therefore no longer UNINITIALIZED, and no new load starts.
     */
    private val viewModel: PrinterViewModel by lazy { ViewModelProvider(this)[PrinterViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_printer)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        BaseActivity.applyInsetMargins(findViewById(R.id.content_root))

        BaseActivity.applyBottomInsetPadding(unknownView)
        StatusBanner.showMessage(
            unknownView,
            BannerHelper.BannerKind.ERROR,
            R.string.unknown_printer_title,
            R.string.unknown_printer_message
        )

        BaseActivity.applyBottomInsetPadding(errorView)
        StatusBanner.showMessage(
            errorView,
            BannerHelper.BannerKind.ERROR,
            R.string.error_title,
            R.string.error_message,
            R.string.retry,
            primaryListener = { onRetry() },
        )

        BaseActivity.applyBottomInsetPadding(listView)
        // Spacer and action items take the whole row. Every other item takes one span, so choice
        // rows tile across the gridSpanCount columns.
        val lm = GridLayoutManager(this, gridSpanCount)
        lm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (items[position] is SpacerItem || items[position] is ActionItem)
                    lm.spanCount
                else
                    1
            }
        })
        listView.setLayoutManager(lm)
        listView.setAdapter(object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return items.size
            }

            // The view type is the layout id itself, which lets onCreateViewHolder inflate by it
            // directly. Any unexpected item type throws.
            override fun getItemViewType(position: Int): Int {
                val item = items[position]
                return when (item) {
                    is DriverChoice, is TransportChoice -> R.layout.item_printer_choice
                    is DriverInfo -> R.layout.item_printer_driver
                    is ActionItem -> R.layout.item_printer_preview
                    is SpacerItem -> R.layout.item_printer_spacer
                    else -> throw IllegalArgumentException()
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = items[position]
                // A row is bound only when both the item type and the holder type match. Spacer
                // and action rows need no binding.
                if (item is DriverChoice && holder is ChoiceHolder) {
                    holder.icon.setImageDrawable(
                        PrintOptionLabels.iconForOption(
                            item.value,
                            holder.itemView.context
                        )
                    )
                    holder.title.text =
                        PrintOptionLabels.summaryFor(item.value, holder.itemView.context)
                    holder.subtitle.text =
                        PrintOptionLabels.optionLabel(item.value, holder.itemView.context)
                    // The row's current value and allowed values are copied into the holder so its
                    // inner list can check the matching radio. Holders are reused, so the inner
                    // list is fully refreshed.
                    holder.value = item.value
                    holder.items.clear()
                    holder.items.addAll(item.allowedValues)
                    holder.options.adapter?.notifyDataSetChanged()

                    // Only the row that is the same object as selectedItem is expanded. These
                    // choice classes do not override equals, so the check is by reference.
                    val isSelected = (item == selectedItem)
                    holder.radio.setImageResource(if (isSelected) R.drawable.ic_expand_less else R.drawable.ic_expand_more)
                    holder.options.visibility = if (isSelected) View.VISIBLE else View.GONE
                } else if (item is DriverInfo && holder is DriverInfoHolder) {
                    holder.icon.setImageResource(R.drawable.ic_driver)
                    holder.title.text = getString(R.string.driver)
                    holder.subtitle.text = item.getName()
                    holder.subtitle.visibility = View.VISIBLE
                } else if (item is TransportChoice && holder is ChoiceHolder) {
                    holder.icon.setImageResource(R.drawable.ic_transport)
                    holder.title.text = getString(R.string.transport)
                    holder.subtitle.text = item.value.name
                    holder.value = item.value
                    holder.items.clear()
                    holder.items.addAll(item.allowedValues)
                    holder.options.adapter?.notifyDataSetChanged()

                    // A new TransportChoice is created on every refresh, so an expanded transport
                    // row collapses whenever refreshUi runs.
                    val isSelected = (item == selectedItem)
                    holder.radio.setImageResource(if (isSelected) R.drawable.ic_expand_less else R.drawable.ic_expand_more)
                    holder.options.visibility = if (isSelected) View.VISIBLE else View.GONE
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    R.layout.item_printer_choice -> ChoiceHolder(parent, viewType)
                    R.layout.item_printer_driver -> DriverInfoHolder(parent, viewType)
                    R.layout.item_printer_spacer -> SpacerHolder(parent, viewType)
                    R.layout.item_printer_preview -> PreviewHolder(parent, viewType)
                    else -> throw IllegalArgumentException()
                }
            }
        })

        // LiveData delivers the current value once the activity is started. The initial
        // UNINITIALIZED value is therefore what triggers the first load, after all the views above
        // are set up.
        this.viewModel.operationsState.observe(
            this
        ) { this.refreshUi(it) }
    }

    /*
     * UI
     */

    private fun onRetry() {
        this.viewModel.reloadDrivers()
    }

    private fun onForgetConfirmed(dialog: DialogInterface, which: Int) {
        this.viewModel.forgetPrinter()
        // Closes the screen, because the printer it showed has been removed.
        finish()
    }

    private fun onDriverPicked(driver: DriverInfo?) {
        // A null pick result is ignored.
        driver?.let {
            this.viewModel.selectDriver(it)
        }
    }

    private fun refreshUi(state: PrinterActivity.LoadState) {
        if (state == PrinterActivity.LoadState.UNINITIALIZED) {
            // An activity meta-data flag decides whether this screen shows the current printer
            // instead of the one named in the intent.
            val metaData = this.packageManager.getActivityInfo(
                componentName,
                PackageManager.GET_META_DATA
            ).metaData
            val currentPrinter =
                metaData?.getBoolean("com.torrofen.printhand.currentprinter") ?: false
            val printerIds = intent.getStringArrayExtra("printer_ids")
            // loadPrinter sets a new state synchronously, so the observer runs again with LOADING,
            // UNKNOWN or DATA.
            viewModel.loadPrinter(currentPrinter, printerIds ?: arrayOf())
        }

        unknownView.visibility = if ((state == PrinterActivity.LoadState.UNKNOWN)) View.VISIBLE else View.GONE
        progressView.visibility = if ((state == PrinterActivity.LoadState.LOADING)) View.VISIBLE else View.GONE
        errorView.visibility = if ((state == PrinterActivity.LoadState.ERROR)) View.VISIBLE else View.GONE
        listView.visibility = if ((state == PrinterActivity.LoadState.DATA)) View.VISIBLE else View.GONE

        // Without a resolved printer the title falls back to the unknown-printer string.
        title = viewModel.printer?.let {
            PrintOptionLabels.nameOrUnknown(it.identifier, this)
        } ?: getString(R.string.unknown_printer)

        // The list is rebuilt from scratch on every state change. With three options and a
        // printable printer that has driver info and no network, it becomes [choice, choice,
        // choice, spacer, driver, spacer, action]. With no rows at all it becomes [spacer,
        // action].
        items.clear()
        viewModel.items?.let {
            this.items.addAll(it)
        }
        if (!items.isEmpty()) {
            items.add(SpacerItem())
        }

        viewModel.printer?.let { printer ->
            if (printer.isPrintable() && printer.printerInfo != null) {
                items.add(printer.printerInfo)
            }

            if (printer.isNetwork() && printer.transport != null) {
                // Only Transport instances from getTransports are offered as choices.
                items.add(TransportChoice(printer.transport, printer.getTransports().filterIsInstance<Transport>()))
            }
        }

        // Prevents two spacers in a row when no driver or transport row follows the options.
        if (!items.lastOrNull().let { it is SpacerItem }) {
            items.add(SpacerItem())
        }
        items.add(ActionItem())

        listView.adapter?.notifyDataSetChanged()
    }

    /*
     * Data
     */

    private val items = mutableListOf<Any>()
    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val driverLauncher = registerForActivityResult(DriversActivity.PickDriverContract()) {
        onDriverPicked(it)
    }
    /**
     * The row whose option list is expanded. At most one row is selected at a time, and it is
     * matched by reference.
     */
    private var selectedItem: Any? = null

    /**
     * Adapter items
     */

    private class ActionItem

    private class SpacerItem

    /**
     * ViewHolders
     */

    private inner class ChoiceHolder internal constructor(parent: ViewGroup, layout: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

        /**
         * The row's current value. Inner option rows compare against it to decide which radio is
         * checked.
         */
        var value: Any? = null

        internal val itemRoot: View = this.itemView.findViewById(R.id.item_root)
        internal val icon: ImageView = this.itemView.findViewById(R.id.icon_image)
        internal val title: TextView = this.itemView.findViewById(R.id.title_text)
        internal val subtitle: TextView = this.itemView.findViewById(R.id.subtitle_text)
        internal val radio: ImageView = this.itemView.findViewById(R.id.arrow_image)
        internal val options: RecyclerView = this.itemView.findViewById(R.id.list_view)

        internal val items: MutableList<Any> = ArrayList<Any>()

        /**
         * This is the activity's own list, so position lookups see each rebuilt version of it.
         */
        internal val parentItems: List<Any> = this@PrinterActivity.items
        /**
         * Captured when the holder is created. Holders are only created after setAdapter, so this
         * is the outer adapter.
         */
        private val parentAdapter = this@PrinterActivity.listView.adapter

        init {
            // Tapping collapsed row A while row B is open collapses B and expands A. Tapping A
            // again while it is open only collapses it.
            this.itemRoot.setOnClickListener {
                val clicked = parentItems[this.getLayoutPosition()]
                val wasSelected = clicked == this@PrinterActivity.selectedItem
                collapseSelected()
                if (!wasSelected) {
                    this@PrinterActivity.selectedItem = clicked
                    parentAdapter?.notifyItemChanged(this.getLayoutPosition())
                }
            }
            options.layoutManager = LinearLayoutManager(itemView.context)
            options.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount(): Int {
                    return items.size
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val option = items[position]
                    if (holder is OptionHolder) {
                        holder.radio.isChecked = option == value
                        // Option lists hold either OptionValue or Transport; any other type shows
                        // an empty label.
                        holder.text.text = if (option is OptionValue) {
                            PrintOptionLabels.optionLabel(option, itemView.context)
                        } else if (option is Transport) {
                            option.name
                        } else {
                            ""
                        }
                    }
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return OptionHolder(parent)
                }
            }
        }

        // Clears the selection and refreshes the selected row and its neighbours in the same grid row
        fun collapseSelected() {
            val position = parentItems.indexOfFirst { it == this@PrinterActivity.selectedItem }
            if (position >= 0) {
                this@PrinterActivity.selectedItem = null
                parentAdapter?.notifyItemChanged(position)
                val row = rowOf(position)
                val previous = position - 1
                if (previous >= 0 && rowOf(previous) == row) {
                    parentAdapter?.notifyItemChanged(previous)
                }
                val next = position + 1
                if (next < parentItems.size && rowOf(next) == row) {
                    parentAdapter?.notifyItemChanged(next)
                }
            }
        }

        /**
         * Returns the grid row of a position. With spanCount 2 and a full-width spacer at position
         * 4, positions 0 and 1 are row 0, positions 2 and 3 are row 1, and position 4 is row 2.
         */
        fun rowOf(position: Int): Int {
            val manager = this@PrinterActivity.listView.layoutManager as GridLayoutManager
            return manager.spanSizeLookup.getSpanGroupIndex(position, manager.spanCount)
        }

        inner class OptionHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_printer_option, parent, false)
            ) {

            val radio: RadioButton = this.itemView.findViewById(R.id.radio_button)
            val text: TextView = this.itemView.findViewById(R.id.option_text)

            init {
                // Picking the value already in effect only collapses the list. A different value
                // is written into the row and then applied, and the list collapses either way.
                this.itemView.setOnClickListener {
                    val option = items[this.getLayoutPosition()]
                    if (option != value) {
                        val row = parentItems[this@ChoiceHolder.getLayoutPosition()]
                        if (row is TransportChoice && option is Transport) {
                            // The DriverChoice is the same object held in viewModel.items, so
                            // saveChoices sees this new value.
                            row.value = option
                            // Transport rows are not in viewModel.items, so the pick is passed
                            // straight to the printer instead.
                            this@PrinterActivity.viewModel.selectTransport(option)
                        }
                        if (row is DriverChoice && option is OptionValue) {
                            row.value = option
                            if (option is CollateOption.OptionValue) {
                                this@PrinterActivity.viewModel.hasChanges = true
                            }
                            this@PrinterActivity.viewModel.saveChoices()
                        }
                    }
                    collapseSelected()
                }
            }
        }
    }

    private inner class DriverInfoHolder internal constructor(parent: ViewGroup, layout: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

        internal val icon: ImageView = this.itemView.findViewById(R.id.icon_image)
        internal val title: TextView = this.itemView.findViewById(R.id.title_text)
        internal val subtitle: TextView = this.itemView.findViewById(R.id.subtitle_text)

        init {
            this.itemView.findViewById<View>(R.id.item_root).setOnClickListener { v: View? ->
                if (this@PrinterActivity.items[this.getLayoutPosition()] is DriverInfo) {
                    // Opens the driver picker with the printer's descriptor. The result returns
                    // through driverLauncher to onDriverPicked.
                    this@PrinterActivity.driverLauncher.launch(
                        this@PrinterActivity.viewModel.printer?.createDescriptor()
                    )
                }
            }
        }
    }

    /**
     * value is replaced in place when the user picks an option. Equality is by reference, which
     * keeps selection matching tied to this exact row.
     */
    class DriverChoice(var value: OptionValue, val allowedValues: List<OptionValue>)

    private class TransportChoice(var value: Transport, val allowedValues: List<Transport>)

    private class SpacerHolder internal constructor(parent: ViewGroup, layout: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false))

    private inner class PreviewHolder(parent: ViewGroup, layout: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {
        init {
            // Starts a test preview of the shown printer, tagged "printer".
            this.itemView.findViewById<View>(R.id.preview_button).setOnClickListener {
                ActivityPreviewTest.startTestPreview(this@PrinterActivity, "printer", this@PrinterActivity.viewModel.printer)
            }
        }
    }

    /*
     * Menu
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.getMenuInflater().inflate(R.menu.printer, menu)

        // Shown only on API 26 and above, where the print service constants exist, and only when
        // the launching intent allows selecting a printer.
        menu.findItem(R.id.select_printer_item).setVisible(
            ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    && this.getIntent().getBooleanExtra(PrintService.EXTRA_CAN_SELECT_PRINTER, false))
        )
        // Visible only when the intent carries allow_delete as true.
        menu.findItem(R.id.delete_item).setVisible(
            this.getIntent().getBooleanExtra("allow_delete", false)
        )

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        if (itemId == R.id.select_printer_item) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Reports back to the caller that the user chose to select a printer, then closes.
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra(PrintService.EXTRA_SELECT_PRINTER, true)
                )
                finish()
            }
        } else if (itemId == R.id.delete_item) {
            // Deleting asks for confirmation first. Only the positive button forgets the printer
            // and closes the screen.
            AlertDialogBuilder(this)
                .setTitle(R.string.delete_printer)
                .setMessage(R.string.delete_printer_message)
                .setPositiveButton(R.string.delete) { dialog, which ->
                    onForgetConfirmed(dialog, which)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        return super.onOptionsItemSelected(item)
    }
}
