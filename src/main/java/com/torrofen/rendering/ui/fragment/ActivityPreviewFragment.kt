/*
 * Inflates the preview screen and sets up a RecyclerView whose PreviewAdapter starts with an empty
 * page list. It then fills that list with pages from a RenderingViewModel owned by this fragment.
 * Each value emitted by the page LiveData is handed to the adapter, and the three header text
 * views get fixed text.
 */
package com.torrofen.rendering.ui.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torrofen.printservice.IPage
import com.torrofen.printhand.rendering.R
import com.torrofen.rendering.ui.adapter.PreviewAdapter
import com.torrofen.rendering.viewmodel.RenderingViewModel

class ActivityPreviewFragment: Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var previewAdapter: PreviewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_activity_preview, container, false)

        // The adapter starts empty, and pages arrive only through the observer below.
        previewAdapter = PreviewAdapter(arrayListOf<IPage>())
        val mLayoutManager = LinearLayoutManager(activity)

        recyclerView = v.findViewById(R.id.list_preview)
        // Tells RecyclerView that changes to the adapter's content don't change the list's own
        // size.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(mLayoutManager)
        recyclerView.setAdapter(previewAdapter)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it is not shared
        // with the host activity.
        ViewModelProviders.of(this).get(RenderingViewModel::class.java).getPages().observeForever(object: Observer<List<IPage>?>{
            override fun onChanged(list: List<IPage>?) {
                // Every new value from getPages goes straight to the adapter.
                previewAdapter.setPages(list as ArrayList<IPage>)
            }
        })

        (v.findViewById<View>(R.id.preview_prefix) as AppCompatTextView).setText("MockPrefix")
        (v.findViewById<View>(R.id.preview_name) as AppCompatTextView).setText("MockName")
        (v.findViewById<View>(R.id.preview_description) as AppCompatTextView).setText("MockDescription")

        return v
    }

}
