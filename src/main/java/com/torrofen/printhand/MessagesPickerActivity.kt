/*
 * Lets the user pick one or more SMS/MMS conversation threads and hands the result back to the
 * caller as a conversations URI whose "threads" query parameter lists the chosen thread IDs.
 * ConversationsViewModel reads threads, canonical addresses and contacts on the IO dispatcher and
 * publishes them through LiveData, together with the view state, sort key, search query and result
 * intent. The activity observes those values: every change to conversations, sort key or query
 * rebuilds the adapter list, and each view state shows exactly one panel. A SelectionTracker keyed
 * by thread ID drives an action mode for picking several threads, while a plain item tap picks
 * just one. When a result intent is published, the activity sets it as its result and finishes.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.ContentResolver
import android.content.ContentUris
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
import android.provider.Telephony
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.crossfade
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt

/**
 * Messages picker.
 */
class MessagesPickerActivity : BaseActivity() {
    /**
     * View state.
     */
    enum class ViewState {
        /**
         * ACCESS_VIEW and PERMISSIONS_VIEW show banners, CONVERSATIONS_FETCH and RESULT_COMPUTING
         * show the progress view, and CONVERSATIONS_VIEW shows the list and is the only state in
         * which menu items are visible.
         */
        ACCESS_VIEW,
        PERMISSIONS_VIEW,
        CONVERSATIONS_FETCH,
        CONVERSATIONS_VIEW,
        RESULT_COMPUTING
    }

    /**
     * Contract that starts the picker and returns the result URI.
     */
    class PickerContract : ActivityResultContract<Void?, Uri?>() {
        /**
         * The picker takes no input, so the intent only names this activity.
         */
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(
                context,
                MessagesPickerActivity::class.java
            )

        /**
         * The result code is not checked, so the data URI is returned whenever an intent comes
         * back; a picker closed without setResult delivers no intent, which yields null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent?.data
    }

    /**
     * View-model.
     */
    class ConversationsViewModel(val app: Application): AndroidViewModel(app) {
        /**
         * The first state depends on the app settings: ACCESS_VIEW while the SMS permission has
         * not yet been requested, CONVERSATIONS_VIEW otherwise, and onResume then downgrades the
         * latter to PERMISSIONS_VIEW if a permission is missing. This relies on the Application
         * being App.
         */
        val viewState = MutableLiveData(
            when ((app as App).appSettings.isSmsPermissionNotRequested()) {
                true -> ViewState.ACCESS_VIEW
                else -> ViewState.CONVERSATIONS_VIEW
            }
        )

        /**
         * Stays unset until the first successful load finishes, and onResume uses that null to
         * decide whether a load is still needed.
         */
        val conversations = MutableLiveData<List<Conversation>>()
        /**
         * Holds one of the four sort keys that refresh understands; the activity seeds it from
         * preferences in onCreate.
         */
        val sortBy = MutableLiveData<String?>()
        /**
         * A null query means no filtering; a non-null one, including an empty string, runs the
         * word filter in refresh.
         */
        val query = MutableLiveData<String?>()
        /**
         * Once set, the observer in the activity finishes the picker with this intent.
         */
        val resultIntent = MutableLiveData<Intent>()

        /**
         * Despite its name, this holds whether a permission rationale was due just before the last
         * request, as set by requestPermissionsAndSync.
         */
        private var permissionsGranted = false

        /**
         * Looks up a contact by matching the address either as a phone number, via
         * PHONE_NUMBERS_EQUAL with the phone MIME type, or as an exact email address with the
         * email MIME type, and returns the first row's display name and lookup key. If no row
         * matches or the query throws, it returns the address itself paired with a null lookup
         * key, so the caller still has something to display.
         */
        private fun queryContact(resolver: ContentResolver, phone: String): Pair<String?, String?> {
            try {
                val cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.Data.LOOKUP_KEY
                    ),
                    "(" +
                        "PHONE_NUMBERS_EQUAL(" +
                            ContactsContract.CommonDataKinds.Phone.NUMBER +
                            ",?" +
                        ") AND " +
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE +
                            "=?" +
                    ") OR (" +
                        ContactsContract.CommonDataKinds.Email.ADDRESS +
                        "=? AND " +
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE +
                            "=?" +
                    ")",
                    arrayOf(
                        phone,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        phone,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    ),
                    null
                )

                cursor?.use {
                    val name = cursor.getColumnIndex(
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                    )

                    val lookupKey = cursor.getColumnIndex(
                        ContactsContract.Data.LOOKUP_KEY
                    )

                    // Only the first matching row is used; further contacts sharing the number are
                    // ignored.
                    if (cursor.moveToNext()) {
                        return cursor.getString(name) to cursor.getString(lookupKey)
                    }
                }
            } catch (e: Exception) {
                AppLog.logException(e)
            }

            return phone to null
        }

        /**
         * Reads the sender address of the MMS with this ID from its address rows and decodes it
         * through the Latin-1 based decoder using the row's charset MIB; it returns null when
         * there is no such row, when the cursor is null, or when the query throws.
         */
        private fun queryAddress(resolver: ContentResolver, id: Long): String? {
            try {
                val cursor = resolver.query(
                    getAddressUri(id),
                    arrayOf(
                        Telephony.Mms.Addr.ADDRESS,
                        Telephony.Mms.Addr.CHARSET
                    ),
                    Telephony.Mms.Addr.TYPE +
                            "=?",
                    arrayOf(
                        // PDU "From" address type
                        "137"
                    ),
                    null
                )

                cursor?.use {
                    val address = cursor.getColumnIndex(
                        Telephony.Mms.Addr.ADDRESS
                    )

                    val charset = cursor.getColumnIndex(
                        Telephony.Mms.Addr.CHARSET
                    )

                    if (cursor.moveToNext()) {
                        return cursor.getString(address)?.decodeTextLatin(
                            cursor.getInt(charset)
                        )
                    }
                }
            } catch (e: Exception) {
                AppLog.logException(e)
            }

            return null
        }

