package com.torrofen.printhand

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.placeholder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The photo picker where the system has none (before API 33): the device's images, newest
 * first; taps mark images, Print hands the marked ones back as ClipData.
 */
class GalleryPickerActivity : BaseActivity() {

    /** The picked images as ClipData; null when the picker was left without a pick. */
    class PickerContract : ActivityResultContract<Void?, ClipData?>() {
        override fun createIntent(context: Context, input: Void?): Intent = Intent(context, GalleryPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): ClipData? =
            if (resultCode == Activity.RESULT_OK) intent?.clipData else null
    }

    private val permission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    private val images = ArrayList<Uri>()
    private val marked = LinkedHashSet<Uri>()
    private val permissionView by lazy { findViewById<ViewGroup>(R.id.permission_container) }
    private val listView by lazy { findViewById<RecyclerView>(R.id.gallery_list) }
    private val printButton by lazy { findViewById<View>(R.id.print_button) }
    private val permissionLauncher = registerForActivityResult(RequestPermission()) { if (it) loadImages() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_picker)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        StatusBanner.showMessage(
            permissionView, BannerHelper.BannerKind.INFO, R.string.permission_required,
            R.string.permission_rationale_gallery, R.string.grant_access
        ) { permissionLauncher.launch(permission) }
        listView.layoutManager = GridLayoutManager(this, 3)
        listView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = images.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                layoutInflater.inflate(R.layout.item_gallery_image, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val uri = images[position]
                holder.itemView.findViewById<ImageView>(R.id.image).load(uri) { placeholder(R.drawable.icon_file_image) }
                holder.itemView.findViewById<View>(R.id.check_mark).isVisible = uri in marked
                holder.itemView.setOnClickListener { toggle(uri, holder.bindingAdapterPosition) }
            }
        }
        printButton.setOnClickListener { returnMarked() }
        updateTitle()
    }

    override fun onResume() {
        super.onResume()
        val granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        permissionView.isVisible = !granted
        if (granted && images.isEmpty()) loadImages()
    }

    private fun loadImages() {
        permissionView.isVisible = false
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) {
                val uris = ArrayList<Uri>()
                contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)))
                    }
                }
                uris
            }
            images.clear()
            images.addAll(found)
            listView.adapter?.notifyDataSetChanged()
        }
    }

    private fun toggle(uri: Uri, position: Int) {
        if (!marked.remove(uri)) marked.add(uri)
        listView.adapter?.notifyItemChanged(position)
        updateTitle()
    }

    /** The title counts the marked images; Print shows only while one is marked. */
    private fun updateTitle() {
        title = if (marked.isEmpty()) getString(R.string.gallery_picker_title) else getString(R.string.selected_count, marked.size)
        printButton.isVisible = marked.isNotEmpty()
    }

    private fun returnMarked() {
        val uris = marked.toList()
        if (uris.isEmpty()) return
        val clip = ClipData.newUri(contentResolver, getString(R.string.gallery_picker_title), uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        finishWithResult(Intent().apply { clipData = clip; addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) })
    }
}
