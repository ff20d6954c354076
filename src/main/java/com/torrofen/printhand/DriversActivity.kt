/*
 * Shows a tree of printer drivers that can be browsed folder by folder or searched by words, and
 * in pick mode returns the chosen driver to the caller. The activity starts one load of the tree
 * into an activity-scoped view model, and every fragment observes that single tree and filters it
 * by its own path or query arguments. Browsing pushes a new fragment for each folder. A search
 * intent replaces the list with a results fragment on a back stack entry named search, which
 * collapsing the search view or recreating the activity pops again. Picks travel back as driver id
 * and name extras, written by putDriverExtras and read by getDriverFromIntent.
 */
package com.torrofen.printhand

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.Printer
import app.driver.DriverInfo
import app.driver.DriverQuery
import com.torrofen.printing.drivers.Drivers
import kotlinx.coroutines.launch

class DriversActivity : BaseActivity() {

    /**
     * PickDriverContract sets this extra; without it the screen only browses and returns no
     * result.
     */
    private val pickFlag by lazy { intent?.getBooleanExtra("is_pick", false) ?: false }
    /**
     * Null when no printer_info bundle came with the intent; it is passed as is to loadDrivers.
     */
    private val printerInfo by lazy { bundleToPrinterInfo(intent?.getBundleExtra("printer_info")) }
    /**
     * Resolved lazily, so the view is looked up and its empty click listener installed on the
     * first focus change of the search field.
     */
    private val contentLocker by lazy {
        findViewById<View>(R.id.content_locker).apply {
            // Swallows clicks on the content underneath while the search field has focus
            setOnClickListener { }
        }
    }
    /**
     * Scoped to the activity, so it outlives recreation and is the same instance the fragments
     * fetch in onViewCreated.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(DriversViewModel::class.java) }

    override fun shouldCenterContent() = false
    override fun shouldPopBackStack() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drivers)
        setupToolbar(findViewById(R.id.toolbar))
        applyInsetMargins(findViewById<View>(R.id.insets_root))
        // The fragment manager restores fragments after recreation, so the root list is added only
        // on a fresh start; a restored screen instead drops any search results and the remembered
        // query.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, createFragment(pickFlag))
                .setReorderingAllowed(true)
                .commit()
        } else {
            resetSearch()
        }
        // The progress view is hidden when the first tree arrives and stays hidden; after
        // recreation LiveData replays the existing tree at once.
        viewModel.drivers.observe(this) { findViewById<View>(R.id.progress).visibility = View.GONE }
        // The view model survives recreation, so this keeps a rotation from loading the tree a
        // second time.
        if (!viewModel.isLoaded) {
            viewModel.loadDrivers(printerInfo)
        }
    }

    /**
     * Clears the query so the search view no longer restores it on blur, and pops the results that
     * onNewIntent pushed under the name search.
     */
    private fun resetSearch() {
        viewModel.query = null
        supportFragmentManager.popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Both listeners report through setFirst that focus is about to leave for a query that was
     * taken, so the blur handler in onCreateOptionsMenu does not overwrite the new text.
     */
    class QueryTextListener(private val setFirst: (Boolean) -> Unit, private val view: SearchView)
        : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // On submit, focus is cleared without restoring the previous query.
            setFirst(false)
            view.clearFocus()
            // Returning false lets SearchView go on with its default submit, which sends the
            // search intent that onNewIntent handles.
            return false
        }
        override fun onQueryTextChange(query: String?): Boolean {
            // Returning true for a null query or one under 3 characters tells SearchView the
            // change was handled, so no suggestions are shown for it.
            val result = query == null || query.length < 3
            return result
        }
    }

    class SuggestionClickListener(private val view: SearchView, private val setFirst: (Boolean) -> Unit)
        : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int) = false
        override fun onSuggestionClick(position: Int): Boolean {
            val cursor = view.suggestionsAdapter.cursor
            // With no cursor, or a position the cursor cannot reach, the field is left unchanged;
            // returning false still lets SearchView run its default suggestion action.
            if (cursor != null && cursor.moveToPosition(position)) {
                view.suggestionsAdapter.convertToString(cursor)?.let {
                    view.setQuery(it, false)
                    setFirst(false)
                    view.clearFocus()
                }
            }
            return false
        }
    }

    /**
     * Holds the loaded driver tree and the active search text across recreation.
     */
    class DriversViewModel(application: Application) : AndroidViewModel(application) {
        val drivers = MutableLiveData<Drivers.TreeBranch>()
        var isLoaded = false
            private set
        var query: String? = null

        fun loadDrivers(printerInfo: DriverQuery?) {
            // Set before the coroutine starts, so onCreate also skips a second call while the load
            // is still running.
            isLoaded = true
            // Runs on viewModelScope, so the value is set on the main thread and the load is
            // cancelled if the view model is cleared.
            viewModelScope.launch {
                drivers.value = getApplication<App>().run {
                    Drivers.loadTree(this,
                        appSettings.driverSources,
                        appSettings.driverRoot,
                        printerInfo)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.drivers, menu)
        // Suggestions come from this activity's searchable info, and each focus change toggles the
        // click-swallowing overlay and then restores or collapses the field.
        menu.findItem(R.id.search)?.let { item ->
            (item.actionView as SearchView).let { searchView ->
                searchView.isFocusable = false
                searchView.isFocusableInTouchMode = false
                // Cleared when focus leaves the field because a query or suggestion was taken
                var restoreOnBlur = true
                searchView.isQueryRefinementEnabled = true
                searchView.setSearchableInfo(
                    ContextCompat.getSystemService(this, SearchManager::class.java)
                        ?.getSearchableInfo(componentName))
                searchView.setOnSuggestionListener(
                    SuggestionClickListener(searchView) { restoreOnBlur = it })
                searchView.setOnQueryTextListener(
                    QueryTextListener({ restoreOnBlur = it }, searchView))
                // Example: with the query hp active, tapping into the field and leaving without
                // submitting puts hp back; with no active query the action view collapses, which
                // also runs resetSearch through the collapse listener.
                searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                    contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    if (restoreOnBlur && !hasFocus) {
                        val query = viewModel.query
                        if (!query.isNullOrEmpty()) {
                            searchView.setQuery(viewModel.query, false)
                        } else {
                            item.collapseActionView()
                        }
                    }
                    // Reset after every focus change, so a flag cleared by a submit or a
                    // suggestion affects only the blur that follows it.
                    restoreOnBlur = true
                }
                item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem) = true
                    // Collapsing ends the search: the results are popped and the browsed list
                    // shows again.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        resetSearch()
                        return true
                    }
                })
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each search is saved for suggestions and remembered for the blur handler, then shown in
        // a new results fragment that adds one back stack entry named search; a missing query
        // becomes an empty string, which the fragment treats as browsing at the root.
        if (Intent.ACTION_SEARCH == intent.action) {
            (intent.getStringExtra(SearchManager.QUERY) ?: "").let {
                DriversSearchSuggestionsProvider.saveQuery(application, it)
                viewModel.query = it
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, createFragment(pickFlag, ArrayList(), it))
                    .setReorderingAllowed(true)
                    .addToBackStack("search")
                    .commit()
            }
        }
    }

    /**
     * The authority is read from a string resource and forced non-null, so both entry points need
     * a non-null context.
     */
    class DriversSearchSuggestionsProvider: BaseProvider() {
        companion object {
            fun getAuthority(context: Context?) = context?.getString(R.string.drivers_search_authority)
            fun saveQuery(context: Context, query: String) {
                BaseProvider.saveQuery(context, getAuthority(context)!!, query)
            }
        }
        override fun onCreate(): Boolean {
            setupSuggestions(getAuthority(context)!!)
            return super.onCreate()
        }
    }

    /**
     * Opens this activity in pick mode with the query packed as a bundle; the result code is
     * ignored, and a result without both driver extras parses to null.
     */
    class PickDriverContract: ActivityResultContract<DriverQuery, DriverInfo?>() {
        override fun createIntent(context: Context, input: DriverQuery): Intent =
            Intent(context, DriversActivity::class.java)
                .putExtra("is_pick", true)
                .putExtra("printer_info", printerInfoToBundle(input))
        override fun parseResult(resultCode: Int, intent: Intent?) =
            getDriverFromIntent(intent)
    }

    companion object {
        /** Registers the picker of a driver for a printer; the callback gets the driver picked, or null. */
        @JvmStatic
        fun registerDriverPicker(fragment: Fragment, callback: ActivityResultCallback<DriverInfo?>): ActivityResultLauncher<Printer> =
            fragment.registerForActivityResult(object : ActivityResultContract<Printer, DriverInfo?>() {
                override fun createIntent(context: Context, input: Printer) = PickDriverContract().createIntent(context, input.createDescriptor())
                override fun parseResult(resultCode: Int, intent: Intent?) = getDriverFromIntent(intent)
            }, callback)

        /** The drivers whose names hold every word of the query, deeper branches first. */
        @JvmStatic
        fun searchDrivers(tree: Drivers.TreeBranch, query: String): List<DriverInfo> {
            // Example: the query HP Laser splits into hp and laser, so HP LaserJet Pro matches and
            // HP DeskJet does not; each extra space adds an empty word, which every name contains.
            val w = query.lowercase().split(" ")
            val result = mutableListOf<DriverInfo>()
            // Recurses into sub-branches before checking this branch's own drivers, which places
            // deeper matches first.
            fun match(t: Drivers.TreeBranch) {
                for (subTree in t.subTrees) {
                    match(subTree)
                }
                // Drivers directly under a branch named _pos_com_ are left out, but its
                // sub-branches are still searched because the recursion above runs first.
                if (t.name != "_pos_com_") {
                    for (driver in t.drivers) {
                        // A driver reached through several branches is listed once, judged by its
                        // equality; the contains check scans the whole list each time.
                        if (!result.contains(driver)) {
                            val n = driver.getName().lowercase()
                            if (w.all { n.contains(it) }) {
                                result.add(driver)
                            }
                        }
                    }
                }
            }
            match(tree)
            return result
        }
        /**
         * These argument keys are the ones DriversFragment reads; an empty query means browse
         * mode, and path lists folder names starting from the root.
         */
        private fun createFragment(isPick: Boolean, path: ArrayList<String> = ArrayList(), query: String = "") =
            DriversFragment().apply {
                arguments = bundleOf("is_pick" to isPick,
                        "path" to path, "query" to query)
            }
        /**
         * Null unless both driver_id and driver_name are present; the pair is then resolved
         * through Drivers.getDriver.
         */
        fun getDriverFromIntent(intent: Intent?) = intent
            ?.getStringExtra("driver_id")?.let {
                intent.getStringExtra("driver_name")?.let { name ->
                    Drivers.getDriver(it, name)
                }
            }
        /**
         * A null driver writes both extras as null, which getDriverFromIntent then reads back as
         * no driver.
         */
        fun Intent.putDriverExtras(driver: DriverInfo?) = apply {
            putExtra("driver_id", driver?.id)
                .putExtra("driver_name", driver?.getName())
        }
        /**
         * Keys must match those read in bundleToPrinterInfo; a null query gives a null bundle.
         */
        private fun printerInfoToBundle(printerInfo: DriverQuery?) =
            printerInfo?.let { pi ->
                bundleOf(
                        "model" to pi.model,
                        "title" to pi.title,
                        "language" to pi.language,
                        "command" to pi.command,
                        "color" to pi.color,
                        "ipp" to pi.ipp,
                        "urf" to pi.urf,
                        "star_port" to pi.starPort,
                        "star_port_settings" to pi.starPortSettings)
            }
        /**
         * Missing flags default to false and missing strings to null; a null bundle gives a null
         * query.
         */
        private fun bundleToPrinterInfo(bundle: Bundle?) =
            bundle?.run {
                DriverQuery(
                    getString("model"),
                    getString("title"),
                    getString("language"),
                    getString("command"),
                    getBoolean("color", false),
                    getBoolean("ipp", false),
                    getString("urf"),
                        getString("star_port"),
                        getString("star_port_settings"))
            }
    }

    class DriversFragment: Fragment(R.layout.fragment_drivers) {

        /**
         * Arguments come from createFragment; missing ones default to browse mode at the root.
         */
        private val pickMode by lazy { requireArguments().getBoolean("is_pick", false) }
        private val query by lazy { requireArguments().getString("query") ?: "" }
        private val path by lazy {
            requireArguments().getStringArrayList("path") ?: ArrayList() }
        /**
         * Registered while the fragment is constructed, since result launchers must be registered
         * before it starts; a non-null driver coming back finishes this screen with that driver.
         */
        val pickerLauncher =
            registerForActivityResult(DriverActivity.Contract()) { it?.let(::finishWithResult) }
        /**
         * Holds a mix of branches and drivers, which ItemViewHolder.bind tells apart by type.
         */
        private val adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            val items = mutableListOf<Any>()
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent)
            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) { holder.bind(items[position]) }
            override fun getItemCount() = items.size
        }
        /**
         * Hands the picked driver to the caller through the extras that getDriverFromIntent reads.
         */
        fun finishWithResult(result: DriverInfo) {
            requireActivity().setResult(Activity.RESULT_OK,
                Intent().apply { putDriverExtras(result) })
            requireActivity().finish()
        }
        @SuppressLint("NotifyDataSetChanged")
        private fun filterDrivers(tree: Drivers.TreeBranch) {
            adapter.items.clear()
            if (query.isNotEmpty()) {
                adapter.items.addAll(searchDrivers(tree, query))
            } else {
                var current = tree
                // Walks down one level per path name; a name with no matching sub-branch leaves
                // current where it is, and if several match the last one wins. Example: the path
                // HP, LaserJet ends at root, then HP, then LaserJet.
                for (dir in path) {
                    for (item in current.subTrees) {
                        if (item.name == dir) {
                            current = item
                        }
                    }
                }
                // Folders are listed before the drivers on the same level.
                adapter.items.addAll(current.subTrees)
                adapter.items.addAll(current.drivers)
            }
            adapter.notifyDataSetChanged()
        }
        override fun onResume() {
            super.onResume()
            // Search results keep the activity title; browsing shows the last folder name, or the
            // drivers title at the root.
            if (query.isEmpty()) {
                requireActivity().title = path.lastOrNull()?.localizeName()
                    ?: getString(R.string.drivers)
            }
        }
        override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
            super.onViewCreated(root, savedInstanceState)
            BaseActivity.applyInsetMargins(root.findViewById<View>(R.id.insets_root))
            root.findViewById<RecyclerView>(R.id.list).let { recyclerView ->
                recyclerView.layoutManager = GridLayoutManager(
                    requireContext(), (requireActivity() as BaseActivity).gridSpanCount)
                BaseActivity.applyBottomInsetPadding(recyclerView)
                recyclerView.adapter = adapter
                (requireActivity() as BaseActivity).applyListPadding(recyclerView)
                // Observes with the view's lifecycle, so a fragment returning from the back stack
                // gets the current tree replayed and rebuilds its list.
                requireActivity()
                    .let { activity -> ViewModelProvider(activity).get(DriversViewModel::class.java) }
                    .drivers.observe(viewLifecycleOwner) { tree -> filterDrivers(tree) }
            }
        }
        private fun onItemClicked(holder: ItemViewHolder, view: View) {
            // Acts only when hosted by DriversActivity, since navigation replaces that activity's
            // fragment_container.
            if (requireActivity() is DriversActivity) {
                if (holder.item is Drivers.TreeBranch) {
                    // Opens the tapped folder as a new back stack entry whose path is this path
                    // plus the folder name, so Back returns one level up.
                    parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, createFragment(
                            isPick = pickMode,
                            path = ArrayList(path + (holder.item as Drivers.TreeBranch).name)))
                        .setReorderingAllowed(true)
                        .addToBackStack(null)
                        .commit()
                }
                if (holder.item is DriverInfo) {
                    // In pick mode a tap returns the driver at once; otherwise the driver's own
                    // screen opens.
                    if (pickMode) {
                        finishWithResult(holder.item as DriverInfo)
                        return
                    }
                    DriverActivity.start(requireActivity(), holder.item as DriverInfo)
                }
            }
        }
        /**
         * The action icon is shown only for drivers in pick mode, so the item here is a
         * DriverInfo.
         */
        private fun onActionClicked(holder: ItemViewHolder, view: View) {
            pickerLauncher.launch(holder.item as DriverInfo)
        }
        inner class ItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_driver, parent, false)) {
            var item: Any? = null
            private val titleView: TextView = itemView.findViewById(R.id.title)
            private val iconView: ImageView = itemView.findViewById(R.id.icon)
            private val actionView: ImageView = itemView.findViewById(R.id.action)
            init {
                itemView.setOnClickListener { onItemClicked(this, it) }
                actionView.setOnClickListener { onActionClicked(this, it) }
            }
            /**
             * The action icon is hidden for folders, and for drivers too outside pick mode.
             */
            fun bind(value: Any) {
                item = value
                if (value is Drivers.TreeBranch) {
                    titleView.text = value.name.localizeName()
                    iconView.setImageResource(R.drawable.ic_folder)
                }
                val d = value is DriverInfo
                if (d) {
                    titleView.text = (value as DriverInfo).getName()
                    iconView.setImageResource(R.drawable.ic_driver)
                }
                actionView.visibility = if (d && pickMode) View.VISIBLE else View.GONE
            }
        }
        /**
         * Shows the branch name _pos_com_ with its localized label; other names are shown as they
         * are.
         */
        private fun String.localizeName() =
            if (this == "_pos_com_") getString(R.string.pos_com) else this
    }
}
