package com.torrofen.printhand.ui.widget

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CursorAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import coil3.load
import coil3.request.placeholder
import coil3.util.CoilUtils
import com.torrofen.printhand.R

/**
 * The images of one gallery bucket in a grid: a cell per MediaStore image row, with its thumbnail
 * and its mark. Thumbnails load only while the grid rests and the adapter is not paused.
 */
class GalleryImageAdapter(fragment: Fragment, private val grid: GridView) :
    CursorAdapter(fragment.requireContext(), null, 0), AbsListView.OnScrollListener {

    /** The grid's last scroll state. */
    @JvmField
    var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    private val checked = LinkedHashSet<Long>()
    private var paused = false

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false)

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        view.findViewById<View>(R.id.check_mark).isVisible = id in checked
        val image = view.findViewById<ImageView>(R.id.image)
        if (paused || scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            CoilUtils.dispose(image)
            image.setImageResource(R.drawable.icon_file_image)
        } else {
            image.load(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)) {
                placeholder(R.drawable.icon_file_image)
            }
        }
    }

    fun toggleChecked(position: Int) {
        val id = getItemId(position)
        if (!checked.remove(id)) checked.add(id)
    }

    /** The marked image ids, in the order they were marked. */
    fun getCheckedIds(): ArrayList<Long> = ArrayList(checked)

    /** Marks [ids] (the ones kept across a new query or a restart). */
    fun setCheckedIds(ids: List<Long>?) {
        checked.clear()
        ids?.let { checked.addAll(it) }
        notifyDataSetChanged()
    }

    fun setAllChecked(all: Boolean) {
        checked.clear()
        if (all) for (position in 0 until count) checked.add(getItemId(position))
    }

    fun getCheckedCount(): Int = checked.size

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /** Stops the thumbnail loads of the cells shown. */
    fun release() {
        for (i in 0 until grid.childCount) CoilUtils.dispose(grid.getChildAt(i).findViewById(R.id.image))
    }

    override fun onScrollStateChanged(view: AbsListView, state: Int) {
        scrollState = state
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) notifyDataSetChanged()
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }
}
