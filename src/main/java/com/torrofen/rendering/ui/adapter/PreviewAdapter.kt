/*
 * Shows a list of preview pages in a RecyclerView, with one plain ImageView per row that draws the
 * page's picture.
 */
package com.torrofen.rendering.ui.adapter

import android.graphics.drawable.PictureDrawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printservice.IPage

/** The preview's pages, a row each showing the page's picture. */
class PreviewAdapter(private var pages: ArrayList<IPage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Swaps the list reference and redraws every row. No diff is made, so all visible rows rebind
     * even when most pages are unchanged.
     */
    fun setPages(pages: ArrayList<IPage>) {
        this.pages = pages
        notifyDataSetChanged()
    }

    override fun getItemCount() = pages.size

    /**
     * adjustViewBounds lets the ImageView size itself to keep the picture's aspect ratio.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(ImageView(parent.context).apply { adjustViewBounds = true }) {}

    /**
     * A page without a picture gets a null drawable, which clears any image left over from a
     * recycled row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ImageView).setImageDrawable(pages[position].picture?.let { PictureDrawable(it) })
    }
}
