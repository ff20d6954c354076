/*
 * Lets the user browse device contacts in a grid, then sort, filter, search and select them, and
 * returns a file URI for a JSON document built from the chosen contacts' full data. The activity
 * does view wiring only: ContactsViewModel keeps all screen state in LiveData, and each observer
 * registered in onCreate ends in ContactsAdapter.refresh, which rebuilds the visible list from
 * those values. A SelectionTracker keyed by contact lookup key drives multi-select, the title
 * count and the bottom action holder. onResume checks READ_CONTACTS and either shows the
 * permission banner or starts loadContacts. exportContacts reads each picked contact's data rows
 * off the main thread, saves a ContactsDocument to the external cache and posts an intent carrying
 * the file URI, which handlePickedResult returns to the caller before finishing.
 */
package com.torrofen.printhand

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.imageLoader
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import document.ContactsDocument
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.CircleBitmapKt

class ContactsPickerActivity : BaseActivity() {

    /**
     * Selects which area updateViewState shows: the permission banner, the progress indicator (for
     * both CONTACTS_FETCH and RESULT_COMPUTING), or the contacts grid. updateMenuItems also hides
     * every menu item in any state other than CONTACTS_VIEW.
     */
    enum class ViewState {
        PERMISSION_VIEW,
        CONTACTS_FETCH,
        CONTACTS_VIEW,
        RESULT_COMPUTING
    }

    /**
     * These views are lazy so that findViewById runs only after setContentView in onCreate.
     * Reading them earlier would find no view.
     */
    private val permissionView by lazy { findPermissionView() }
    private val progressView by lazy { findProgressView() }
    /**
     * Obtained through ViewModelProvider, so the same ContactsViewModel and its loaded contacts
     * outlive activity recreation.
     */
    private val viewModel by lazy { createViewModel() }
    /**
     * While true, the next focus change on the search field is corrected from
     * viewModel.searchQuery in handleSearchFocus. Code that drops focus on purpose sets it to
     * false first, so that one change is skipped. handleSearchFocus sets it back to true after
     * every call.
     */
    private var pendingSearchRestore = true