        /**
         * Walks every part of an MMS: text parts are decoded and later joined with newlines, and
         * image parts are opened by their part ID and decoded into bitmaps. Parts with no content
         * type, text parts with no text, other MIME types and undecodable images are skipped. A
         * null cursor or any exception yields an empty string with null bitmaps.
         */
        private fun queryMessageContent(
            resolver: ContentResolver,
            id: Long
        ): Pair<String, List<Bitmap>?> {
            try {
                resolver.query(
                    getPartUri(id),
                    arrayOf(
                        Telephony.Mms.Part._ID,
                        Telephony.Mms.Part.CONTENT_TYPE,
                        Telephony.Mms.Part.TEXT,
                        Telephony.Mms.Part.CHARSET,
                        Telephony.Mms.Part._DATA
                    ),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    val strings = ArrayList<String>()
                    val bitmaps = ArrayList<Bitmap>()

                    val partId = cursor.getColumnIndex(
                        Telephony.Mms.Part._ID
                    )

                    val contentType = cursor.getColumnIndex(
                        Telephony.Mms.Part.CONTENT_TYPE
                    )

                    val text = cursor.getColumnIndex(
                        Telephony.Mms.Part.TEXT
                    )

                    val charset = cursor.getColumnIndex(
                        Telephony.Mms.Part.CHARSET
                    )

                    while (cursor.moveToNext()) {
                        val mime = cursor.getString(contentType) ?: continue

                        if (mime.startsWith("text/")) {
                            val string = cursor.getString(text) ?: continue

                            strings.add(
                                string.decodeTextUtf8(
                                    cursor.getInt(charset)
                                )
                            )
                        } else {
                            if (mime.startsWith("image/")) {
                                val id = cursor.getLong(partId)

                                // Each image is read through its own part URI, built from the
                                // part's _ID on mmsPartUri rather than from the per-message part
                                // URI used for the query.
                                resolver.openInputStream(
                                    ContentUris.withAppendedId(
                                        mmsPartUri,
                                        id
                                    )
                                )?.use { stream ->
                                    val bitmap = BitmapFactory.decodeStream(
                                        stream
                                    )

                                    if (bitmap != null) {
                                        bitmaps.add(
                                            bitmap
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // For example, two text parts "Hi" and "See you" plus one image become
                    // "Hi\nSee you" with a list of one bitmap.
                    return strings.joinToString("\n") to bitmaps
                }
            } catch (e: Exception) {
                AppLog.logException(e)
            }

            return "" to null
        }

        /**
         * Undoes a decoding done with the wrong charset: the string is turned back into bytes with
         * charset and those bytes are decoded again according to the MIB number. MIB 0 returns the
         * string unchanged, and any value other than 0, 3, 4 or 1015 is treated as UTF-8. For
         * example, with charset ISO-8859-1 and a UTF-8 MIB, the two characters "Ã©" become bytes
         * C3 A9, which decode as "é".
         */
        private fun String.decodeText(charset: Charset, mib: Int) =
            when (mib) {
                // Unspecified
                0 -> this

                // ANSI_X3.4-1968
                3 -> String(
                    toByteArray(
                        charset
                    ),
                    Charsets.US_ASCII
                )

                // ISO_8859-1:1987
                4 -> String(
                    toByteArray(
                        charset
                    ),
                    Charsets.ISO_8859_1
                )

                // UTF-16
                1015 -> String(
                    toByteArray(
                        charset
                    ),
                    Charsets.UTF_16
                )

                // UTF-8
                else -> String(
                    toByteArray(
                        charset
                    ),
                    Charsets.UTF_8
                )
            }

        /**
         * Used for MMS part text, which is re-encoded as UTF-8 before decoding with the part's
         * MIB.
         */
        private fun String.decodeTextUtf8(mib: Int) =
            decodeText(
                Charsets.UTF_8,
                mib
            )

        /**
         * Used for addresses and thread snippets, which are re-encoded as ISO-8859-1 before
         * decoding with their MIB.
         */
        private fun String.decodeTextLatin(mib: Int) =
            decodeText(
                Charsets.ISO_8859_1,
                mib
            )

        /**
         * Reads the conversations list into [list].
         */
        private fun fetchConversations(list: MutableList<Conversation>) {
            // Runs on the IO dispatcher from loadConversations. Rows are appended to the caller's
            // list as they are read, so if an exception stops the loop partway, the threads read
            // so far are still kept.
            val resolver = app.contentResolver

            try {
                // The cursor columns are read by position below, so this projection order (0 id, 1
                // recipient IDs, 2 snippet, 3 snippet charset, 4 message count, 5 date) must stay
                // in step with the getX calls.
                resolver.query(
                    threadsUri,
                    arrayOf(
                        "_id",
                        "recipient_ids",
                        "snippet",
                        "snippet_cs",
                        "message_count",
                        "date"
                    ),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val names = ArrayList<String>()
                        var photoUri: Uri? = null

                        // recipient_ids is a space-separated list of canonical address IDs; for
                        // example "3 7" triggers two canonical-address queries, and the resulting
                        // names are joined as "name-of-3, name-of-7".
                        cursor.getString(1)?.split(" ")?.forEach { recipientId ->
                            val address = resolver.query(
                                Uri.withAppendedPath(
                                    canonicalAddressUri,
                                    recipientId
                                ),
                                null,
                                null,
                                null,
                                null
                            )?.use {
                                // A recipient whose canonical address cannot be found, or whose
                                // cursor is null, is skipped through return@forEach and
                                // contributes no name.
                                if (it.moveToFirst()) it.getString(it.getColumnIndex("address")) else null
                            } ?: return@forEach

                            // Each recipient costs one extra contacts query, so loading time grows
                            // with the number of recipients across all threads.
                            val (name, lookupKey) = queryContact(
                                resolver,
                                address
                            )

                            names.add(
                                name ?: address
                            )

                            // Only the first recipient that resolves to a contact supplies the
                            // thread's photo; group threads show that one person's display photo.
                            if (photoUri == null && lookupKey != null) {
                                photoUri = Uri.withAppendedPath(
                                    Uri.withAppendedPath(
                                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                        lookupKey
                                    ),
                                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO
                                )
                            }
                        }

                        // The thread snippet goes through the Latin-1 based decoder with its
                        // snippet_cs MIB, and the date column is passed on unchanged and later
                        // formatted as milliseconds.
                        list.add(
                            Conversation(
                                cursor.getLong(0),
                                names.joinToString(", "),
                                photoUri,
                                cursor.getString(2)?.decodeTextLatin(
                                    cursor.getInt(3)
                                ),
                                cursor.getInt(4),
                                cursor.getLong(5)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                AppLog.logException(e)
            }
        }

        /**
         * Builds the result URI for the selected [conversations].
         */
        private fun buildResultUri(conversations: List<Conversation>): Uri =
            conversationsUri.buildUpon()
                .appendQueryParameter(
                    "threads",
                    conversations.joinToString(",") { it.id.toString() }
                )
                .build()

        /**
         * Builds a result intent.
         */
        fun buildResultIntent(conversations: List<Conversation>) {
            // The state switches to RESULT_COMPUTING before the URI is built, which shows the
            // progress view and hides the menu while the result is being prepared.
            viewModelScope.launch {
                viewState.value = ViewState.RESULT_COMPUTING

                val uri =
                    withContext(Dispatchers.IO) {
                        // An empty selection still produces a URI, one whose threads parameter is
                        // empty.
                        buildResultUri(conversations)
                    }

                // Setting this LiveData is what finishes the activity, through onResultReceived.
                resultIntent.value = Intent().setData(uri)
            }
        }

        /**
         * Loads conversations.
         */
        fun loadConversations() {
            viewModelScope.launch {
                // onResume skips starting a second load while the state is CONVERSATIONS_FETCH,
                // which this line sets before any IO starts.
                viewState.value = ViewState.CONVERSATIONS_FETCH

                val list = ArrayList<Conversation>()

                // The list is filled on the IO dispatcher but published only after the fetch
                // returns, so observers never see it half-filled.
                withContext(Dispatchers.IO) {
                    fetchConversations(list)
                }

                // The list is published before the state changes, so the list view becomes visible
                // with items already in the adapter.
                conversations.value = list
                viewState.value = ViewState.CONVERSATIONS_VIEW
            }
        }

        /**
         * Remembers whether a permission rationale was due before the request.
         */
        fun setPermissionsGranted(granted: Boolean) {
            permissionsGranted = granted
        }

        /**
         * Tells whether a permission rationale was due before the request.
         */
        fun isPermissionsGranted(): Boolean = permissionsGranted
    }

    /**
     * Conversation view holder.
     */
    private inner class ConversationViewHolder(
        parent: ViewGroup,
        private val tracker: SelectionTracker<Long>
    ) : RecyclerView.ViewHolder(
        layoutInflater.inflate(
            R.layout.item_conversation,
            parent,
            false
        )
    ) {
        /**
         * View lookups happen once per holder; the IDs must exist in item_conversation.
         */
        private val companionsNameView =
            itemView.findViewById<TextView>(
                R.id.companions_name
            )

        private val snippetView =
            itemView.findViewById<TextView>(
                R.id.snippet
            )

        private val dateView =
            itemView.findViewById<TextView>(
                R.id.info
            )

        private val photoView =
            itemView.findViewById<ImageView>(
                R.id.photo
            )

        private val checkmarkView =
            itemView.findViewById<View>(
                R.id.checkmark
            )

        private val selectedOverlay =
            itemView.findViewById<View>(
                R.id.selection
            )

        /**
         * This is null until bind is called; TrackerCallbacks reads it to obtain the selection key
         * under a touch.
         */
        var conversation: Conversation? = null
            private set

        /**
         * A tap on the row picks that one thread at once, while a tap on the photo or the
         * selection overlay toggles it in the multi-selection instead.
         */
        init {
            itemView.setOnClickListener {
                onItemClick(it)
            }

            val checkListener = View.OnClickListener {
                onCheckClick(it)
            }

            photoView.setOnClickListener(checkListener)
            selectedOverlay.setOnClickListener(checkListener)
        }

        /**
         * Ignores any current multi-selection and returns only this holder's thread.
         */
        private fun onItemClick(@Suppress("UNUSED_PARAMETER") view: View) {
            conversation?.let {
                viewModel.buildResultIntent(
                    listOf(it)
                )
            }
        }

        /**
         * Flips this thread's membership in the tracker; the tracker observer then starts or
         * finishes the action mode, and the tracker rebinds the row so the checkmark updates.
         */
        private fun onCheckClick(@Suppress("UNUSED_PARAMETER") view: View) {
            conversation?.let {
                when (
                    tracker.isSelected(
                        it.id
                    )
                ) {
                    true -> tracker.deselect(
                        it.id
                    )
                    else -> tracker.select(
                        it.id
                    )
                }
            }
        }

        /**
         * Binding null only clears the stored conversation and leaves the old texts and photo on
         * screen.
         */
        fun bind(conversation: Conversation?) {
            this.conversation = conversation

            conversation ?: return

            companionsNameView.text =
                conversation.companionsDisplayName
            
            snippetView.text =
                conversation.snippet
            
            // The info line fills the conversation_info format with the message count and the
            // thread date, formatted with year, date and time in the device locale.
            dateView.text =
                getString(
                    R.string.conversation_info,
                    conversation.messagesCount,
                    DateUtils.formatDateTime(
                        this@MessagesPickerActivity,
                        conversation.date,
                        DateUtils.FORMAT_SHOW_YEAR
                            or DateUtils.FORMAT_SHOW_DATE
                            or DateUtils.FORMAT_SHOW_TIME
                    )
                )

            // Coil loads the contact display photo into a circle crop; the placeholder drawable
            // covers loading, failures and a null URI.
            photoView.load(
                conversation.companionsPhotoUri
            ) {
                placeholder(
                    R.drawable.contact_placeholder
                )
                error(
                    R.drawable.contact_placeholder
                )
                fallback(
                    R.drawable.contact_placeholder
                )
                // The size is in pixels, taken from gridThumbnailSize.
                size(
                    gridThumbnailSize
                )
                transformations(
                    CircleCropTransformation()
                )
                crossfade(
                    true
                )
            }

            // The checkmark and the activated overlay mirror the tracker's state each time the row
            // is bound.
            when (
                tracker.isSelected(
                    conversation.id
                )
            ) {
                true -> {
                    checkmarkView.visibility = View.VISIBLE
                    selectedOverlay.isActivated = true
                }

                else -> {
                    checkmarkView.visibility = View.GONE
                    selectedOverlay.isActivated = false
                }
            }
        }
    }

    /**
     * Maps touch events to the selected conversation.
     */
    private class TrackerCallbacks(
        private val recyclerView: RecyclerView
    ) : ItemDetailsLookup<Long>() {
        /**
         * Maps a touch to the holder under it. Every child of this RecyclerView is a
         * ConversationViewHolder, which makes the cast hold.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            // A touch between rows returns null, so the tracker ignores it.
            val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
            val holder = recyclerView.getChildViewHolder(view) as ConversationViewHolder

            return object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int =
                    holder.bindingAdapterPosition

                /**
                 * The key is the thread ID; an unbound holder gives a null key.
                 */
                override fun getSelectionKey(): Long? =
                    holder.conversation?.id
            }
        }
    }

    /**
     * Suggestions provider.
     */
    class MessagesSearchSuggestionsProvider : BaseProvider() {
        companion object {
            /**
             * Despite the name, this returns the suggestions authority string from resources, and
             * it returns null when the context is null.
             */
            fun getSearchHint(context: Context?) =
                context?.getString(
                    R.string.messages_suggestions_authority
                )

            /**
             * Stores a submitted query as a recent search under that authority; the !! throws if
             * the resource lookup returns null.
             */
            fun saveRecentQuery(context: Context, query: String) {
                BaseProvider.saveQuery(
                    context,
                    getSearchHint(context)!!,
                    query
                )
            }
        }

        /**
         * Registers the suggestions authority before the base provider finishes its own setup.
         */
        override fun onCreate(): Boolean {
            setupSuggestions(
                getSearchHint(
                    context
                )!!
            )

            return super.onCreate()
        }
    }

    /**
     * Conversations adapter.
     */
    private val adapter =
        object : RecyclerView.Adapter<ConversationViewHolder>() {
            /**
             * Items.
             */
            val items = mutableListOf<Conversation>()

            /**
             * Checks if the query is matching.
             */
            private fun matchesQuery(
                query: List<String>?,
                conversation: Conversation
            ): Boolean {
                // Every space-separated word of the query must appear in the display name,
                // ignoring case; for example, the words "ann" and "sm" both occur in "Anna Smith",
                // so that thread is kept. An empty word list, or empty words produced by doubled
                // spaces, match everything, and a null list never reaches here because refresh
                // filters only on a non-null query.
                if ((query?.isEmpty() == true) ||
                    query?.all {
                        conversation.companionsDisplayName.contains(
                            it,
                            ignoreCase = true
                        )
                    } == true
                ) {
                    return true
                }

                return false
            }

            // Every holder shares the activity's tracker, which onCreate initialises before the
            // first layout.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ConversationViewHolder(
                    parent,
                    tracker
                )

            // Positions refer to the filtered and sorted items list, not to
            // viewModel.conversations.
            override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) =
                holder.bind(
                    items[position]
                )

            override fun getItemCount() =
                items.size

            /**
             * Refreshes items from the view-model.
             */
            fun refresh() {
                // Rebuilds the displayed list in a fixed order: copy every loaded conversation,
                // sort by the current key, and then drop those the query does not match. The order
                // matters because a null conversations value empties the list and any change to
                // any of the three inputs reruns the whole pipeline.
                with (
                    items
                ) {
                    clear()

                    // Conversations
                    viewModel.conversations.value?.let {
                        addAll(
                            it
                        )
                    }

                    // Sorting
                    when (viewModel.sortBy.value) {
                        "date_newer_first" -> {
                            // Date sorting uses the raw date value; an unknown or null sort key
                            // leaves the provider's order.
                            if (size > 1) {
                                sortWith(
                                    compareByDescending { it.date }
                                )
                            }
                        }

                        "date_older_first" -> {
                            if (size > 1) {
                                sortWith(
                                    compareBy { it.date }
                                )
                            }
                        }

                        "companion_name_asc" -> {
                            // Name sorting ignores case, so "bob" and "Bob" compare as equal and
                            // keep their relative order.
                            sortWith(
                                compareBy(String.CASE_INSENSITIVE_ORDER) { it.companionsDisplayName }
                            )
                        }

                        "companion_name_desc" -> {
                            sortWith(
                                compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.companionsDisplayName }
                            )
                        }
                    }

                    // Filtering
                    viewModel.query.value?.let {
                        // Splitting on single spaces means "a  b" yields "a", "" and "b", and the
                        // empty word matches every name.
                        val query = it
                            .split(
                                " "
                            )

                        // Filtering runs after sorting, so the sort order carries through to the
                        // filtered list.
                        retainAll {
                            matchesQuery(
                                query,
                                it
                            )
                        }
                    }
                }

                // The whole list is rebound because items were cleared and rebuilt in place;
                // selection keys remain thread IDs, so selected threads stay selected while they
                // are visible.
                notifyDataSetChanged()
            }
        }

    /**
     * Selection action mode callback.
     */
    private val actionModeCallback =
        object : ActionMode.Callback {
            // The action mode shows the selection menu plus the regular picker menu without
            // search, with only the select item shown as an action and every other item, including
            // the sort options, placed in the overflow.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater?.inflate(R.menu.messages_picker_selection, menu)
                mode.menuInflater?.inflate(R.menu.messages_picker, menu)

                menu.removeItem(R.id.search)
                repeat(menu.size()) {
                    with (menu.getItem(it)) {
                        setShowAsAction(
                            when (itemId) {
                                R.id.select -> MenuItem.SHOW_AS_ACTION_ALWAYS
                                else -> MenuItem.SHOW_AS_ACTION_NEVER
                            }
                        )
                    }
                }

                return true
            }

            // Reuses the activity's check-mark logic so the current sort option is ticked inside
            // the action mode too.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                onPrepareOptionsMenu(menu)
                return true
            }

            // Sort items fall through to onOptionsItemSelected, so sorting still works while a
            // selection is active.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.select ->{
                        // Only selected threads still present in the filtered list are returned,
                        // in the list's current order; selected threads hidden by the search are
                        // left out.
                        viewModel.buildResultIntent(
                            adapter.items
                                .filter {
                                    tracker.isSelected(
                                        it.id
                                    )
                                }
                        )

                        mode.finish()
                    }

                    // Selects every currently visible thread; threads hidden by the search are not
                    // added.
                    R.id.select_all -> {
                        tracker.setItemsSelected(
                            adapter.items
                                .map {
                                    it.id
                                },
                            true
                        )
                    }

                    else -> onOptionsItemSelected(
                        item
                    )
                }

