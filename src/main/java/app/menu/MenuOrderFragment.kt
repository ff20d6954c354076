/*
 * Shows the menu entries stored in the printhand_menu SQLite table as a list the user can reorder
 * and switch on or off, and writes each change back to the table. onViewCreated fills the items
 * list from the database, then attaches an ItemTouchHelper and an adapter that both work on that
 * same list. A drag moves entries within items one step at a time and saves every position when
 * the drag ends, while a tap on a row flips its enabled flag and saves it at once. The lazily
 * opened database is shared by all of these and closed in onDestroy.
 */
package app.menu

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torrofen.printhand.App
import com.torrofen.printhand.PrintHandSettings
import com.torrofen.printhand.R
import com.torrofen.printhand.ui.ActivityMain

import menu.MenuDatabaseHelper
import menu.UriResolver

class MenuOrderFragment : Fragment() {

    /**
     * Holds the entries in display order; the adapter, the drag callback and the view holders all
     * read or change it, and savePositions writes each entry's index here as its position.
     */
    private val items = mutableListOf<MenuItem2>()
    /**
     * Opened on first use, which is loadItems during onViewCreated.
     */
    private val db: SQLiteDatabase by lazy { MenuDatabaseHelper(requireContext()).writableDatabase }

    override fun onResume() {
        super.onResume()
        // Raised on every resume, whether or not anything was changed.
        ActivityMain.rebuildPending = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // Lets rows scroll into the bottom padding area instead of being cut off at it.
            clipToPadding = false
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, i ->
                val sys = i.getInsets(WindowInsetsCompat.Type.systemBars())
                val cut = i.getInsets(WindowInsetsCompat.Type.displayCutout())
                // Left and right take the larger of the system bar and cutout insets so rows clear
                // both, the top padding is kept, and the bottom uses the system bars only.
                v.setPadding(maxOf(sys.left, cut.left), v.paddingTop,
                    maxOf(sys.right, cut.right), sys.bottom)
                i
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadItems()
        val recycler = view as RecyclerView

        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Example: items [A,B,C,D] with f=0 and t=2 becomes [B,C,D] after the removal and
                // [B,C,A,D] after the insert, matching notifyItemMoved(0, 2).
                val f = from.bindingAdapterPosition
                val t = to.bindingAdapterPosition
                items.add(t, items.removeAt(f))
                recycler.adapter?.notifyItemMoved(f, t)
                return true
            }
            // Swipe directions are 0, so this is never needed.
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
            // Drags start only from the handle's touch listener in MenuViewHolder.
            override fun isLongPressDragEnabled() = false
            // Runs once when a drag finishes, so positions are saved per drag rather than on every
            // onMove step.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                savePositions()
            }
        })
        itemTouchHelper.attachToRecyclerView(recycler)

        recycler.adapter = object : RecyclerView.Adapter<MenuViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                MenuViewHolder(parent, itemTouchHelper)
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: MenuViewHolder, position: Int) =
                holder.bind(items[position])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        db.close()
    }

    // Whether the settings allow showing the menu entry with this id.
    private fun isAvailable(id: String, settings: PrintHandSettings): Boolean =
        when (id) {
            "skydrive" -> settings.isOneDriveSourceEnabled()
            "clipboard" -> settings.isClipboardSourceEnabled()
            "emails" -> settings.isMailSourceEnabled()
            "web_pages" -> settings.isWebSourceEnabled()
            "contacts" -> settings.isContactsSourceEnabled()
            "messages" -> settings.isMessagesSourceEnabled()
            "google_docs" -> settings.isDriveSourceEnabled()
            "gallery" -> settings.isImagesSourceEnabled()
            "calendar" -> settings.isCalendarSourceEnabled()
            "call_log" -> settings.isCallLogSourceEnabled()
            "box" -> settings.isBoxSourceEnabled()
            "scan" -> settings.isScanEnabled()
            "files" -> settings.isFilesSourceEnabled()
            "gmail" -> settings.isGmailSourceEnabled()
            "facebook" -> settings.isFacebookSourceEnabled()
            "dropbox" -> settings.isDropboxSourceEnabled()
            else -> false
        }

    /**
     * Reads all columns ordered by position, taking column 0 as the id and column 2 as enabled,
     * where 1 means on. Ids that isAvailable rejects are skipped, and a missing icon or title
     * gives resource id 0.
     */
    private fun loadItems() {
        items.clear()
        val settings = (requireContext().applicationContext as App).appSettings
        db.query("printhand_menu", null, null, null, null, null, "position")
            .use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    if (isAvailable(id, settings)) {
                        items.add(MenuItem2(
                            id      = id,
                            icon    = UriResolver.MENU_ICONS[id] ?: 0,
                            label   = UriResolver.MENU_TITLES[id] ?: 0,
                            enabled = c.getInt(2) == 1
                        ))
                    }
                }
            }
    }

    private fun savePositions() {
        db.beginTransaction()
        try {
            // Positions count from 0, as the home screen and the older settings page count them, and
            // follow the current list order. Rows filtered out by isAvailable are not in items and
            // keep their stored position.
            items.forEachIndexed { index, item ->
                db.execSQL(
                    "UPDATE printhand_menu SET position = $index WHERE id = ?",
                    arrayOf(item.id)
                )
            }
            // Commits all position updates together; if any update throws, endTransaction rolls
            // the whole batch back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun toggleEnabled(item: MenuItem2) {
        // The list entry is flipped first, so the view holder can show item.enabled right after
        // this returns.
        item.enabled = !item.enabled
        db.execSQL(
            "UPDATE printhand_menu SET enabled = ${if (item.enabled) 1 else 0} WHERE id = ?",
            arrayOf(item.id)
        )
    }

    /**
     * icon and label are resource ids; enabled is mutable so a tap can change it in place without
     * reloading the list.
     */
    private class MenuItem2(
        val id: String,
        val icon: Int,
        val label: Int,
        var enabled: Boolean
    )

    /**
     * Inner so its listeners can reach items and toggleEnabled.
     */
    private inner class MenuViewHolder(
        parent: ViewGroup,
        touchHelper: ItemTouchHelper
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.menu_order_item, parent, false)
    ) {
        private val iconView = itemView.findViewById<ImageView>(R.id.icon)
        private val checkBox = itemView.findViewById<CheckedTextView>(R.id.checked_text)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, so it follows any earlier drags.
                val item = items[bindingAdapterPosition]
                toggleEnabled(item)
                checkBox.isChecked = item.enabled
            }
            itemView.findViewById<ImageView>(R.id.drag_handle).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper.startDrag(this)
                false
            }
        }

        fun bind(item: MenuItem2) {
            iconView.setImageResource(item.icon)
            checkBox.setText(item.label)
            checkBox.isChecked = item.enabled
        }
    }
}