    /**
     * Order matters here. The layout must be set before any lazy view is read, and the adapter
     * must be attached before the tracker is built against it. Stored preferences are copied into
     * the view model before the observers attach, so the first callbacks already see the restored
     * choices.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_picker)
        setupToolbar(findViewById(R.id.toolbar))
        applyInsetMargins(findViewById(R.id.content_root))
        applyBottomInsetPadding(itemsView)

        itemsView.layoutManager = GridLayoutManager(this, gridSpanCount)
        applyListPadding(itemsView)
        itemsView.adapter = adapter

        // Selection keys are contact lookup keys, not positions. A selection therefore stays with
        // the same contact when refresh reorders or filters the list.
        tracker = SelectionTracker.Builder(
            "contacts_selection",
            itemsView,
            object : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
                override fun getKey(position: Int): String? = adapter.items[position].lookupKey
                // Returns -1 when the key is no longer in the filtered list, for example for a
                // selected contact hidden by the phone filter.
                override fun getPosition(key: String): Int = adapter.items.indexOfFirst { it.lookupKey == key }
            },
            object : ItemDetailsLookup<String>() {
                // Maps a touch to the holder under it. Over empty space it returns null, so the
                // tracker ignores the event.
                override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
                    val view = itemsView.findChildViewUnder(e.x, e.y) ?: return null
                    val holder = itemsView.getChildViewHolder(view) as ContactViewHolder
                    return object : ItemDetails<String>() {
                        override fun getPosition(): Int = holder.adapterPosition

                        /**
                         * Null until bind has given this holder a contact.
                         */
                        override fun getSelectionKey(): String? = holder.contact?.lookupKey
                    }
                }
            },
            StorageStrategy.createStringStorage()
        )
            .withSelectionPredicate(SelectionPredicates.createSelectAnything())
            .build()

        // Every selection change updates the title count and shows or hides the action holder.
        tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                updateTitleAndActionHolder()
            }
        })

        applyBottomInsetPadding(actionHolderView)

        // Exports only the selected contacts that are still in the adapter's filtered list, in
        // display order, and then clears the selection. The result comes back later through
        // pendingIntent.
        findViewById<View>(R.id.select_all).setOnClickListener {
            viewModel.exportContacts(adapter.items.filter { tracker.isSelected(it.lookupKey) })
            tracker.clearSelection()
        }

        // While anything is selected, Back clears the selection instead of leaving. Otherwise the
        // callback disables itself and dispatches Back again, so the default handling closes the
        // activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (this@ContactsPickerActivity::tracker.isInitialized && tracker.hasSelection()) {
                    tracker.clearSelection()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Called once so that the title and action holder match an empty selection before any
        // change event arrives.
        updateTitleAndActionHolder()

        applyBottomInsetPadding(permissionView)
        // The banner's button starts the permission request. The banner is visible only in
        // PERMISSION_VIEW.
        StatusBanner.showMessage(
            permissionView,
            BannerHelper.BannerKind.INFO,
            R.string.permission_required,
            R.string.contacts_permission_description,
            R.string.grant_access,
            primaryListener = { requestContactsPermission() }
        )

        // Restores the last display, sort and filter choices. The defaults given here apply on
        // first launch.
        viewModel.showAs.value = preferences.getString(PREF_SHOW_AS, "first_name")
        viewModel.sortBy.value = preferences.getString(PREF_SORT, "first_name_asc")
        viewModel.phoneFilter.value = preferences.getBoolean(PREF_FILTER_PHONE, false)
        viewModel.emailFilter.value = preferences.getBoolean(PREF_FILTER_EMAIL, false)

        // Each observer fires once with its current value when the activity starts, so refresh can
        // run several times in a row at startup. The pendingIntent observer is what ends the
        // screen with a result.
        viewModel.viewState.observe(this) { updateViewState(it) }
        viewModel.contacts.observe(this) { onContactsLoaded(it) }
        viewModel.showAs.observe(this) { onShowAsChanged(it) }
        viewModel.sortBy.observe(this) { onSortChanged(it) }
        viewModel.phoneFilter.observe(this) { onPhoneFilterChanged(it) }
        viewModel.emailFilter.observe(this) { onEmailFilterChanged(it) }
        viewModel.searchQuery.observe(this) { onQueryChanged(it) }
        viewModel.pendingIntent.observe(this) { handlePickedResult(it) }
    }

    /**
     * Sets up the search action view with recent-query suggestions and ties the visibility of all
     * menu items to the view state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contacts_picker, menu)
        menu.findItem(R.id.search_item)?.apply {
            val searchView = actionView as SearchView
            // A freshly inflated search view is corrected from searchQuery on its first focus
            // change.
            pendingSearchRestore = true
            searchView.setQueryRefinementEnabled(true)
            val searchManager = ContextCompat.getSystemService(this@ContactsPickerActivity, SearchManager::class.java)
            searchView.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean = false

                // Tapping a suggestion fills in its text without submitting it, then drops focus.
                // pendingSearchRestore is cleared first so the focus loss does not overwrite the
                // text just set. Returning false leaves SearchView's own suggestion handling in
                // place.
                override fun onSuggestionClick(position: Int): Boolean {
                    searchView.suggestionsAdapter.cursor?.let { cursor ->
                        if (cursor.moveToPosition(position)) {
                            searchView.suggestionsAdapter.convertToString(cursor)?.let {
                                searchView.setQuery(it, false)
                                pendingSearchRestore = false
                                searchView.clearFocus()
                            }
                        }
                    }
                    return false
                }

            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean = false

                // Typed text is not applied here; the list changes only when a search intent
                // reaches onNewIntent. For null text or fewer than three characters the field
                // keeps focus. From three characters on, focus is dropped with
                // pendingSearchRestore cleared, so handleSearchFocus leaves the text alone. For
                // example, "an" keeps focus and "ann" drops it.
                override fun onQueryTextChange(newText: String?): Boolean {
                    val shouldComplete = newText?.let { it.length < 3 } ?: true
                    if (!shouldComplete) {
                        pendingSearchRestore = false
                        searchView.clearFocus()
                    }
                    return shouldComplete
                }

            })
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus -> handleSearchFocus(this, searchView, hasFocus) }
            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

                // Collapsing the search clears the query, and refresh then rebuilds the list with
                // no text filter.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.searchQuery.value = null
                    return true
                }
            })
        }
        // Registered here because the menu object exists only once this method runs.
        viewModel.viewState.observe(this) { updateMenuItems(menu, it) }
        return true
    }

    /**
     * Search submissions return to this activity as ACTION_SEARCH intents, and each query is also
     * saved as a recent suggestion. A missing query becomes "", which refresh splits into [""].
     * That keeps every contact with a non-null primary name and drops those whose primary name is
     * null.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            viewModel.searchQuery.value = query
            ContactsSearchSuggestionsProvider.saveSuggestion(application, query)
        }
    }

    /**
     * The export item selects every listed contact instead of exporting directly; the user then
     * confirms with the select_all button. Sort and display choices mark the tapped item checked,
     * while the two filters toggle. Each choice is written to preferences before the view model is
     * updated, so it survives restarts.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        item.itemId == R.id.export_item -> {
            tracker.setItemsSelected(adapter.items.map { it.lookupKey }, true)
            true
        }

        else -> {
            // Maps menu ids to the string codes that are stored in preferences and read by
            // refresh, onPrepareOptionsMenu and exportContacts. A null result falls through to the
            // display-name choices.
            val sort = when (item.itemId) {
                R.id.sort_first_name_asc -> "first_name_asc"
                R.id.sort_first_name_desc -> "first_name_desc"
                R.id.sort_last_name_asc -> "last_name_asc"
                R.id.sort_last_name_desc -> "last_name_desc"
                else -> null
            }
            if (sort != null) {
                preferences.edit().putString(PREF_SORT, sort).apply()
                viewModel.sortBy.value = sort
                item.isChecked = true
                true
            } else {
                val showAs = when (item.itemId) {
                    R.id.sort_first_name -> "first_name"
                    R.id.sort_last_name -> "last_name"
                    else -> null
                }
                if (showAs != null) {
                    preferences.edit().putString(PREF_SHOW_AS, showAs).apply()
                    viewModel.showAs.value = showAs
                    item.isChecked = true
                    true
                } else {
                    when (item.itemId) {
                        R.id.filter_phone -> {
                            // The item is toggled before it is saved, so the stored and posted
                            // value is the new state.
                            item.isChecked = !item.isChecked
                            preferences.edit().putBoolean(PREF_FILTER_PHONE, item.isChecked).apply()
                            viewModel.phoneFilter.value = item.isChecked
                            true
                        }

                        R.id.filter_email -> {
                            item.isChecked = !item.isChecked
                            preferences.edit().putBoolean(PREF_FILTER_EMAIL, item.isChecked).apply()
                            viewModel.emailFilter.value = item.isChecked
                            true
                        }

                        else -> super.onOptionsItemSelected(item)
                    }
                }
            }
        }
    }

    /**
     * Re-checks the menu items from the view model each time the menu is prepared. Any showAs
     * other than first_name checks the last-name item. An unknown or null sort checks first-name
     * ascending, the same fallback exportContacts uses.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(
            when (viewModel.showAs.value) {
                "first_name" -> R.id.sort_first_name
                else -> R.id.sort_last_name
            }
        )
            ?.isChecked = true

        menu.findItem(
            when (viewModel.sortBy.value) {
                "first_name_desc" -> R.id.sort_first_name_desc
                "last_name_asc" -> R.id.sort_last_name_asc
                "last_name_desc" -> R.id.sort_last_name_desc
                else -> R.id.sort_first_name_asc
            }
        )
            ?.isChecked = true

        // A null filter value counts as unchecked.
        menu.findItem(R.id.filter_phone)?.isChecked = viewModel.phoneFilter.value == true
        menu.findItem(R.id.filter_email)?.isChecked = viewModel.emailFilter.value == true

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Converts 40 dp to pixels; at density 2.75 this gives 110. bind uses the result as the photo
     * request size.
     */
    private fun computeItemSpacing(): Int = (40 * resources.displayMetrics.density).toInt()

    /**
     * The saved selection is restored only when no search query is active, and the query is then
     * cleared. After recreation the list therefore shows with no text filter.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (viewModel.searchQuery.value == null) {
            tracker.onRestoreInstanceState(savedInstanceState)
        }
        viewModel.searchQuery.value = null
    }

    /**
     * Runs on every return to the screen, so a permission granted in system settings is picked up.
     * Contacts load only when none are loaded and no fetch is running, which keeps a resume or
     * rotation from loading them twice.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            viewModel.viewState.value = ViewState.PERMISSION_VIEW
        } else if (viewModel.viewState.value != ViewState.CONTACTS_FETCH && viewModel.contacts.value == null) {
            viewModel.loadContacts()
        }
    }

    /**
     * Saves the selected lookup keys so that onRestoreInstanceState can bring them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tracker.onSaveInstanceState(outState)
    }

    /**
     * One grid entry built by loadContacts. primaryName and alterName come from DISPLAY_NAME and
     * DISPLAY_NAME_ALTERNATIVE and back the first-name and last-name modes. hasEmail is derived
     * from the separate email query.
     */
    data class Contact(val lookupKey: String, val primaryName: String?, val alterName: String?, val hasPhone: Boolean, val hasEmail: Boolean) {
        /**
         * The contact's lookup URI with the photo directory appended. bind hands it to the image
         * loader.
         */
        val photoUri: Uri = Uri.withAppendedPath(
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey),
            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
        )
    }

    /**
     * Takes no input and yields the data of the result intent. When the picker closes without
     * setting a result, for example on Back, it yields null.
     */
    class ContactsPickerContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent = Intent(context, ContactsPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data
    }

    /**
     * State lives here so that it survives activity recreation. Coroutines run in viewModelScope,
     * and each one writes LiveData on the main thread after its IO block returns.
     */
    class ContactsViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Starts as CONTACTS_VIEW; onResume then switches it to PERMISSION_VIEW or starts a fetch.
         */
        val viewState = MutableLiveData(ViewState.CONTACTS_VIEW)
        val contacts = MutableLiveData<List<ContactsPickerActivity.Contact>?>()
        val showAs = MutableLiveData<String?>()
        val sortBy = MutableLiveData<String?>()
        val phoneFilter = MutableLiveData<Boolean?>()
        val emailFilter = MutableLiveData<Boolean?>()
        val searchQuery = MutableLiveData<String?>()
        /**
         * Set once the exported file has been written. The activity's observer returns it as the
         * result.
         */
        val pendingIntent = MutableLiveData<Intent>()
        /**
         * Whether the system asked for a rationale just before the last permission request.
         * handlePermissionResult uses it to tell an ordinary denial from one the system will not
         * prompt for again.
         */
        var rationaleShown = false

        @Suppress("WeakerAccess")
        fun loadContacts() {
            viewModelScope.launch {
                viewState.value = ViewState.CONTACTS_FETCH
                val list = ArrayList<ContactsPickerActivity.Contact>()
                withContext(Dispatchers.IO) {
                    val contentResolver = getApplication<Application>().contentResolver
                    // Holds one entry per email row, so a contact with two addresses appears
                    // twice. contains scans the whole list once for each contact.
                    val emailContactLookupKeys = ArrayList<String?>()
                    contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.LOOKUP_KEY), ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", null, null)
                        ?.use { cursor ->
                            val lookupKeyColumn = cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY)
                            while (cursor.moveToNext()) {
                                emailContactLookupKeys.add(cursor.getString(lookupKeyColumn))
                            }
                        }
                    contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        arrayOf(
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                        ),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        val lookupKeyColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)
                        val displayNameColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                        val displayNameAlternativeColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE)
                        val hasPhoneNumberColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                        while (cursor.moveToNext()) {
                            val lookupKey = cursor.getString(lookupKeyColumn)
                            // If a row has no lookup key, lookupKey!! throws and the whole load
                            // ends there.
                            list.add(
                                ContactsPickerActivity.Contact(
                                    lookupKey!!,
                                    cursor.getString(displayNameColumn),
                                    cursor.getString(displayNameAlternativeColumn),
                                    cursor.getInt(hasPhoneNumberColumn) == 1,
                                    emailContactLookupKeys.contains(lookupKey)
                                )
                            )
                        }
                    }
                }
                contacts.value = list
                viewState.value = ViewState.CONTACTS_VIEW
            }
        }

        /**
         * Sets RESULT_COMPUTING first so the progress indicator covers the work. On the IO
         * dispatcher it reads each contact's photo and data rows and groups the values by kind
         * into FieldGroups. It then writes one ContactsDocument, using the current name format and
         * sort order, to a timestamped file and posts an intent whose data is that file's URI.
         */
        fun exportContacts(contacts: List<ContactsPickerActivity.Contact>) {
            viewModelScope.launch {
                viewState.value = ViewState.RESULT_COMPUTING
                pendingIntent.value = Intent().apply {
                    data = withContext(Dispatchers.IO) {
                        val contentResolver = getApplication<Application>().contentResolver
                        val resources = getApplication<Application>().resources
                        val list = ArrayList<ContactsDocument.ContactEntry>()
                        for (contact in contacts) {
                            val contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.lookupKey)
                            // The photo stream, when present, is decoded and closed by use. The
                            // bitmap, or null when the contact has no photo, is passed to
                            // cropToCircle.
                            val photo: Bitmap? = CircleBitmapKt.cropToCircle(
                                ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri)
                                    ?.use { BitmapFactory.decodeStream(it) }
                            )
                            val items = ArrayList<ContactsDocument.FieldGroup>()
                            // Reads every data row of this contact using the generic MIMETYPE and
                            // DATA1 to DATA15 columns. Each kind's named columns below are aliases
                            // of these generic columns, so every getColumnIndexOrThrow resolves
                            // against this one projection.
                            contentResolver.query(
                                android.net.Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                                arrayOf(
                                    ContactsContract.Contacts.Data.MIMETYPE,
                                    ContactsContract.Contacts.Data.DATA1,
                                    ContactsContract.Contacts.Data.DATA2,
                                    ContactsContract.Contacts.Data.DATA3,
                                    ContactsContract.Contacts.Data.DATA4,
                                    ContactsContract.Contacts.Data.DATA5,
                                    ContactsContract.Contacts.Data.DATA6,
                                    ContactsContract.Contacts.Data.DATA7,
                                    ContactsContract.Contacts.Data.DATA8,
                                    ContactsContract.Contacts.Data.DATA9,
                                    ContactsContract.Contacts.Data.DATA10,
                                    ContactsContract.Contacts.Data.DATA11,
                                    ContactsContract.Contacts.Data.DATA12,
                                    ContactsContract.Contacts.Data.DATA13,
                                    ContactsContract.Contacts.Data.DATA14,
                                    ContactsContract.Contacts.Data.DATA15
                                ),
                                null,
                                null,
                                null
                            )?.use { cursor ->
                                val mimeTypeColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.Data.MIMETYPE)

                                // Each kind collects into its own list, and the lists become
                                // groups after the loop.
                                val phones = ArrayList<ContactsDocument.Field>()
                                val phoneNumberColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                val phoneTypeColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)
                                val phoneLabelColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL)

                                val emails = ArrayList<ContactsDocument.Field>()
                                val emailNumberColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)
                                val emailTypeColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE)
                                val emailLabelColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.LABEL)

                                val ims = ArrayList<ContactsDocument.Field>()
                                // IM entries are only read below API 35
                                val imPair = Pair(
                                    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                                    if (Build.VERSION.SDK_INT < 35) {
                                        val imAddressColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.DATA)
                                        val imProtocolColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.PROTOCOL)
                                        // The trailing semicolon ends this statement. Without it,
                                        // the braces that follow would be parsed as a trailing
                                        // lambda passed to the previous call rather than as the
                                        // lambda this branch returns.
                                        val imCustomProtocolColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
                                        {
                                            val address: String? = cursor.getString(imAddressColumn)?.trim()?.takeIf { it.isNotEmpty() }
                                            if (address != null) {
                                                ims.add(
                                                    ContactsDocument.Field(
                                                        address,
                                                        ContactsContract.CommonDataKinds.Im.getProtocolLabel(
                                                            resources,
                                                            cursor.getInt(imProtocolColumn),
                                                            cursor.getString(imCustomProtocolColumn)
                                                        ).toString().trim()
                                                    )
                                                )
                                            }
                                            address
                                        }
                                    } else {
                                        null
                                    }
                                )

                                val addresses = ArrayList<ContactsDocument.Field>()
                                val addressesAddressColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
                                val addressesTypeColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
                                val addressesLabelColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)

                                val organizations = ArrayList<ContactsDocument.Field>()
                                val organizationNameColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY)
                                val organizationTitleColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE)
                                val organizationTypeColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TYPE)
                                val organizationLabelColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.LABEL)

                                val notes = ArrayList<ContactsDocument.Field>()
                                val noteColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Note.NOTE)

                                // Dispatches each row by MIME type. Rows of any other kind, such
                                // as structured names or photos, match no branch and are dropped.
                                // Each handled kind trims its value, skips empty results, and
                                // takes its label from the platform's getTypeLabel for the row's
                                // type and custom label.
                                while (cursor.moveToNext()) {
                                    when(cursor.getString(mimeTypeColumn)) {
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                                            cursor.getString(phoneNumberColumn)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                                phones.add(
                                                    ContactsDocument.Field(
                                                        it,
                                                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                                            resources,
                                                            cursor.getInt(phoneTypeColumn),
                                                            cursor.getString(phoneLabelColumn)
                                                        ).toString().trim()
                                                    )
                                                )
                                            }
                                        }
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                                            cursor.getString(emailNumberColumn)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                                emails.add(
                                                    ContactsDocument.Field(
                                                        it,
                                                        ContactsContract.CommonDataKinds.Email.getTypeLabel(
                                                            resources,
                                                            cursor.getInt(emailTypeColumn),
                                                            cursor.getString(emailLabelColumn)
                                                        ).toString().trim()
                                                    )
                                                )
                                            }
                                        }
                                        // Works as a when condition because imPair.first is a MIME
                                        // string compared by equality with the row's type.
                                        imPair.first -> imPair.second?.invoke()
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                                            cursor.getString(addressesAddressColumn)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                                addresses.add(
                                                    ContactsDocument.Field(
                                                        it,
                                                        ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
                                                            resources,
                                                            cursor.getInt(addressesTypeColumn),
                                                            cursor.getString(addressesLabelColumn)
                                                        ).toString().trim()
                                                    )
                                                )
                                            }
                                        }
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                                            // Company and title are trimmed and joined with
                                            // missing or empty parts skipped. Company " North "
                                            // with title "Lead" gives "North, Lead". A title alone
                                            // gives just the title, and when both are missing the
                                            // row is skipped.
                                            listOf(
                                                cursor.getString(organizationNameColumn)?.trim(),
                                                cursor.getString(organizationTitleColumn)?.trim()
                                            )
                                                .filter { !it.isNullOrEmpty() }.joinToString(", ").takeIf { it.isNotEmpty() }?.let {
                                                    organizations.add(
                                                        ContactsDocument.Field(
                                                            it,
                                                            ContactsContract.CommonDataKinds.Organization.getTypeLabel(
                                                                resources,
                                                                cursor.getInt(organizationTypeColumn),
                                                                cursor.getString(organizationLabelColumn)
                                                            ).toString().trim()
                                                        )
                                                    )
                                                }
                                        }
                                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                                            cursor.getString(noteColumn)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                                // Notes carry an empty label.
                                                notes.add(ContactsDocument.Field(it, ""))
                                            }
                                        }
                                    }
                                }
                                // Groups are added in a fixed order, only when non-empty, with
                                // titles taken from string resources.
                                if (phones.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.phone_numbers), phones))
                                if (emails.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.emails), emails))
                                if (ims.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.instant_messengers), ims))
                                if (addresses.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.addresses), addresses))
                                if (organizations.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.organizations), organizations))
                                if (notes.isNotEmpty()) items.add(ContactsDocument.FieldGroup(resources.getString(R.string.notes), notes))
                            }
                            // Missing names are stored as empty strings in the document.
                            list.add(ContactsDocument.ContactEntry(contact.primaryName ?: "", contact.alterName ?: "", photo, items))
                        }

                        // The millisecond timestamp in the name gives each export its own file in
                        // the external cache.
                        val file = File(getApplication<Application>().externalCacheDir, "contacts_" + System.currentTimeMillis() + ".json")
                        val uri = Uri.fromFile(file)
                        // Name format and sort order are mapped from the same codes refresh uses.
                        // Unknown or null values fall back to first name and first-name ascending.
                        ContactsDocument.save(
                            ContactsDocument(
                                when (showAs.value) {
                                    "last_name" -> ContactsDocument.NameFormat.LAST_NAME
                                    else -> ContactsDocument.NameFormat.FIRST_NAME
                                },
                                when (sortBy.value) {
                                    "last_name_asc" -> ContactsDocument.SortOrder.LAST_NAME_ASC
                                    "last_name_desc" -> ContactsDocument.SortOrder.LAST_NAME_DESC
                                    "first_name_desc" -> ContactsDocument.SortOrder.FIRST_NAME_DESC
                                    else -> ContactsDocument.SortOrder.FIRST_NAME_ASC
                                },
                                list
                            ),
                            uri
                        )
                        // Becomes the intent's data. Posting the intent to pendingIntent hands it
                        // to the activity.
                        uri
                    }
                }
            }
        }
    }

    /**
     * Keys under which the picker's choices persist in the default shared preferences.
     */
    companion object Holder {
        private const val PREF_SHOW_AS = "contacts_picker_show_as"
        private const val PREF_SORT = "contacts_picker_sort_by"
        private const val PREF_FILTER_PHONE = "contacts_picker_filter_phone"
        private const val PREF_FILTER_EMAIL = "contacts_picker_filter_email"
    }

    /**
     * Recent-query suggestion provider for the search box. Its authority string comes from a
     * resource, and both saveSuggestion and onCreate use !! on the result, so they throw when the
     * context is null.
     */
    class ContactsSearchSuggestionsProvider : BaseProvider() {

        companion object Companion {
            fun getSearchHint(context: Context?): String? = context?.getString(R.string.contacts_search_suggestions_authority)

            fun saveSuggestion(context: Context, query: String) {
                BaseProvider.saveQuery(context, getSearchHint(context)!!, query)
            }
        }

        override fun onCreate(): Boolean {
            // Registers the authority with setupSuggestions before the base onCreate runs.
            setupSuggestions(getSearchHint(context)!!)
            return super.onCreate()
        }
    }

    private val itemsView: RecyclerView by lazy { findItemsView() }
    /**
     * lateinit because it is built in onCreate against itemsView and the adapter. Code that can
     * run before then checks isInitialized first.
     */
    private lateinit var tracker: SelectionTracker<String>
    /**
     * Overlay that is shown while the search field has focus; its click listener consumes taps on
     * the content below.
     */
    private val contentLocker: View by lazy { findContentLocker() }
    private val itemSpacing: Int by lazy { computeItemSpacing() }
    /**
     * Shows the locker only while the field has focus. On a focus change while
     * pendingSearchRestore is set, a null applied query collapses the search item; otherwise the
     * field is reset to the applied query. For example, with "ann" applied, editing the text to
     * "an" and leaving the field puts "ann" back.
     */
    private fun handleSearchFocus(item: MenuItem, searchView: SearchView, hasFocus: Boolean) {
        contentLocker.visibility = if (hasFocus) View.VISIBLE else View.GONE
        if (pendingSearchRestore) {
            if (viewModel.searchQuery.value == null) {
                item.collapseActionView()
            } else {
                searchView.setQuery(viewModel.searchQuery.value, false)
            }
        }
        pendingSearchRestore = true
    }

    private val actionHolderView: ViewGroup by lazy { findActionHolderView() }
    private val preferences: SharedPreferences by lazy { createPreferences() }
    /**
     * Created with the activity, so the key provider and holders always refer to this single item
     * list.
     */
    private val adapter = ContactsAdapter()
    /**
     * refresh reads every setting straight from the view model, so a single rebuild covers a
     * change to any of them.
     */
    private fun onShowAsChanged(showAs: String?) {
        adapter.refresh()
    }

    private fun onSortChanged(sortBy: String?) {
        adapter.refresh()
    }

    private fun onPhoneFilterChanged(phoneFilter: Boolean?) {
        adapter.refresh()
    }

    private fun onEmailFilterChanged(emailFilter: Boolean?) {
        adapter.refresh()
    }

    private fun onQueryChanged(query: String?) {
        adapter.refresh()
    }

    /**
     * A denial with no rationale either before or after the request means the system will not show
     * the dialog again, so the app's settings page is opened instead. A first denial leaves the
     * rationale flag set afterwards, so only the banner stays. After a grant, the fetch itself is
     * started by onResume, which checks for a missing list.
     */
    private fun handlePermissionResult(isGranted: Boolean) {
        viewModel.viewState.value = if (isGranted) ViewState.CONTACTS_VIEW else ViewState.PERMISSION_VIEW
        if (!isGranted && !viewModel.rationaleShown && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                )
            )
        }
    }

    /**
     * Registered as a field initializer, because activity result launchers must be registered
     * before the activity is started.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> handlePermissionResult(isGranted) }
    private fun requestContactsPermission() {
        // Recorded before launching, while it still reflects the state from before this request.
        viewModel.rationaleShown = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Returns the export intent to the caller and closes the picker.
     */
    private fun handlePickedResult(intent: Intent?) {
        intent?.let {
            setResult(RESULT_OK, it)
            finish()
        }
    }

    /**
     * Exactly one of the three areas is visible for each state, and the progress indicator covers
     * both fetching and exporting.
     */
    private fun updateViewState(state: ViewState) {
        @Suppress("LocalVariableName") val _progressView = progressView
        @Suppress("LocalVariableName") val _permissionView = permissionView
        _progressView.visibility = if (state == ViewState.CONTACTS_FETCH || state == ViewState.RESULT_COMPUTING) View.VISIBLE else View.GONE
        _permissionView.visibility = if (state == ViewState.PERMISSION_VIEW) View.VISIBLE else View.GONE
        itemsView.visibility = if (state == ViewState.CONTACTS_VIEW) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds from the view model rather than from the passed list, so the sort, filters and
     * query all apply.
     */
    private fun onContactsLoaded(contacts: List<Contact?>?) {
        adapter.refresh()
    }

    // Consumes clicks so the content below stays locked while searching.
    private fun onContentLockerClick(view: View) {
    }

    /**
     * Hides every menu item, search included, unless the grid is showing.
     */
    private fun updateMenuItems(menu: Menu, state: ViewState) {
        (0 until menu.size()).forEach { menu.getItem(it).isVisible = state == ViewState.CONTACTS_VIEW }
    }

    /**
     * Before the tracker exists the count is zero. Three selected contacts, for example, show the
     * formatted selected-count title and reveal the action holder, while zero restores the plain
     * title.
     */
    private fun updateTitleAndActionHolder() {
        val count = if(::tracker.isInitialized) tracker.selection.size() else 0
        title = if (count > 0) getString(R.string.contacts_picker_selected_count, count) else getString(R.string.contacts_picker_title)
        actionHolderView.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun findPermissionView(): ViewGroup = findViewById(R.id.permission_container)

    private fun findProgressView(): View = findViewById(R.id.progress_indicator)

    private fun createViewModel(): ContactsViewModel = ViewModelProvider(this).get(ContactsViewModel::class.java)

    private fun findItemsView(): RecyclerView = findViewById(R.id.contacts_list)

    private fun findActionHolderView(): ViewGroup = findViewById(R.id.action_holder)

    /**
     * Attaches the click listener on first lookup, which happens in handleSearchFocus.
     */
    private fun findContentLocker(): View = findViewById<View>(R.id.content_locker_view).apply { setOnClickListener { onContentLockerClick(it) } }

    private fun createPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Holds a sorted, filtered copy of the loaded contacts. items is also read by the key provider
     * and by both export actions, so positions and keys always refer to this list.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Suppress("WeakerAccess")
    inner class ContactsAdapter : RecyclerView.Adapter<ContactViewHolder>() {

        val items = ArrayList<Contact>()

        @Suppress("WeakerAccess")
        fun refresh() {
            items.clear()
            viewModel.contacts.value?.let { items.addAll(it) }
            when (viewModel.sortBy.value) {
                "first_name_desc" -> items.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.primaryName ?: "" })
                "last_name_desc" -> items.sortWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.alterName ?: "" })
                "last_name_asc" -> items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.alterName ?: "" })
                "first_name_asc" -> items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.primaryName ?: "" })
            }
            if (viewModel.phoneFilter.value == true) {
                items.removeAll { !it.hasPhone }
            }
            if (viewModel.emailFilter.value == true) {
                items.removeAll { !it.hasEmail }
            }
            viewModel.searchQuery.value?.let { query ->
                val strings = query.split(" ")
                items.removeAll { contact -> !strings.all { contact.primaryName?.contains(it, true) ?: false } }
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        // Passes the activity's tracker so that each holder can toggle selection.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder = ContactViewHolder(parent, tracker)

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            holder.bind(items[position])
        }
    }


    /**
     * Tapping the row exports just that contact at once. Tapping the photo or the selection
     * overlay toggles its selection instead.
     */
    @Suppress("WeakerAccess")
    inner class ContactViewHolder(parent: ViewGroup, private val tracker: SelectionTracker<String>) :
        RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.contact_item, parent, false)) {

        private val nameView = itemView.findViewById<TextView>(R.id.name_text)
        private val photoView = itemView.findViewById<ImageView>(R.id.photo)
        private val checkView = itemView.findViewById<View>(R.id.check_mark)
        private val selectedOverlay = itemView.findViewById<View>(R.id.selected_overlay)
        /**
         * Set by bind and read by the ItemDetailsLookup to find the selection key under a touch.
         */
        var contact: Contact? = null
            private set

        init {
            itemView.setOnClickListener { onItemClick() }
            val onClickListener = View.OnClickListener { onCheckClick() }
            photoView.setOnClickListener(onClickListener)
            selectedOverlay.setOnClickListener(onClickListener)
        }

        private fun onItemClick() {
            contact?.let { viewModel.exportContacts(listOf(it)) }
        }

        private fun onCheckClick() {
            contact?.let {
                if (tracker.isSelected(it.lookupKey)) {
                    tracker.deselect(it.lookupKey)
                } else {
                    tracker.select(it.lookupKey)
                }
            }
        }

        /**
         * Shows the primary name only when showAs is first_name, and the alternative name
         * otherwise. The photo is requested circle-cropped at itemSpacing pixels, with the
         * placeholder for missing photos. Selection shows as the check mark and the overlay's
         * activated state. A null contact clears the stored contact and leaves the views as they
         * were.
         */
        fun bind(contact: Contact?) {
            this.contact = contact

            contact?.let {
                nameView.text = if (viewModel.showAs.value == "first_name") it.primaryName else it.alterName
                @Suppress("LocalVariableName")
                val _photoView = photoView
                _photoView.context.imageLoader.enqueue(ImageRequest.Builder(_photoView.context).data(it.photoUri).target(_photoView)
                    .placeholder(R.drawable.contact_photo_placeholder).error(R.drawable.contact_photo_placeholder).size(itemSpacing)
                    .transformations(CircleCropTransformation()).crossfade(true).build())
                val checked = tracker.isSelected(it.lookupKey)
                checkView.visibility = if (checked) View.VISIBLE else View.GONE
                selectedOverlay.isActivated = checked
            }
        }
    }
}