                return true
            }

            // Ending the mode in any way drops the whole selection.
            override fun onDestroyActionMode(mode: ActionMode) {
                // The selection is cleared before actionMode is nulled, so the observer that this
                // call triggers still sees a mode and does not start a new one.
                tracker.clearSelection()
                actionMode = null
            }
        }

    /**
     * Selection tracker.
     */
    private lateinit var tracker: SelectionTracker<Long>

    /**
     * Selection action mode.
     */
    private var actionMode: ActionMode? = null

    /**
     * View-model.
     */
    private val viewModel: ConversationsViewModel by lazy {
        // The view-model is scoped to this activity, so loaded conversations, sort key and query
        // survive configuration changes.
        ViewModelProvider(
            this
        ).get(
            ConversationsViewModel::class.java
        )
    }

    /**
     * Preferences.
     */
    private val preferences: SharedPreferences by lazy {
        AppPreferences.get(
            this
        )
    }

    /**
     * Permissions launcher.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            onPermissionsResult(
                result
            )
        }

    /**
     * Access view.
     */
    private val accessView: ViewGroup by lazy {
        findViewById(
            R.id.access
        )
    }

    /**
     * Permissions view.
     */
    private val permissionsView: ViewGroup by lazy {
        findViewById(
            R.id.permissions
        )
    }

    /**
     * Progress view.
     */
    private val progressView: View by lazy {
        findViewById(
            R.id.progress
        )
    }

    /**
     * Content view.
     */
    private val itemsView: RecyclerView by lazy {
        findViewById(
            R.id.items
        )
    }

    /**
     * Content locker view, swallows clicks while the search field has focus.
     */
    private val contentLocker: View by lazy {
        // The empty click listener makes the locker consume taps, so list rows cannot be picked
        // while the search field has focus.
        with (
            findViewById<View>(
                R.id.content_locker
            )
        ) {
            // The listener is attached when the view is first used, in the search focus listener.
            setOnClickListener { }
            this
        }
    }

    /**
     * Contact photo size in pixels.
     */
    private val gridThumbnailSize: Int by lazy {
        (resources.displayMetrics.density * 40f).toInt()
    }

    /**
     * Content URIs and the permission list shared by the view-model and the activity.
     */
    companion object {
        /**
         * Both permissions must be granted; if either is missing, onResume shows PERMISSIONS_VIEW.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.READ_CONTACTS
        )

        /**
         * The simple=true parameter asks the threads provider for one row per thread with the
         * columns projected in fetchConversations.
         */
        private val threadsUri: Uri =
            Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true")
                .build()

        /**
         * A recipient ID is appended to this path to look up one canonical address row.
         */
        private val canonicalAddressUri: Uri =
            Uri.parse("content://mms-sms/canonical-address")

        private val canonicalAddressesUri: Uri =
            Uri.parse("content://mms-sms/canonical-addresses")

        private val conversationsUri: Uri =
            Telephony.MmsSms.CONTENT_CONVERSATIONS_URI

        /**
         * The platform constant is used from API 29; older releases get the same path parsed from
         * a string.
         */
        private val mmsPartUri: Uri =
            if (Build.VERSION.SDK_INT >= 29) Telephony.Mms.Part.CONTENT_URI
            else Uri.parse("content://mms/part")

        /**
         * API 30 and later use the platform helper; earlier releases build the mms/<id>/addr path
         * by hand.
         */
        private fun getAddressUri(id: Long): Uri {
            if (Build.VERSION.SDK_INT >= 30) {
                return Telephony.Mms.Addr.getAddrUriForMessage(id.toString())
            }

            return Telephony.Mms.CONTENT_URI.buildUpon()
                .appendPath(id.toString())
                .appendPath("addr")
                .build()
        }

        /**
         * API 30 and later use the platform helper; earlier releases build the mms/<id>/part path
         * by hand.
         */
        private fun getPartUri(id: Long): Uri {
            if (Build.VERSION.SDK_INT >= 30) {
                return Telephony.Mms.Part.getPartUriForMessage(id.toString())
            }

            return Telephony.Mms.CONTENT_URI.buildUpon()
                .appendPath(id.toString())
                .appendPath("part")
                .build()
        }
    }

    /**
     * Sets up views, the list, the selection tracker, the banners and the LiveData observers; the
     * steps that read state must follow those that create it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(
            savedInstanceState
        )

        setContentView(
            R.layout.activity_messages_picker
        )

        setupToolbar(
            findViewById<Toolbar>(
                R.id.toolbar
            )
        )

        BaseActivity.apply {
            findViewById<View>(
                R.id.container
            ).applyInsetMargins()

            itemsView.applyBottomInsetPadding()
        }

        // gridSpanCount and applyListPadding come from BaseActivity.
        itemsView.layoutManager = GridLayoutManager(
            this,
            gridSpanCount
        )

        applyListPadding(
            itemsView
        )

        // The adapter must be attached before the tracker is built, because
        // SelectionTracker.Builder takes it from the RecyclerView.
        itemsView.adapter = adapter

        // The tracker ID is also the key under which the selection is saved and restored in the
        // instance state.
        tracker = SelectionTracker.Builder(
            "messages_selection",
            itemsView,
            object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
                // SCOPE_MAPPED lets the tracker map keys and positions both ways; a key no longer
                // in the filtered list maps to -1.
                override fun getPosition(key: Long): Int =
                    adapter.items
                        .indexOfFirst {
                            key ==
                                    it.id
                        }

                // Positions are those of the adapter's filtered items.
                override fun getKey(position: Int): Long? =
                    adapter.items[position].id
            },
            TrackerCallbacks(
                itemsView
            ),
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(
            SelectionPredicates.createSelectAnything()
        ).build()

        // The first selection change starts the action mode; when the selection becomes empty, the
        // mode is finished, and onDestroyActionMode resets actionMode so the next selection starts
        // a fresh one.
        tracker.addObserver(
            /**
             * Sets edit mode on/off.
             */
            object : SelectionTracker.SelectionObserver<Long>() {
                override fun onSelectionChanged() {
                    super.onSelectionChanged()

                    if (actionMode == null) {
                        actionMode =
                            startSupportActionMode(
                                actionModeCallback
                            )
                    }

                    // For example, three selected threads set the title to the selected_count
                    // string formatted with 3.
                    when (tracker.hasSelection()) {
                        true -> actionMode?.setTitle(
                            getString(
                                R.string.selected_count,
                                tracker.selection.size()
                            )
                        )

                        else -> actionMode?.finish()
                    }
                }
            }
        )

        // Access view
        accessView.applyBottomInsetPadding()

        // The access banner's action only opens the help page.
        StatusBanner.showMessage(
            accessView,
            BannerHelper.BannerKind.WARNING,
            R.string.access_title,
            R.string.access_message,
            R.string.access_action
        ) {
            openHelpLink()
        }

        // Permissions view
        permissionsView.applyBottomInsetPadding()

        // The permissions banner's action requests both permissions.
        StatusBanner.showMessage(
            permissionsView,
            BannerHelper.BannerKind.INFO,
            R.string.permissions_title,
            R.string.permissions_message,
            R.string.permissions_action
        ) {
            requestPermissionsAndSync()
        }

        with (
            viewModel
        ) {
            // The saved sort key, defaulting to newest first, is set before the observers are
            // attached, so the first refresh already uses it.
            sortBy.value = preferences.getString(
                "messages_picker_sort_by",
                "date_newer_first"
            )

            // Each observer fires once with the current value when the activity starts, and
            // conversations, sort key and query then trigger refresh on every change.
            viewState.observe(
                this@MessagesPickerActivity
            ) {
                updateViewVisibility(
                    it
                )
            }

            conversations.observe(
                this@MessagesPickerActivity
            ) {
                onConversationsUpdated(
                    it
                )
            }

            sortBy.observe(
                this@MessagesPickerActivity
            ) {
                onSortChanged(
                    it
                )
            }

            query.observe(
                this@MessagesPickerActivity
            ) {
                onSearchQueryChanged(
                    it
                )
            }

            resultIntent.observe(
                this@MessagesPickerActivity
            ) {
                onResultReceived(
                    it
                )
            }
        }
    }

    /**
     * Wires the search action view: submitted queries and picked suggestions set viewModel.query,
     * and collapsing the search clears it. The suggestionsEnabled flag decides what happens to the
     * field when focus changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(
            R.menu.messages_picker,
            menu
        )

        menu.findItem(
            R.id.search
        )?.run {
            // The search item's action view must be an androidx SearchView for this cast to hold.
            val searchView =
                actionView as SearchView

            // Whether a focus change restores or collapses the query
            var suggestionsEnabled = true

            // Use Android recent history
            searchView.setQueryRefinementEnabled(
                true
            )

            // Set searchable configuration
            searchView.setSearchableInfo(
                ContextCompat.getSystemService(
                    this@MessagesPickerActivity,
                    SearchManager::class.java
                )?.getSearchableInfo(
                    componentName
                )
            )

            // Select to search
            searchView.setOnSuggestionListener(
                object : SearchView.OnSuggestionListener {
                    override fun onSuggestionSelect(position: Int): Boolean =
                        false

                    // Picking a suggestion submits its text through setQuery, which calls
                    // onQueryTextSubmit below, so the suggestion is stored and applied like a
                    // typed query.
                    override fun onSuggestionClick(position: Int): Boolean {
                        val cursor = searchView.suggestionsAdapter.cursor

                        if (cursor.moveToPosition(position)) {
                            // Cleared before setQuery so that the focus change that follows keeps
                            // the new text instead of restoring the old query.
                            suggestionsEnabled = false

                            searchView.setQuery(
                                cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                        SearchManager.SUGGEST_COLUMN_TEXT_1
                                    )
                                ),
                                true  // Submit
                            )
                        }

                        return true
                    }
                }
            )

            // Submit search
            searchView.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?): Boolean =
                        false

                    // Every submission, including an empty one, is saved as a recent query.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        MessagesSearchSuggestionsProvider.saveRecentQuery(application, query.orEmpty())

                        // An empty submission still sets a non-null query, and refresh keeps every
                        // thread for it.
                        viewModel.query.value = query

                        // Keep the submitted query when the focus goes away
                        suggestionsEnabled = false
                        // Dropping focus hides the keyboard and the content locker; because the
                        // flag was cleared just before, the focus listener leaves the submitted
                        // text as it is.
                        searchView.clearFocus()
                        return true
                    }
                }
            )

            // Display/dismiss suggestions and the content locker
            searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
                contentLocker.visibility = when (hasFocus) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }

                // When focus changes and the flag is set, an empty filter collapses the search,
                // otherwise the field is reset to the applied query, so unsubmitted edits are
                // dropped. After a submit or a suggestion, the flag skips this once and is then
                // set again.
                if (
                    suggestionsEnabled
                ) {
                    // Nothing to filter
                    if (viewModel.query.value == null) {
                        collapseActionView()
                    }

                    // Update query
                    else {
                        searchView.setQuery(
                            viewModel.query.value,
                            false
                        )
                    }
                }

                suggestionsEnabled = true
            }

            setOnActionExpandListener(
                object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    // Collapsing the search clears the filter, which reruns refresh over every
                    // thread.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        viewModel.query.value = null
                        return true
                    }
                }
            )
        }

        // Menu items stay hidden except in CONVERSATIONS_VIEW; the observer is tied to this menu
        // object and updates it immediately with the current state.
        viewModel.viewState.observe(
            this
        ) {
            updateMenuVisibility(
                menu,
                it
            )
        }

        return true
    }

    /**
     * Search intents from the search system arrive here; the query is stored as a recent search
     * and applied like a typed submission. The !! assumes a non-null intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(
            intent
        )

        if (
            Intent.ACTION_SEARCH ==
                    intent!!.action
        ) {
            val query = intent
                .getStringExtra(
                    SearchManager.QUERY
                ).orEmpty()

            MessagesSearchSuggestionsProvider.saveRecentQuery(application, query)

            viewModel.query.value = query
        }
    }

    /**
     * Runs after onCreate has built the tracker. The saved selection is restored only when no
     * search query is held in the view-model, and the query is then cleared, so the list comes
     * back unfiltered.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(
            savedInstanceState
        )

        if (
            viewModel.query.value == null
        ) {
            tracker.onRestoreInstanceState(
                savedInstanceState
            )
        }

        viewModel.query.value = null
    }

    /**
     * Rechecks permissions every time the activity comes to the foreground, so permissions changed
     * in system settings take effect on return. ACCESS_VIEW is left as it is.
     */
    override fun onResume() {
        super.onResume()

        if (
            viewModel.viewState.value != ViewState.ACCESS_VIEW
        ) {
            // Missing either permission shows the permissions banner.
            if (
                REQUIRED_PERMISSIONS.any {
                    ContextCompat.checkSelfPermission(
                        this,
                        it
                    ) != PackageManager.PERMISSION_GRANTED
                }
            ) {
                viewModel.viewState.value = ViewState.PERMISSIONS_VIEW
            }

            else {
                // Loads once: not while a fetch is running and not after conversations have been
                // set.
                if (
                    viewModel.viewState.value != ViewState.CONVERSATIONS_FETCH &&
                    viewModel.conversations.value == null
                ) {
                    viewModel.loadConversations()
                }
            }
        }
    }

    /**
     * Stores the selected thread IDs under the tracker's ID, for onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(
            outState
        )

        tracker.onSaveInstanceState(
            outState
        )
    }

    /**
     * Handles the four sort items and sends every other item to the base class; this is also
     * reached from the action mode for items it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val sortBy = when (item.itemId) {
            R.id.sort_companion_name_asc -> "companion_name_asc"
            R.id.sort_companion_name_desc -> "companion_name_desc"
            R.id.sort_date_newer_first -> "date_newer_first"
            R.id.sort_date_older_first -> "date_older_first"
            else -> null
        }

        when (sortBy) {
            null -> return super.onOptionsItemSelected(
                item
            )

            else -> {
                viewModel.sortBy.value = sortBy

                // The key is persisted under the same preference name that onCreate reads, so the
                // order survives restarts.
                preferences
                    .edit()
                    .putString(
                        "messages_picker_sort_by",
                        sortBy
                    )
                    .apply()

                item.isChecked = true
                return true
            }
        }
    }

    /**
     * Ticks the menu item of the current sort key; an unknown key maps to 0, which finds no item,
     * so nothing is ticked.
     */
    override fun onPrepareOptionsMenu(menu: Menu) =
        when (viewModel.sortBy.value) {
            "companion_name_asc" -> R.id.sort_companion_name_asc
            "companion_name_desc" -> R.id.sort_companion_name_desc
            "date_newer_first" -> R.id.sort_date_newer_first
            "date_older_first" -> R.id.sort_date_older_first
            else -> 0
        }.run {
            menu.findItem(
                this
            )?.run {
                isChecked = true
            }

            super.onPrepareOptionsMenu(
                menu
            )
        }

    /**
     * Requests the access permissions.
     */
    private fun requestPermissionsAndSync() {
        // Records, before asking, whether the system would show a rationale for either permission;
        // onPermissionsResult compares this with the state after the answer.
        viewModel.setPermissionsGranted(
            REQUIRED_PERMISSIONS.any {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    it
                )
            }
        )

        permissionLauncher.launch(
            REQUIRED_PERMISSIONS
        )
    }

    /**
     * Updates menu items visibility.
     */
    private fun updateMenuVisibility(menu: Menu, viewState: ViewState) {
        // Hides every item, search and sort options included, in any state other than
        // CONVERSATIONS_VIEW.
        repeat(menu.size()) {
            menu.getItem(
                it
            ).isVisible = viewState ==
                    ViewState.CONVERSATIONS_VIEW
        }
    }

    /**
     * Updates view visibility.
     */
    private fun updateViewVisibility(viewState: ViewState) {
        // Each state shows exactly one view; both CONVERSATIONS_FETCH and RESULT_COMPUTING map to
        // the progress view.
        accessView.visibility = when (viewState) {
            ViewState.ACCESS_VIEW -> View.VISIBLE
            else -> View.GONE
        }

        permissionsView.visibility = when (viewState) {
            ViewState.PERMISSIONS_VIEW -> View.VISIBLE
            else -> View.GONE
        }

        progressView.visibility = when (viewState) {
            ViewState.CONVERSATIONS_FETCH, ViewState.RESULT_COMPUTING -> View.VISIBLE
            else -> View.GONE
        }

        itemsView.visibility = when (viewState) {
            ViewState.CONVERSATIONS_VIEW -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Updates [adapter] items on conversations update.
     */
    private fun onConversationsUpdated(@Suppress("UNUSED_PARAMETER") conversations: List<Conversation>?) {
        adapter.refresh()
    }

    /**
     * Updates [adapter] items on sorting update.
     */
    private fun onSortChanged(@Suppress("UNUSED_PARAMETER") sortBy: String?) {
        adapter.refresh()
    }

    /**
     * Updates [adapter] items on search query update.
     */
    private fun onSearchQueryChanged(@Suppress("UNUSED_PARAMETER") query: String?) {
        adapter.refresh()
    }

    /**
     * Returns the result to the caller.
     */
    private fun onResultReceived(resultIntent: Intent?) {
        // Ignores a null intent, so the picker finishes only once a result has actually been
        // built.
        resultIntent ?: return

        setResult(
            Activity.RESULT_OK,
            resultIntent
        )

        finish()
    }

    /**
     * Handles permissions launcher callback.
     */
    private fun onPermissionsResult(result: Map<String, Boolean>) {
        // All granted moves to CONVERSATIONS_VIEW; the load itself is started from onResume while
        // conversations are still null. An empty result map also counts as granted, because all is
        // true on an empty collection, and onResume then rechecks the real permissions.
        when {
            // All permissions granted
            result.values.all { it } -> viewModel.viewState.value = ViewState.CONVERSATIONS_VIEW

            else -> {
                viewModel.viewState.value = ViewState.PERMISSIONS_VIEW

                // App settings open only when no rationale was due before the request and none is
                // due after the denial, as happens when the system no longer shows the permission
                // dialog. A first denial usually makes a rationale due, so it leaves the user on
                // the permissions banner instead.
                if (
                    !viewModel.isPermissionsGranted()
                ) {
                    // Need to show app settings
                    if (
                        REQUIRED_PERMISSIONS.none {
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                it
                            )
                        }
                    ) {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts(
                                    "package",
                                    packageName,
                                    null
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the help link in a browser.
     */
    private fun openHelpLink() {
        // The help URL comes from a string resource and is handed to the shared browser launcher.
        Uri.parse(
            getString(
                R.string.help_url
            )
        ).also { uri ->
            BrowserLauncherKt.openInBrowser(
                this,
                uri
            )
        }
    }

    /**
     * One displayed thread: id is the thread ID, used both as the selection key and in the result
     * URI; companionsDisplayName is the comma-joined recipient names; the photo URI may be null;
     * and date is in milliseconds as passed to DateUtils.formatDateTime.
     */
    data class Conversation(
        val id: Long,
        val companionsDisplayName: String,
        val companionsPhotoUri: Uri?,
        val snippet: String?,
        val messagesCount: Int,
        val date: Long
    )
}
