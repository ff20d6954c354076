/*
 * Runs a scanner screen that installs a native scanning pack, initializes it, searches for
 * devices, opens one, loads its options, scans pages and exports them as PDF, JPG or ZIP.
 * ScanViewModel makes every Sane call and publishes results through LiveData, and ScanActivity
 * observes that data to show the views that match the screen, install, scan and save states. Some
 * steps are chained through state alone: updateViewState calls the next view-model method when it
 * sees INIT_NONE, INIT_OK, DEVICE_OK or OPTIONS_OK. OptionsFragment is a bottom sheet on the same
 * activity-scoped view model; it lists device options and sends edits through setOption, while the
 * companion turns option names, values and units into display text.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.menu.AlertDialogBuilder
import com.torrofen.printhand.purchasing.PremiumManager
import com.torrofen.scanning.sane.Sane
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import analytics.Analytics
import packs.PackManager
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.atan2
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity keeps only view lookups and two adapter backing lists, devices and pagesList. Both
 * lists are refilled from ScanViewModel whenever its LiveData changes, so anything that must
 * survive recreation lives in the view model.
 */
class ScanActivity : BaseActivity() {

    /**
     * Stateless helpers that turn Sane.Option data into display strings; both the activity's
     * adapters and OptionsFragment call them with whatever Context they hold.
     */
    companion object {

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ScanActivity::class.java))
        }

        /**
         * Returns null, which hides the helper text, when the option has no range or its quant is
         * neither Int nor Double. A quant of 0 uses the plain min–max format; any other quant adds
         * the step. Example: min 50, max 1200, quant 0 passes "50" and "1200" to
         * scan_range_format, while quant 25 also passes "25" to scan_range_step_format.
         */
        private fun getConstraintText(option: Sane.Option, context: Context): String? {
            val quant = toIntValue(option.constraintRange?.quant) ?: return null
            if (quant == 0) {
                return String.format(
                    context.getString(R.string.scan_range_format),
                    getValueText(option.constraintRange?.min, context),
                    getValueText(option.constraintRange?.max, context)
                )
            }
            // The min, max and step go through getValueText, so Int bounds print as "300" and
            // Double bounds as "300.0".
            return String.format(
                context.getString(R.string.scan_range_step_format),
                getValueText(option.constraintRange?.min, context),
                getValueText(option.constraintRange?.max, context),
                getValueText(option.constraintRange?.quant, context)
            )
        }

        /**
         * Known option names map to localized description resources. Any other name falls back to
         * the device-supplied desc when it is non-empty, then to the option name, then to an empty
         * string, so the result is never null.
         */
        private fun getOptionDescription(option: Sane.Option, context: Context): String =
            when (option.name) {
                "green-gamma-table" -> context.getString(R.string.scan_option_green_gamma_table_desc)
                "auto-area-segmentation" -> context.getString(R.string.scan_option_auto_area_segmentation_desc)
                "preview-in-gray" -> context.getString(R.string.scan_option_preview_in_gray_desc)
                "resolution" -> context.getString(R.string.scan_option_resolution_desc)
                "sharpness" -> context.getString(R.string.scan_option_sharpness_desc)
                "threshold" -> context.getString(R.string.scan_option_threshold_desc)
                "analog-gamma" -> context.getString(R.string.scan_option_analog_gamma)
                "auto-eject" -> context.getString(R.string.scan_option_auto_eject_desc)
                "wait-for-button" -> context.getString(R.string.scan_option_wait_for_button_desc)
                "adf-mode" -> context.getString(R.string.scan_option_adf_mode_desc)
                "adf-wait" -> context.getString(R.string.scan_option_adf_wait_desc)
                "film-type" -> context.getString(R.string.scan_option_film_type)
                "calibrate" -> context.getString(R.string.scan_option_calibrate_desc)
                "mirror" -> context.getString(R.string.scan_option_mirror)
                "color-correction" -> context.getString(R.string.scan_option_color_correction_desc)
                "shadow" -> context.getString(R.string.scan_option_shadow_desc)
                "source" -> context.getString(R.string.scan_option_source_desc)
                "custom-gamma" -> context.getString(R.string.scan_option_custom_gamma_desc)
                "highlight" -> context.getString(R.string.scan_option_highlight_desc)
                "red-gamma-table" -> context.getString(R.string.scan_option_red_gamma_table_desc)
                "contrast" -> context.getString(R.string.scan_option_contrast_desc)
                "gamma-correction" -> context.getString(R.string.scan_option_gamma_correction_desc)
                "preview" -> context.getString(R.string.scan_option_preview_desc)
                "threshold-curve" -> context.getString(R.string.scan_option_threshold_curve_desc)
                "bay" -> context.getString(R.string.scan_option_bay_desc)
                "br-x" -> context.getString(R.string.scan_option_br_x_desc)
                "br-y" -> context.getString(R.string.scan_option_br_y_desc)
                "mode" -> context.getString(R.string.scan_option_mode_desc)
                "tl-x" -> context.getString(R.string.scan_option_tl_x_desc)
                "tl-y" -> context.getString(R.string.scan_option_tl_y_desc)
                "button-update" -> context.getString(R.string.scan_option_button_update)
                "depth" -> context.getString(R.string.scan_option_depth_desc)
                "eject" -> context.getString(R.string.scan_option_eject_desc)
                "focus" -> context.getString(R.string.scan_option_focus_desc)
                "gamma" -> context.getString(R.string.scan_option_gamma_desc)
                "button-controlled" -> context.getString(R.string.scan_option_button_controlled_desc)
                "halftoning" -> context.getString(R.string.scan_option_halftoning_desc)
                "blue-gamma-table" -> context.getString(R.string.scan_option_blue_gamma_table_desc)
                "brightness" -> context.getString(R.string.scan_option_brightness_desc)
                "gamma-table" -> context.getString(R.string.scan_option_gamma_table_desc)
                "negative" -> context.getString(R.string.scan_option_negative_desc)
                "autofocus" -> context.getString(R.string.scan_option_autofocus_desc)
                "cct-type" -> context.getString(R.string.scan_option_cct_type_desc)
                "cct-profile" -> context.getString(R.string.scan_option_cct_profile_desc)
                "dropout" -> context.getString(R.string.scan_option_dropout_desc)
                "sharpen" -> context.getString(R.string.scan_option_sharpen_desc)
                else -> option.desc.takeUnless { it.isNullOrEmpty() } ?: option.name ?: ""
            }

        /**
         * Group rows (type 5) are matched by their title. All other rows are matched by name.
         * Internal so other code in the module can label options the same way.
         */
        internal fun getOptionTitle(option: Sane.Option, context: Context): String {
            // Type 5 is an option group header
            if (option.type == 5) {
                return when (option.title) {
                    "Advanced" -> context.getString(R.string.scan_group_advanced)
                    "Optional equipment" -> context.getString(R.string.scan_group_optional_equipment)
                    "Color correction" -> context.getString(R.string.scan_option_color_correction)
                    "Focus" -> context.getString(R.string.scan_group_focus)
                    "Gamma" -> context.getString(R.string.scan_group_gamma)
                    "Scan Mode" -> context.getString(R.string.scan_option_mode)
                    "Enhancement" -> context.getString(R.string.scan_group_enhancement)
                    "Preview" -> context.getString(R.string.scan_option_preview)
                    "Standard" -> context.getString(R.string.scan_group_standard)
                    "Buttons" -> context.getString(R.string.scan_group_buttons)
                    "Geometry" -> context.getString(R.string.scan_group_geometry)
                    "Extras" -> context.getString(R.string.scan_group_extras)
                    else -> option.title.takeUnless { it.isNullOrEmpty() } ?: ""
                }
            }
            // For non-group options the fallback order is the device title, then the name, then an
            // empty string. Group rows at the line above fall back to the title or an empty string
            // only, with no name fallback.
            return when (option.name) {
                "green-gamma-table" -> context.getString(R.string.scan_option_green_gamma_table)
                "auto-area-segmentation" -> context.getString(R.string.scan_option_auto_area_segmentation)
                "preview-in-gray" -> context.getString(R.string.scan_option_preview_in_gray)
                "resolution" -> context.getString(R.string.scan_option_resolution)
                "sharpness" -> context.getString(R.string.scan_option_sharpness)
                "threshold" -> context.getString(R.string.scan_option_threshold)
                "analog-gamma" -> context.getString(R.string.scan_option_analog_gamma)
                "auto-eject" -> context.getString(R.string.scan_option_auto_eject)
                "wait-for-button" -> context.getString(R.string.scan_option_wait_for_button)
                "adf-mode" -> context.getString(R.string.scan_option_adf_mode)
                "adf-wait" -> context.getString(R.string.scan_option_adf_wait)
                "film-type" -> context.getString(R.string.scan_option_film_type)
                "calibrate" -> context.getString(R.string.scan_option_calibrate)
                "mirror" -> context.getString(R.string.scan_option_mirror)
                "color-correction" -> context.getString(R.string.scan_option_color_correction)
                "shadow" -> context.getString(R.string.scan_option_shadow)
                "source" -> context.getString(R.string.scan_option_source)
                "custom-gamma" -> context.getString(R.string.scan_option_custom_gamma)
                "highlight" -> context.getString(R.string.scan_option_highlight)
                "red-gamma-table" -> context.getString(R.string.scan_option_red_gamma_table)
                "contrast" -> context.getString(R.string.scan_option_contrast)
                "gamma-correction" -> context.getString(R.string.scan_option_gamma_correction)
                "preview" -> context.getString(R.string.scan_option_preview)
                "threshold-curve" -> context.getString(R.string.scan_option_threshold_curve)
                "bay" -> context.getString(R.string.scan_option_bay)
                "br-x" -> context.getString(R.string.scan_option_br_x)
                "br-y" -> context.getString(R.string.scan_option_br_y)
                "mode" -> context.getString(R.string.scan_option_mode)
                "tl-x" -> context.getString(R.string.scan_option_tl_x)
                "tl-y" -> context.getString(R.string.scan_option_tl_y)
                "button-update" -> context.getString(R.string.scan_option_button_update)
                "depth" -> context.getString(R.string.scan_option_depth)
                "eject" -> context.getString(R.string.scan_option_eject)
                "focus" -> context.getString(R.string.scan_option_focus)
                "gamma" -> context.getString(R.string.scan_option_gamma)
                "button-controlled" -> context.getString(R.string.scan_option_button_controlled)
                "halftoning" -> context.getString(R.string.scan_option_halftoning)
                "blue-gamma-table" -> context.getString(R.string.scan_option_blue_gamma_table)
                "brightness" -> context.getString(R.string.scan_option_brightness)
                "gamma-table" -> context.getString(R.string.scan_option_gamma_table)
                "negative" -> context.getString(R.string.scan_option_negative)
                "autofocus" -> context.getString(R.string.scan_option_autofocus)
                "cct-type" -> context.getString(R.string.scan_option_cct_type)
                "cct-profile" -> context.getString(R.string.scan_option_cct_profile)
                "dropout" -> context.getString(R.string.scan_option_dropout)
                "sharpen" -> context.getString(R.string.scan_option_sharpen)
                else -> option.title.takeUnless { it.isNullOrEmpty() } ?: option.name ?: ""
            }
        }

        /**
         * Double values are truncated toward zero, so 2.9 becomes 2. Every other type, including
         * null and String, gives null, which callers treat as "no number".
         */
        private fun toIntValue(value: Any?): Int? = when (value) {
            is Int -> value
            is Double -> value.toInt()
            else -> null
        }

        /**
         * Numbers are printed with toString, so a Double 300.0 shows as "300.0". Known device
         * strings map to localized text, and unknown strings are returned unchanged. Boolean, null
         * and every other type give null, which getValueWithUnit passes on as "no value text".
         * Both "ADF" and "Automatic Document Feeder" map to the same resource.
         */
        internal fun getValueText(value: Any?, context: Context): String? = when (value) {
            is Int -> value.toString()
            is Double -> value.toString()
            is String -> when (value) {
                "Low density printing" -> context.getString(R.string.scan_value_low_density_printing)
                "User defined CCT profile" -> context.getString(R.string.scan_value_user_defined_cct_profile)
                "16 bits gray" -> context.getString(R.string.scan_value_16_bits_gray)
                "Text Enhanced Technology" -> context.getString(R.string.scan_value_text_enhanced_technology)
                "Dither C (4x4 Net Screen)" -> context.getString(R.string.scan_value_dither_c)
                "Halftone C (Net Screen)" -> context.getString(R.string.scan_value_halftone_c)
                "User defined (Gamma=1.0)" -> context.getString(R.string.scan_value_user_defined_gamma_1_0)
                "User defined (Gamma=1.8)" -> context.getString(R.string.scan_value_user_defined_gamma_1_8)
                "Colour negatives" -> context.getString(R.string.scan_value_colour_negatives)
                "Halftone B (Soft Tone)" -> context.getString(R.string.scan_value_halftone_b)
                "Default" -> context.getString(R.string.scan_value_default)
                "Halftone A (Hard Tone)" -> context.getString(R.string.scan_value_halftone_a)
                "Dither D (8x4 Net Screen)" -> context.getString(R.string.scan_value_dither_d)
                "Positive Film" -> context.getString(R.string.scan_value_positive_film)
                "Automatic" -> context.getString(R.string.scan_value_automatic)
                "Simplex" -> context.getString(R.string.scan_value_simplex)
                "ADF Duplex" -> context.getString(R.string.scan_value_adf_duplex)
                "TPU8x10" -> context.getString(R.string.scan_value_tpu_8x10)
                "Negative Slide" -> context.getString(R.string.scan_value_negative_slide)
                "Negative color" -> context.getString(R.string.scan_value_negative_color)
                "Dither B (4x4 Spiral)" -> context.getString(R.string.scan_value_dither_b)
                "Download pattern A" -> context.getString(R.string.scan_value_download_pattern_a)
                "Download pattern B" -> context.getString(R.string.scan_value_download_pattern_b)
                "Red" -> context.getString(R.string.scan_value_red)
                "Blue" -> context.getString(R.string.scan_value_blue)
                "Gray" -> context.getString(R.string.scan_value_gray)
                "None" -> context.getString(R.string.scan_value_none)
                "Once" -> context.getString(R.string.scan_value_once)
                "Halftone" -> context.getString(R.string.scan_value_halftone)
                "Color" -> context.getString(R.string.scan_value_color)
                "Positive Slide" -> context.getString(R.string.scan_value_positive_slide)
                "Green" -> context.getString(R.string.scan_value_green)
                "Never" -> context.getString(R.string.scan_value_never)
                "Negative Film" -> context.getString(R.string.scan_value_negative_film)
                "Negative gray" -> context.getString(R.string.scan_value_negative_gray)
                "Dither A (4x4 Bayer)" -> context.getString(R.string.scan_value_dither_a)
                "Infrared" -> context.getString(R.string.scan_value_infrared)
                "Transparency Unit" -> context.getString(R.string.scan_value_transparency_unit)
                "48 bits color" -> context.getString(R.string.scan_value_48_bits_color)
                "Reflective" -> context.getString(R.string.scan_value_reflective)
                "User defined" -> context.getString(R.string.scan_value_user_defined)
                "Flatbed" -> context.getString(R.string.scan_value_flatbed)
                "Monochrome negatives" -> context.getString(R.string.scan_value_monochrome_negatives)
                "High contrast printing" -> context.getString(R.string.scan_value_high_contrast_printing)
                "High density printing" -> context.getString(R.string.scan_value_high_density_printing)
                "Built in CCT profile" -> context.getString(R.string.scan_value_built_in_cct_profile)
                "Lineart" -> context.getString(R.string.scan_value_lineart)
                "Colour positives" -> context.getString(R.string.scan_value_colour_positives)
                "Always" -> context.getString(R.string.scan_value_always)
                "Duplex" -> context.getString(R.string.scan_value_duplex)
                "ADF", "Automatic Document Feeder" -> context.getString(R.string.scan_value_adf)
                else -> value
            }
            else -> null
        }

        /**
         * Unit codes 1 to 6 select a unit resource that callers use as a String.format pattern
         * with the value as its only argument. Any other code returns the bare "%s", so the value
         * shows without a unit.
         */
        private fun getUnitFormat(option: Sane.Option, context: Context): String = when (option.unit) {
            1 -> context.getString(R.string.unit_pixel)
            2 -> context.getString(R.string.unit_bit)
            3 -> context.getString(R.string.unit_mm)
            4 -> context.getString(R.string.unit_dpi)
            5 -> context.getString(R.string.unit_percent)
            6 -> context.getString(R.string.unit_microsecond)
            else -> "%s"
        }

        /**
         * Raw value text with no unit. It pre-fills the edit field, so the user edits only the
         * number while the unit appears as the input suffix.
         */
        private fun getValueString(option: Sane.Option, context: Context): String? =
            getValueText(option.value, context)

        /**
         * Null when the value has no text form, such as a Boolean. Otherwise the text is placed
         * into the unit pattern; for example unit 4 with value 300 fills the unit_dpi pattern with
         * "300", and unit 0 gives just "300".
         */
        private fun getValueWithUnit(option: Sane.Option, context: Context): String? {
            val value = getValueText(option.value, context) ?: return null
            return String.format(getUnitFormat(option, context), value)
        }
    }

    /**
     * Scoped to this activity. OptionsFragment requests the same class from requireActivity(), so
     * both share one instance and the same options, busy and failure LiveData.
     */
    private val viewModel by lazy { ViewModelProvider(this)[ScanViewModel::class.java] }

    private val notInstalledView by lazy { findViewById<ViewGroup>(R.id.not_installed) }

    private val installProgressView by lazy { findViewById<View>(R.id.install_progress) }

    private val progressBar by lazy { findViewById<LinearProgressIndicator>(R.id.install_progress_bar) }

    private val installFailedView by lazy { findViewById<ViewGroup>(R.id.install_failed) }

    private val installDoneView by lazy { findViewById<ViewGroup>(R.id.install_done) }

    private val devicesSearchHolderView by lazy { findViewById<ViewGroup>(R.id.devices_search_holder) }

    private val initProgressView by lazy { findViewById<View>(R.id.init_progress) }

    private val initFailedView by lazy { findViewById<ViewGroup>(R.id.init_failed) }

    private val devicesSearchView by lazy { findViewById<View>(R.id.devices_search) }

    private val devicesFailedView by lazy { findViewById<ViewGroup>(R.id.devices_failed) }

    private val devicesEmptyView by lazy { findViewById<ViewGroup>(R.id.devices_empty) }

    private val devicesRefreshAndListView by lazy { findViewById<SwipeRefreshLayout>(R.id.devices_refresh) }

    /**
     * Adapter copy of viewModel.devices, refilled in updateDeviceList. DeviceHolder indexes it by
     * adapter position to find the device to open.
     */
    private val devices = ArrayList<Sane.Device>()

    private val devicesListView by lazy { findViewById<RecyclerView>(R.id.devices_list) }

    private val deviceOpenView by lazy { findViewById<View>(R.id.device_open) }

    private val deviceFailedView by lazy { findViewById<ViewGroup>(R.id.device_failed) }

    private val optionsGetView by lazy { findViewById<View>(R.id.options_get) }

    private val optionsFailedView by lazy { findViewById<ViewGroup>(R.id.options_failed) }

    private val pagesEmptyView by lazy { findViewById<ViewGroup>(R.id.pages_empty) }

    /**
     * Typed Any because it mixes an optional leading AddPageItem with Page entries. Adapter
     * positions index this list, not viewModel.pages, so while the purchase row is present, page n
     * sits at position n + 1.
     */
    private val pagesList = ArrayList<Any>()

    private val pagesListView by lazy { findViewById<RecyclerView>(R.id.pages_list) }

    private val scanButtonView by lazy { findViewById<ExtendedFloatingActionButton>(R.id.scan_button) }

    private val scanErrorView by lazy { findViewById<View>(R.id.scan_error) }

    private val scanProgressView by lazy { findViewById<View>(R.id.scan_progress) }

    private val scanProgressTextView by lazy { findViewById<TextView>(R.id.scan_progress_text) }

    private val scanCancellingView by lazy { findViewById<View>(R.id.scan_cancelling) }

    private val saveButtonView by lazy { findViewById<FloatingActionButton>(R.id.save_button) }

    /**
     * The no-op click listener is attached on the first read of this property, which happens in
     * updateSaveState the first time the saveState observer fires.
     */
    private val saveProgressView by lazy {
        // Swallows clicks so nothing underneath reacts while saving
        findViewById<View>(R.id.save_progress_card).setOnClickListener { }
        findViewById<View>(R.id.save_progress)
    }

    private val optionsButtonView by lazy { findViewById<FloatingActionButton>(R.id.options_button) }

    /**
     * Internal, like selectionTracker, so code in the same module outside this class can read and
     * replace it.
     */
    internal var actionMode: ActionMode? = null

    /**
     * Keys are adapter positions converted to Long and mapped back by identity, so a key names
     * whatever row currently sits at that position, purchase row offset included. The builder
     * needs the pages list to already have its adapter; the first access is the restore call in
     * onCreate, after the adapter is set.
     */
    internal val selectionTracker: SelectionTracker<Long> by lazy {
        val tracker = SelectionTracker.Builder(
            "scan_pages_selection",
            pagesListView,
            object : ItemKeyProvider<Long>(SCOPE_MAPPED) {
                override fun getKey(position: Int): Long = position.toLong()

                override fun getPosition(key: Long): Int = key.toInt()
            },
            object : ItemDetailsLookup<Long>() {
                // Returns null for touches that miss every row or land on a non-page row such as
                // PurchaseHolder, so the purchase row can never start or join a selection.
                override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? {
                    val child = pagesListView.findChildViewUnder(e.x, e.y) ?: return null
                    val holder = pagesListView.getChildViewHolder(child) as? PageHolder ?: return null
                    return object : ItemDetails<Long>() {
                        override fun getPosition(): Int = holder.bindingAdapterPosition

                        override fun getSelectionKey(): Long = holder.bindingAdapterPosition.toLong()
                    }
                }
            },
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
        tracker.addObserver(ActionModeUpdate(this))
        tracker
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. A null uri means the picker was dismissed, so nothing is
     * written and the chosen saveFormat simply stays on the view model.
     */
    private val saveLauncher = registerForActivityResult(App.CreateDocumentContract()) { uri: Uri? ->
        if (uri != null) {
            viewModel.save(uri)
        }
    }

    fun needsEdgeToEdge(): Boolean = true

    /**
     * The Up arrow asks before discarding pages only during a scan job. isCancelRequested is set
     * true after a successful save and reset by a new page or a new job, so after saving, Up
     * leaves without a prompt until another page is scanned.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (viewModel.screenState.value == ScreenState.SCAN_JOB &&
            !viewModel.pages.value.isNullOrEmpty() &&
            !viewModel.isCancelRequested
        ) {
            showConfirmDialog { super.onSupportNavigateUp() }
            return true
        }
        return super.onSupportNavigateUp()
    }

    /**
     * onConfirm runs only from the positive button. The negative button has a null listener, so it
     * just dismisses the dialog.
     */
    private fun showConfirmDialog(onConfirm: () -> Unit) {
        AlertDialogBuilder(this)
            .setTitle(R.string.discard_scan_title)
            .setMessage(R.string.discard_scan_message)
            .setPositiveButton(R.string.discard) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * onCreate wires every banner, list and button once and registers the observers last. The
     * observers receive the current LiveData values once the activity is started, and from then on
     * they alone set the visibility of the state views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setupToolbar(toolbar)

        val content = findViewById<View>(R.id.scan_content)
        applySafePaddings(content)

        val notInstalled = notInstalledView
        applyBottomInsetPadding(notInstalled)
        // The trailing lambda passed to the banner calls viewModel.install(). Install progress
        // then comes back through the view model's library listener into installState and
        // progress.
        StatusBanner.showMessage(
            notInstalled,
            BannerHelper.BannerKind.INFO,
            R.string.scan_not_installed_title,
            R.string.scan_not_installed_message,
            R.string.download
        ) { viewModel.install() }
        val installFailed = installFailedView
        applyBottomInsetPadding(installFailed)
        StatusBanner.showMessage(
            installFailed,
            BannerHelper.BannerKind.ERROR,
            R.string.scan_install_failed_title,
            R.string.scan_install_failed_message,
            R.string.try_again
        ) { viewModel.install() }
        val installDone = installDoneView
        applyBottomInsetPadding(installDone)
        // Setting INIT_NONE is the whole action: updateViewState sees that state and calls
        // viewModel.init(), which moves the screen on to INIT_PROGRESS.
        StatusBanner.showMessage(
            installDone,
            BannerHelper.BannerKind.SUCCESS,
            R.string.scan_install_done_title,
            R.string.scan_install_done_message,
            R.string.scan_start
        ) { viewModel.screenState.value = ScreenState.INIT_NONE }
        val initFailed = initFailedView
        applyBottomInsetPadding(initFailed)
        // No action label or lambda is passed, so this error banner offers no retry.
        StatusBanner.showMessage(
            initFailed,
            BannerHelper.BannerKind.ERROR,
            R.string.error_title,
            R.string.scan_init_failed_message
        )
        val devicesFailed = devicesFailedView
        applyBottomInsetPadding(devicesFailed)
        StatusBanner.showMessage(
            devicesFailed,
            BannerHelper.BannerKind.ERROR,
            R.string.scan_devices_failed_title,
            R.string.scan_connection_failed_message,
            R.string.retry
        ) { viewModel.searchDevices() }
        val devicesEmpty = devicesEmptyView
        applyBottomInsetPadding(devicesEmpty)
        StatusBanner.showMessage(
            devicesEmpty,
            BannerHelper.BannerKind.WARNING,
            R.string.scan_no_devices_title,
            R.string.scan_no_devices_message,
            R.string.search_again
        ) { viewModel.searchDevices() }
        val devicesSearchHolder = devicesSearchHolderView
        applyBottomInsetPadding(devicesSearchHolder)
        // stopDeviceSearch cancels the running search and, if devices holds any entries, shows
        // them; otherwise it shows the empty banner.
        devicesSearchHolder.findViewById<View>(R.id.devices_search_stop).setOnClickListener {
            viewModel.stopDeviceSearch()
        }
        val devicesRefreshView = devicesRefreshAndListView
        // The refresh spinner is cleared at once because the search has its own progress view. A
        // pull while a search is already running does not start a second one.
        devicesRefreshView.setOnRefreshListener {
            devicesRefreshView.isRefreshing = false
            if (viewModel.screenState.value != ScreenState.DEVICES_SEARCH) {
                viewModel.searchDevices()
            }
        }

        val devicesList = devicesListView
        applyBottomInsetPadding(devicesList)
        devicesList.layoutManager = GridLayoutManager(this, gridSpanCount)
        devicesList.adapter = object : RecyclerView.Adapter<DeviceHolder>() {
            override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
                val device = devices[position]
                holder.titleView?.text = device.model
                holder.subtitleView?.text = device.vendor + " " + device.type
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder =
                DeviceHolder(parent)

            override fun getItemCount(): Int = devices.size
        }

        val deviceFailed = deviceFailedView
        applyBottomInsetPadding(deviceFailed)
        // openDevice() with no argument reopens currentDevice, the device stored by the last
        // openDevice(device) call made from the device list.
        StatusBanner.showMessage(
            deviceFailed,
            BannerHelper.BannerKind.ERROR,
            R.string.scan_device_failed_title,
            R.string.scan_connection_failed_message,
            R.string.retry
        ) { viewModel.openDevice() }

        val optionsFailed = optionsFailedView
        applyBottomInsetPadding(optionsFailed)
        // Retries only the option query; the device opened earlier stays open.
        StatusBanner.showMessage(
            optionsFailed,
            BannerHelper.BannerKind.ERROR,
            R.string.error_title,
            R.string.scan_options_failed_message,
            R.string.retry
        ) { viewModel.loadOptions() }

        applyBottomInsetPadding(pagesEmptyView)

        val pagesView = pagesListView
        applyBottomInsetPadding(pagesView)
        // The purchase row spans the full grid width and each page takes one cell. With two spans,
        // for example, the banner fills the first row and pages follow two per row.
        val layoutManager = GridLayoutManager(this, gridSpanCount)
        layoutManager.spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (pagesList[position] is AddPageItem)
                        layoutManager.spanCount else 1
                }
            }
        pagesView.layoutManager = layoutManager
        pagesView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = pagesList.size

            // The layout resource id doubles as the view type, so onCreateViewHolder can switch on
            // it directly to pick PurchaseHolder or PageHolder.
            override fun getItemViewType(position: Int): Int =
                if (pagesList[position] is AddPageItem) R.layout.item_scan_purchase else R.layout.item_scan_page

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == R.layout.item_scan_purchase) PurchaseHolder(parent) else PageHolder(parent)

            // PurchaseHolder needs no binding because its only behaviour, the button click, is set
            // up in its init block.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (holder is PageHolder) {
                    val page = pagesList[position] as Page
                    holder.imageView.setImageURI(Uri.fromFile(page.file))
                    // The card's checked state uses the same position-based key as
                    // selectionTracker.
                    holder.cardView.isChecked = selectionTracker.isSelected(position.toLong())
                }
            }
        }

        // Must run after the pages adapter is attached; this is also the first access that builds
        // the lazy tracker.
        selectionTracker.onRestoreInstanceState(savedInstanceState)

        scanButtonView.setOnClickListener { viewModel.scan() }
        // Users without a purchase first see a watermark warning and reach the format picker only
        // through Continue; users with a purchase go straight to the picker.
        saveButtonView.setOnClickListener {
            // The second format depends on the page count: exactly one page offers JPG, more pages
            // offer ZIP. For example, with three pages the items are PDF and ZIP, and tapping the
            // second gives ZIP. The !! relies on the save button being enabled only while pages is
            // non-empty.
            fun chooseSaveFormat() {
                val single = viewModel.pages.value!!.size == 1
                AlertDialogBuilder(this)
                    .setTitle(R.string.save_as)
                    .setItems(
                        arrayOf<CharSequence>(
                            getString(R.string.format_pdf),
                            getString(if (single) R.string.format_jpg else R.string.format_zip)
                        )
                    ) { _, which ->
                        val format = when {
                            which == 0 -> SaveFormat.PDF
                            which == 1 && single -> SaveFormat.JPG
                            else -> SaveFormat.ZIP
                        }
                        // Stored on the view model before launching the picker because the result
                        // callback receives only a uri; save() reads the format from here.
                        viewModel.saveFormat = format
                        saveLauncher.launch(
                            App.CreateDocumentContract.ExportInput(
                                "Scan",
                                when (format) {
                                    SaveFormat.PDF -> App.CreateDocumentContract.ExportFormat.PDF
                                    SaveFormat.ZIP -> App.CreateDocumentContract.ExportFormat.ZIP
                                    SaveFormat.JPG -> App.CreateDocumentContract.ExportFormat.JPG
                                }
                            )
                        )
                    }
                    .show()
            }

            // Reads the purchased LiveData; the watermark itself is later decided in save() from
            // purchaseManager.isPremium.
            if (viewModel.purchased.value == true) {
                chooseSaveFormat()
                return@setOnClickListener
            }
            AlertDialogBuilder(this)
                .setTitle(R.string.scan_watermark_warning_title)
                .setMessage(R.string.scan_watermark_warning_message)
                .setPositiveButton(R.string.continue_label) { _, _ -> chooseSaveFormat() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        optionsButtonView.setOnClickListener {
            OptionsFragment().show(supportFragmentManager, "options")
        }

        // Returning to IDLE makes updateScanButtons hide the error view and re-enable the scan,
        // save and options buttons.
        findViewById<View>(R.id.scan_error_close).setOnClickListener {
            viewModel.scanState.value = ScanState.IDLE
        }

        findViewById<View>(R.id.scan_cancel).setOnClickListener {
            // Setting CANCELLING is the whole cancel signal: the progress callback in
            // ScanViewModel.scan checks scanState and returns true to stop the scan.
            viewModel.scanState.value = ScanState.CANCELLING
        }

        // Back is handled by screen state. While opening a device or loading options it closes the
        // device, except after a failed open, and returns to the device list. During a scan job it
        // is ignored while saving, asks before dropping unsaved pages, and otherwise ends the job.
        // All other states go to handleBackPressedCallback.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            // CANCELLING is set first so a scan still running sees it in its progress callback and
            // stops. The device close runs later in a coroutine. startScanJob resets scanState to
            // IDLE for the next job.
            private fun closeScanJob() {
                viewModel.scanState.value = ScanState.CANCELLING
                viewModel.screenState.value = ScreenState.DEVICES_LIST
                viewModel.closeDevice()
            }

            override fun handleOnBackPressed() {
                if (viewModel.screenState.value in arrayOf(
                        ScreenState.DEVICE_OPEN, ScreenState.DEVICE_FAILED,
                        ScreenState.OPTIONS_GET, ScreenState.OPTIONS_FAILED
                    )
                ) {
                    // A failed open leaves no open device, so closeDevice is skipped for
                    // DEVICE_FAILED.
                    if (viewModel.screenState.value != ScreenState.DEVICE_FAILED) {
                        viewModel.closeDevice()
                    }
                    viewModel.screenState.value = ScreenState.DEVICES_LIST
                    return
                }
                if (viewModel.screenState.value == ScreenState.SCAN_JOB) {
                    // While a save is in progress, back is swallowed entirely so the export keeps
                    // its pages and device state.
                    if (viewModel.saveState.value != SaveState.PROGRESS) {
                        if (!viewModel.pages.value.isNullOrEmpty() &&
                            !viewModel.isCancelRequested
                        ) {
                            showConfirmDialog { closeScanJob() }
                            return
                        }
                        closeScanJob()
                    }
                    return
                }
                handleBackPressedCallback()
            }
        })

        // screenState has two observers and each updater also reads other LiveData values. Views
        // that depend on two states, such as the scan progress view, are recomputed both here and
        // in updateScanButtons, so they stay right whichever value changes last.
        viewModel.screenState.observe(this) { updateViewState(it) }
        viewModel.screenState.observe(this) { updateInstalledVisibility(it) }
        viewModel.installState.observe(this) { updateInstallState(it) }
        viewModel.progress.observe(this) { updateProgress(it) }
        viewModel.devices.observe(this) { updateDeviceList(it) }
        viewModel.title.observe(this) { updateTitle(it) }
        viewModel.scanState.observe(this) { updateScanButtons(it) }
        viewModel.scanProgress.observe(this) { updateProgressText(it) }
        viewModel.pages.observe(this) { updatePagesList(it) }
        viewModel.saveState.observe(this) { updateSaveState(it) }
        // The emitted value is ignored: every change of purchased removes the purchase row if one
        // is present.
        viewModel.purchased.observe(this) { removePurchaseItem() }
    }

    /**
     * Each state shows only its own views; the scan job views also check pages and scanState. The
     * last four checks make the flow advance: each step they call sets a new screenState
     * synchronously, so INIT_NONE, INIT_OK, DEVICE_OK and OPTIONS_OK never remain the current
     * state after this call.
     */
    private fun updateViewState(state: ScreenState?) {
        initProgressView.isVisible = state == ScreenState.INIT_PROGRESS
        initFailedView.isVisible = state == ScreenState.INIT_FAILED
        devicesSearchView.isVisible = state == ScreenState.DEVICES_SEARCH
        devicesSearchHolderView.isVisible = state == ScreenState.DEVICES_SEARCH
        devicesFailedView.isVisible = state == ScreenState.DEVICES_FAILED
        devicesEmptyView.isVisible = state == ScreenState.DEVICES_EMPTY
        devicesRefreshAndListView.isVisible = state == ScreenState.DEVICES_LIST
        deviceOpenView.isVisible = state == ScreenState.DEVICE_OPEN
        deviceFailedView.isVisible = state == ScreenState.DEVICE_FAILED
        optionsGetView.isVisible = state == ScreenState.OPTIONS_GET
        optionsFailedView.isVisible = state == ScreenState.OPTIONS_FAILED
        pagesEmptyView.isVisible =
            state == ScreenState.SCAN_JOB && viewModel.pages.value.isNullOrEmpty()
        pagesListView.isVisible =
            state == ScreenState.SCAN_JOB && !viewModel.pages.value.isNullOrEmpty()
        scanButtonView.isVisible = state == ScreenState.SCAN_JOB
        scanProgressView.isVisible =
            state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.PROCESSING
        scanCancellingView.isVisible =
            state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.CANCELLING
        scanErrorView.isVisible =
            state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.FAILED
        saveButtonView.isVisible = state == ScreenState.SCAN_JOB
        optionsButtonView.isVisible = state == ScreenState.SCAN_JOB
        // NOT_INSTALLED has no branch here; its views are driven by updateInstallState and
        // updateInstalledVisibility.
        if (state == ScreenState.INIT_NONE) {
            viewModel.init()
        }
        if (state == ScreenState.INIT_OK) {
            viewModel.searchDevices()
        }
        if (state == ScreenState.DEVICE_OK) {
            viewModel.loadOptions()
        }
        if (state == ScreenState.OPTIONS_OK) {
            viewModel.startScanJob()
        }
    }

    /**
     * Only the done banner needs to follow screenState. Its start button is what leaves
     * NOT_INSTALLED, and installState is already OK at that point, so the other install views are
     * hidden already.
     */
    private fun updateInstalledVisibility(state: ScreenState?) {
        installDoneView.isVisible =
            state == ScreenState.NOT_INSTALLED && viewModel.installState.value == InstallState.OK
    }

    /**
     * Each install view needs both NOT_INSTALLED and its matching install state, so none of them
     * shows once the screen has moved on.
     */
    private fun updateInstallState(state: InstallState?) {
        notInstalledView.isVisible =
            viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.IDLE
        installProgressView.isVisible =
            viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.PROCESSING
        installFailedView.isVisible =
            viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.FAILED
        installDoneView.isVisible =
            viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.OK
    }

    private fun updateProgress(progress: Int?) {
        progressBar.progress = progress!!
        // A value of 0 switches the bar to indeterminate, so it animates until a positive value
        // arrives.
        progressBar.isIndeterminate = progress == 0
    }

    /**
     * Replaces the whole backing list and rebinds every row; a null list just clears it.
     */
    private fun updateDeviceList(list: List<Sane.Device>?) {
        devices.clear()
        if (list != null) {
            devices.addAll(list)
        }
        devicesListView.adapter?.notifyDataSetChanged()
    }

    private fun updateTitle(title: String?) {
        // closeDevice sets title to null, which restores the generic scan title here.
        setTitle(title ?: getString(R.string.scan))
    }

    private fun updateScanButtons(state: ScanState?) {
        // Scanning, saving and opening options are allowed only in IDLE or FAILED. Saving also
        // needs at least one page. The progress, cancelling and error views appear only inside a
        // scan job.
        scanButtonView.isEnabled = state == ScanState.IDLE || state == ScanState.FAILED
        scanProgressView.isVisible =
            state == ScanState.PROCESSING && viewModel.screenState.value == ScreenState.SCAN_JOB
        scanCancellingView.isVisible =
            state == ScanState.CANCELLING && viewModel.screenState.value == ScreenState.SCAN_JOB
        scanErrorView.isVisible =
            state == ScanState.FAILED && viewModel.screenState.value == ScreenState.SCAN_JOB
        // The same rule is applied again in updatePagesList, because either the scan state or the
        // page list can change last.
        saveButtonView.isEnabled = (state == ScanState.IDLE || state == ScanState.FAILED) &&
            !viewModel.pages.value.isNullOrEmpty()
        optionsButtonView.isEnabled = state == ScanState.IDLE || state == ScanState.FAILED
    }

    private fun updateProgressText(progress: Int?) {
        scanProgressTextView.text = getString(R.string.scan_progress_format, progress)
    }

    /**
     * Rebuilds pagesList from scratch: a purchase row first when the user has no purchase, then
     * every page. When pages is null the list stays empty. It scrolls to the end only if there are
     * at least two pages and the list grew; for example oldSize 2 (row plus one page) becoming 3
     * scrolls to position 2.
     */
    private fun updatePagesList(pages: List<Page>?) {
        pagesEmptyView.isVisible =
            viewModel.screenState.value == ScreenState.SCAN_JOB && pages.isNullOrEmpty()
        pagesListView.isVisible =
            viewModel.screenState.value == ScreenState.SCAN_JOB && !pages.isNullOrEmpty()
        saveButtonView.isEnabled = (viewModel.scanState.value == ScanState.IDLE ||
            viewModel.scanState.value == ScanState.FAILED) && !pages.isNullOrEmpty()
        val oldSize = pagesList.size
        pagesList.clear()
        if (pages != null) {
            // Checks for not true, so a null purchased value also shows the purchase row.
            if (viewModel.purchased.value != true) {
                pagesList.add(AddPageItem())
            }
            pagesList.addAll(pages)
        }
        pagesListView.adapter?.notifyDataSetChanged()
        // A single first page is not scrolled to, since it is already in view at the top.
        if ((pages?.size ?: 0) > 1 && pagesList.size > oldSize) {
            pagesListView.smoothScrollToPosition(pagesList.size - 1)
        }
    }

    /**
     * OK and FAILED each show one snackbar anchored above the save button and then reset to NONE.
     * Without the reset, a recreated activity would get the old value again and repeat the
     * message.
     */
    private fun updateSaveState(state: SaveState?) {
        saveProgressView.isVisible = state == SaveState.PROGRESS
        if (state == SaveState.OK) {
            Snackbar.make(saveButtonView, R.string.scan_saved, Snackbar.LENGTH_SHORT)
                .setAnchorView(saveButtonView)
                .show()
            // Setting the value from inside its own observer calls this method again with NONE,
            // which only hides the progress view.
            viewModel.saveState.value = SaveState.NONE
        }
        if (state == SaveState.FAILED) {
            Snackbar.make(saveButtonView, R.string.error_title, Snackbar.LENGTH_SHORT)
                .setAnchorView(saveButtonView)
                .show()
            viewModel.saveState.value = SaveState.NONE
        }
    }

    /**
     * Finds the row wherever it is; takeIf turns the -1 from indexOfFirst into null, so nothing
     * happens when the row is absent.
     */
    private fun removePurchaseItem() {
        val index = pagesList.indexOfFirst { it is AddPageItem }.takeIf { it >= 0 }
        if (index != null) {
            pagesList.removeAt(index)
            pagesListView.adapter?.notifyItemRemoved(index)
        }
    }

    /**
     * The selection is saved into the same bundle that onCreate passes to
     * selectionTracker.onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Marker type with no data. Rows are recognised by type checks alone, which drive span size,
     * view type and removal.
     */
    class AddPageItem

    /**
     * The button passes this activity and the source label "scan" to
     * PurchaseActivity.launchWithSource.
     */
    inner class PurchaseHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_scan_purchase, parent, false)
    ) {
        init {
            itemView.findViewById<View>(R.id.purchase_button).setOnClickListener {
                PurchaseActivity.launchWithSource(this@ScanActivity, "scan")
            }
        }
    }

    /**
     * The title and subtitle are nullable because findViewById returns null if the layout lacks
     * the id, and binding uses safe calls. A tap opens the device at the bound position, and
     * openDevice stores it for later retries.
     */
    private inner class DeviceHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_scan_device, parent, false)
    ) {
        val titleView: TextView? = itemView.findViewById(R.id.title)
        val subtitleView: TextView? = itemView.findViewById(R.id.subtitle)

        init {
            itemView.setOnClickListener {
                // Indexes the activity's devices copy with the current adapter position.
                viewModel.openDevice(devices[bindingAdapterPosition])
            }
        }
    }

    /**
     * Picked in the save dialog and stored in viewModel.saveFormat. JPG is offered only for a
     * single page and writes only the first page.
     */
    enum class SaveFormat {
        PDF,
        ZIP,
        JPG
    }

    /**
     * Derived from PackManager by the view model's library listener. Only OK shows the done
     * banner, and only IDLE shows the download banner.
     */
    enum class InstallState {
        IDLE,
        PROCESSING,
        OK,
        FAILED
    }

    /**
     * Bottom sheet that lists the open device's options from the shared view model. Its adapter
     * reads the local options copy, expandedOption marks the one text or list row that is open,
     * and every change is sent through viewModel.setOption, whose reply replaces the list.
     */
    class OptionsFragment : BottomSheetDialogFragment(R.layout.fragment_scan_options) {

        private val viewModel by lazy { ViewModelProvider(requireActivity())[ScanViewModel::class.java] }

        private val options = ArrayList<Sane.Option>()

        /**
         * Tracked by option name rather than position so the open row stays open when setOption
         * returns a fresh list. It is cleared when that option becomes disabled.
         */
        private var expandedOption: String? = null

        private val optionsAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = options.size

            // Picks a layout from option type and constraint type. Type 0 is a switch, types 1 and
            // 2 are text rows unless constraint 2 makes them lists, type 3 is text for constraint
            // 0 and a list for constraint 3, type 4 is a button and type 5 a group header. Any
            // other combination returns 0, which onCreateViewHolder rejects with AssertionError.
            override fun getItemViewType(position: Int): Int {
                val option = options[position]
                return when (option.type) {
                    0 -> R.layout.item_scan_option_bool
                    1, 2 -> when (option.constraintType) {
                        0, 1 -> R.layout.item_scan_option_text
                        2 -> R.layout.item_scan_option_list
                        else -> 0
                    }
                    3 -> when (option.constraintType) {
                        0 -> R.layout.item_scan_option_text
                        3 -> R.layout.item_scan_option_list
                        else -> 0
                    }
                    4 -> R.layout.item_scan_option_button
                    5 -> R.layout.item_scan_option_group
                    else -> 0
                }
            }

            // Each holder is filled fresh from the option on every bind, since holders are reused
            // across rows. The option's enabled flag is applied to the clickable part of each row.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val option = options[position]
                val context = holder.itemView.context
                when (holder) {
                    is BoolOptionHolder -> {
                        holder.itemView.isEnabled = option.enabled
                        holder.titleView.text = getOptionTitle(option, context)
                        holder.descriptionView.text = getOptionDescription(option, context)
                        // Any value that is not a Boolean, including null, shows the switch off.
                        holder.switchView.isChecked = (option.value as? Boolean) ?: false
                    }

                    is ListOptionHolder -> {
                        holder.headerView.isEnabled = option.enabled
                        holder.titleView.text = getOptionTitle(option, context)
                        holder.descriptionView.text = getOptionDescription(option, context)
                        // The collapsed row shows the current value with its unit, and the same
                        // unit pattern is handed to the inner value rows through valueFormat.
                        holder.valueView.text = getValueWithUnit(option, context)
                        // selectedValue and the copied constraint list drive the radio rows; a
                        // null constraintList leaves the inner list empty.
                        holder.valueFormat = getUnitFormat(option, context)
                        holder.selectedValue = option.value
                        holder.values.clear()
                        val list = option.constraintList
                        if (list != null) {
                            holder.values.addAll(list)
                        }
                        holder.valuesView.adapter?.notifyDataSetChanged()
                        // Only the row whose name matches expandedOption shows its inner list and
                        // the expand-less arrow.
                        val expanded = option.name == expandedOption
                        holder.valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, 0, if (expanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more, 0
                        )
                        holder.valuesView.isVisible = expanded
                    }

                    is TextOptionHolder -> {
                        holder.headerView.isEnabled = option.enabled
                        holder.titleView.text = getOptionTitle(option, context)
                        holder.descriptionView.text = getOptionDescription(option, context)
                        holder.valueView.text = getValueWithUnit(option, context)
                        val expanded = option.name == expandedOption
                        holder.valueView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, 0, if (expanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more, 0
                        )
                        holder.inputLayout.isVisible = expanded
                        holder.inputLayout.editText?.setText(getValueString(option, context))
                        // The keyboard type follows the current value's class: Int allows a sign,
                        // Double allows a sign and a decimal point, String gets a text keyboard,
                        // and anything else gets type 0.
                        holder.inputLayout.editText?.inputType = when (option.value) {
                            is Int -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                            is Double -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
                                InputType.TYPE_NUMBER_FLAG_DECIMAL
                            is String -> InputType.TYPE_CLASS_TEXT
                            else -> 0
                        }
                        // Formatting the unit pattern with an empty string leaves only the unit
                        // text as the suffix; the plain "%s" pattern gives an empty suffix.
                        holder.inputLayout.suffixText = String.format(getUnitFormat(option, context), "")
                        // The character counter appears only for type 3 options, with the option's
                        // size as its maximum.
                        holder.inputLayout.isCounterEnabled = option.type == 3
                        holder.inputLayout.counterMaxLength = option.size
                        // getConstraintText returns null when no usable range exists, and the
                        // helper line is enabled only when a range exists.
                        holder.inputLayout.helperText = getConstraintText(option, context)
                        holder.inputLayout.isHelperTextEnabled = option.constraintRange != null
                    }

                    is ButtonOptionHolder -> {
                        holder.itemView.isEnabled = option.enabled
                        holder.titleView.text = getOptionTitle(option, context)
                        holder.descriptionView.text = getOptionDescription(option, context)
                    }

                    is GroupHolder -> {
                        // The divider is hidden on the first row so the list does not open with a
                        // line above its first group.
                        holder.dividerView.isVisible = position > 0
                        holder.titleView.text = getOptionTitle(option, context)
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                when (viewType) {
                    R.layout.item_scan_option_bool -> BoolOptionHolder(parent)
                    R.layout.item_scan_option_list -> ListOptionHolder(parent)
                    R.layout.item_scan_option_text -> TextOptionHolder(parent)
                    R.layout.item_scan_option_button -> ButtonOptionHolder(parent)
                    R.layout.item_scan_option_group -> GroupHolder(parent)
                    else -> throw AssertionError("Unknown type")
                }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
            toolbar.setNavigationOnClickListener { dismiss() }
            val dragHandle = view.findViewById<View>(R.id.drag_handle)
            val list = view.findViewById<RecyclerView>(R.id.list)
            BaseActivity.applyBottomInsetPadding(list)
            list.layoutManager = LinearLayoutManager(requireContext())
            list.adapter = optionsAdapter
            val progressView = view.findViewById<View>(R.id.progress)
            val progressOverlay = view.findViewById<View>(R.id.progress_overlay)
            // The overlay swallows taps while a setOption call is running, so no second change is
            // sent before the first reply replaces the list.
            progressOverlay.setOnClickListener { }

            // The toolbar replaces the drag handle once the sheet is fully expanded
            fun updateToolbar(state: Int) {
                toolbar.isVisible = state == BottomSheetBehavior.STATE_EXPANDED
                dragHandle.isVisible = state != BottomSheetBehavior.STATE_EXPANDED
            }

            val sheetDialog = dialog as BottomSheetDialog
            // With fit-to-contents off, the sheet can expand to full height, and the
            // expandedOffset set in the insets listener takes effect.
            sheetDialog.behavior.isFitToContents = false
            sheetDialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    updateToolbar(newState)
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
            val sheet = sheetDialog.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                // The state callback fires only on changes, so this one-time layout listener syncs
                // the toolbar and handle with the sheet's first state and then removes itself.
                sheet.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        sheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateToolbar(sheetDialog.behavior.state)
                    }
                })
                // Both margins are lazy, so they are read on the first inset pass before any inset
                // is added. Later passes reuse them, so insets never pile up: a margin of 16 with
                // a left inset of 48 gives 64 each time, not 112 on the second pass.
                val initialLeftMargin by lazy {
                    (sheet.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                }
                val initialRightMargin by lazy {
                    (sheet.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                }
                // Horizontal margins use the larger of the system-bar and cutout insets on each
                // side, and the top inset becomes the offset at which a fully expanded sheet
                // stops. The insets are returned unconsumed so the sheet's children still receive
                // them.
                ViewCompat.setOnApplyWindowInsetsListener(sheet) { _, insets ->
                    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    val left = max(bars.left, cutout.left)
                    val top = max(bars.top, cutout.top)
                    val right = max(bars.right, cutout.right)
                    sheet.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        leftMargin = initialLeftMargin + left
                        rightMargin = initialRightMargin + right
                    }
                    sheetDialog.behavior.expandedOffset = top
                    // Bottom padding matches the top offset so the list end stays reachable
                    sheet.updatePadding(bottom = top)
                    // The list's own bottom padding comes from applyBottomInsetPadding earlier in
                    // this method, separate from the sheet padding set above.
                    insets
                }
            }
            viewModel.options.observe(viewLifecycleOwner) { list ->
                options.clear()
                if (list != null) {
                    options.addAll(list)
                }
                // An expanded option that has just become disabled is collapsed. An expanded name
                // missing from the new list keeps its value but matches no row.
                val expanded = options.firstOrNull { it.name == expandedOption }
                if (expanded != null && !expanded.enabled) {
                    expandedOption = null
                }
                optionsAdapter.notifyDataSetChanged()
            }
            viewModel.optionsBusy.observe(viewLifecycleOwner) { busy ->
                progressView.isVisible = busy == true
                progressOverlay.isVisible = busy == true
            }
            // A failure shows one snackbar and then resets the flag to false, so the observer does
            // not repeat it when it is called again. The snackbar is attached to the dialog's
            // window so it shows over the sheet, with the fragment view as fallback.
            viewModel.optionSetFailed.observe(viewLifecycleOwner) { failed ->
                if (failed == true) {
                    val anchor = dialog?.window?.decorView ?: view
                    Snackbar.make(anchor, R.string.scan_option_set_failed, Snackbar.LENGTH_SHORT).show()
                    viewModel.optionSetFailed.value = false
                }
            }
        }

        private inner class TextOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_text, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.option_title)
            val descriptionView: TextView = itemView.findViewById(R.id.option_description)
            val headerView: View = itemView.findViewById(R.id.option_header)
            val valueView: TextView = itemView.findViewById(R.id.option_value)
            val inputLayout: TextInputLayout = itemView.findViewById(R.id.option_input)

            init {
                // Tapping the open row collapses it. Tapping another row moves expandedOption to
                // it and rebinds both the previously open row, found by name, and this one.
                headerView.setOnClickListener {
                    val name = options[bindingAdapterPosition].name
                    if (name == expandedOption) {
                        expandedOption = null
                        optionsAdapter.notifyItemChanged(bindingAdapterPosition)
                        return@setOnClickListener
                    }
                    val previous = options.indexOfFirst { it.name == expandedOption }
                    expandedOption = name
                    optionsAdapter.notifyItemChanged(previous)
                    optionsAdapter.notifyItemChanged(bindingAdapterPosition)
                }
                // The end icon submits the field the same way the keyboard's Done key does.
                inputLayout.setEndIconOnClickListener {
                    inputLayout.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
                inputLayout.editText?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val option = options[bindingAdapterPosition]
                        val text = inputLayout.editText?.text?.toString()
                        // The text is parsed to the type of the current value. An unparseable
                        // number gives null and is not sent, and an unchanged value is not sent
                        // either. For example, with Int value 300, "300" sends nothing, "abc"
                        // sends nothing and "600" calls setOption with 600.
                        val value: Any? = when (option.value) {
                            is Double -> text?.toDoubleOrNull()
                            is Int -> text?.toIntOrNull()
                            is String -> text
                            else -> ""
                        }
                        if (value != null && option.value != value) {
                            viewModel.setOption(option, value)
                        }
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    false
                }
            }
        }

        /**
         * A tap sends the value 0 through setOption; button rows send no other value.
         */
        private inner class ButtonOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_button, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.option_title)
            val descriptionView: TextView = itemView.findViewById(R.id.option_description)

            init {
                itemView.setOnClickListener {
                    viewModel.setOption(options[bindingAdapterPosition], 0)
                }
            }
        }

        private inner class GroupHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_group, parent, false)
        ) {
            val dividerView: View = itemView.findViewById(R.id.divider)
            val titleView: TextView = itemView.findViewById(R.id.text)
        }

        /**
         * Holds per-bind copies of the option's state. The inner value adapter is created once in
         * init and reused across rebinds, reading values, selectedValue and valueFormat at bind
         * time.
         */
        private inner class ListOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_list, parent, false)
        ) {
            /**
             * Compared with each list entry by equality to decide which radio button is checked.
             */
            var selectedValue: Any? = null
            val titleView: TextView = itemView.findViewById(R.id.option_title)
            val descriptionView: TextView = itemView.findViewById(R.id.option_description)
            val headerView: View = itemView.findViewById(R.id.option_header)
            val valueView: TextView = itemView.findViewById(R.id.option_value)
            val values = ArrayList<Any>()
            var valueFormat: String = "%s"
            val valuesView: RecyclerView = itemView.findViewById(R.id.list)

            init {
                headerView.setOnClickListener {
                    val name = options[bindingAdapterPosition].name
                    if (name == expandedOption) {
                        expandedOption = null
                        optionsAdapter.notifyItemChanged(bindingAdapterPosition)
                        return@setOnClickListener
                    }
                    val previous = options.indexOfFirst { it.name == expandedOption }
                    expandedOption = name
                    optionsAdapter.notifyItemChanged(previous)
                    optionsAdapter.notifyItemChanged(bindingAdapterPosition)
                }
                // The inner list gets its own LinearLayoutManager from the fragment's context.
                valuesView.layoutManager = LinearLayoutManager(requireContext())
                valuesView.adapter = object : RecyclerView.Adapter<ValueHolder>() {
                    override fun onBindViewHolder(holder: ValueHolder, position: Int) {
                        val value = values[position]
                        // Each value is shown through getValueText and the option's unit pattern,
                        // so an entry of 300 with unit 4 reads as the dpi-formatted "300".
                        holder.radioButton.isChecked = value == selectedValue
                        val text = getValueText(value, holder.itemView.context)
                        holder.textView.text = if (text != null) String.format(valueFormat, text) else null
                        holder.itemView.isEnabled = valuesView.isEnabled
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueHolder =
                        ValueHolder(parent)

                    override fun getItemCount(): Int = values.size
                }
            }

            /**
             * The tapped value comes from this row's position, and the option from the enclosing
             * ListOptionHolder's position.
             */
            private inner class ValueHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_list_value, parent, false)
            ) {
                val radioButton: RadioButton = itemView.findViewById(R.id.check)
                val textView: TextView = itemView.findViewById(R.id.text)

                init {
                    itemView.setOnClickListener {
                        val value = values[bindingAdapterPosition]
                        // Tapping the value that is already selected sends nothing.
                        if (value != selectedValue) {
                            viewModel.setOption(options[this@ListOptionHolder.bindingAdapterPosition], value)
                        }
                    }
                }
            }
        }

        /**
         * A tap sends the opposite of what the switch currently shows. The switch then takes its
         * new state when the returned option list rebinds the row.
         */
        private inner class BoolOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_bool, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.option_title)
            val descriptionView: TextView = itemView.findViewById(R.id.option_description)
            val switchView: SwitchCompat = itemView.findViewById(R.id.check)

            init {
                itemView.setOnClickListener {
                    viewModel.setOption(options[bindingAdapterPosition], !switchView.isChecked)
                }
            }
        }
    }

    /**
     * One scanned image file with its pixel width and height and the dpi read from the resolution
     * option at scan time. The PDF export uses these to size each page in points.
     */
    class Page(val file: File, val width: Int, val height: Int, val dpi: Int)

    /**
     * Tapping a page image opens it in ImageViewerActivity. The card's checked state is set from
     * the selection tracker in the activity's adapter.
     */
    inner class PageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_scan_page, parent, false)
    ) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val cardView: MaterialCardView = itemView.findViewById(R.id.card)

        init {
            imageView.setOnClickListener {
                val page = pagesList[bindingAdapterPosition] as Page
                ImageViewerActivity.start(this@ScanActivity, page.file)
            }
        }
    }

    /**
     * PROGRESS is set by save(). OK or FAILED follows, and updateSaveState turns either one back
     * into NONE after showing its message.
     */
    enum class SaveState {
        NONE,
        PROGRESS,
        OK,
        FAILED
    }

    /**
     * scan() moves IDLE to PROCESSING and then to IDLE when the result is 0 or FAILED otherwise.
     * CANCELLING is set from the UI and read by the scan's progress callback.
     */
    enum class ScanState {
        IDLE,
        PROCESSING,
        CANCELLING,
        FAILED
    }

    /**
     * Makes every Sane call and owns all state the screen shows. Coroutines run in viewModelScope
     * on the main dispatcher, except save(), which works on IO and switches back to main to
     * publish its result.
     */
    class ScanViewModel(val app: Application) : AndroidViewModel(app) {

        /**
         * Set true after a successful save and false after each new page or new scan job. The back
         * and Up handlers skip the discard prompt while it is true.
         */
        var isCancelRequested = false

        /**
         * Read by save(); set by the activity just before the document picker opens.
         */
        var saveFormat: SaveFormat? = null

        /**
         * Kept so stopDeviceSearch can cancel the running search.
         */
        private var searchJob: Job? = null

        /**
         * Must be set by openDevice(device) before the retry banner calls openDevice() with the
         * default argument; reading a lateinit property before it is set throws.
         */
        private lateinit var currentDevice: Sane.Device

        /**
         * Declared before libraryManager because the apply block below registers it during
         * construction, and Kotlin runs property initializers in order. Only "lib_sane" events are
         * handled, and they are mapped in priority order: up to date gives OK, an installed
         * version of zero or more gives PROCESSING, a failure gives FAILED, anything else IDLE.
         */
        private val libraryListener: (String) -> Unit = { libId ->
            if (libId == "lib_sane") {
                installState.value = if (libraryManager.isUpToDate(libId)) InstallState.OK
                else if (libraryManager.getInstalledVersion(libId) >= 0) InstallState.PROCESSING
                else if (libraryManager.hasFailed(libId)) InstallState.FAILED
                else InstallState.IDLE
                // A negative installed version is published as 0, which makes the bar
                // indeterminate.
                progress.value = libraryManager.getInstalledVersion(libId).takeIf { it >= 0 } ?: 0
            }
        }

        /**
         * Registration happens in apply, so the listener is attached as soon as the manager is
         * obtained; onCleared removes it.
         */
        private val libraryManager: PackManager =
            getApplication<App>().libraryLoader.apply { addListener(libraryListener) }

        /**
         * Declared before purchaseManager for the same initialization-order reason as
         * libraryListener.
         */
        private val purchaseListener: (Boolean) -> Unit = { purchased.value = it }

        private val purchaseManager: PremiumManager =
            getApplication<App>().purchaseManager.apply { addListener(purchaseListener) }

        /**
         * Starts at INIT_NONE when the pack is current, so the first updateViewState call starts
         * initialization immediately.
         */
        val screenState = MutableLiveData(
            if (libraryManager.isUpToDate("lib_sane")) ScreenState.INIT_NONE else ScreenState.NOT_INSTALLED
        )

        /**
         * Mirrors the listener's mapping but has no FAILED branch, so a fresh view model never
         * starts in FAILED.
         */
        val installState = MutableLiveData(
            if (libraryManager.isUpToDate("lib_sane")) InstallState.OK
            else if (libraryManager.getInstalledVersion("lib_sane") >= 0) InstallState.PROCESSING
            else InstallState.IDLE
        )

        val progress = MutableLiveData(0)

        val devices = MutableLiveData(emptyList<Sane.Device>())

        val title = MutableLiveData<String>()

        val options = MutableLiveData(emptyList<Sane.Option>())

        val optionsBusy = MutableLiveData(false)

        val optionSetFailed = MutableLiveData(false)

        val scanState = MutableLiveData(ScanState.IDLE)

        val scanProgress = MutableLiveData(0)

        val pages = MutableLiveData(emptyList<Page>())

        val purchased = MutableLiveData(purchaseManager.isPremium)

        val saveState = MutableLiveData(SaveState.NONE)

        /**
         * Resumes an install that was requested earlier but is not running, so reopening the
         * screen continues a pending download.
         */
        init {
            if (screenState.value == ScreenState.NOT_INSTALLED &&
                libraryManager.isInstallRequested("lib_sane") &&
                installState.value == InstallState.IDLE
            ) {
                install()
            }
        }

        /**
         * The title and options are cleared synchronously so the UI drops the old device at once,
         * while the native close runs in a coroutine.
         */
        fun closeDevice() {
            title.value = null
            options.value = emptyList()
            viewModelScope.launch {
                Sane.closeDevice()
            }
        }

        /**
         * Shows DEVICE_OPEN right away. On success the title becomes the device model and
         * DEVICE_OK makes the activity load options; any other result shows the failure banner.
         */
        fun openDevice(device: Sane.Device = currentDevice) {
            currentDevice = device
            screenState.value = ScreenState.DEVICE_OPEN
            viewModelScope.launch {
                val result = Sane.openDevice(device)
                // Only a result of 0 counts as success; every other code leads to DEVICE_FAILED.
                if (result == 0) {
                    title.value = device.model
                }
                screenState.value = if (result == 0) ScreenState.DEVICE_OK else ScreenState.DEVICE_FAILED
            }
        }

        /**
         * Clears the old list and shows the search view before the query starts. The final state
         * is chosen in order: a non-zero result gives DEVICES_FAILED, an empty list gives
         * DEVICES_EMPTY, otherwise DEVICES_LIST.
         */
        fun searchDevices() {
            devices.value = emptyList()
            screenState.value = ScreenState.DEVICES_SEARCH
            val manager = ContextCompat.getSystemService(app, WifiManager::class.java)
            // A Wi-Fi multicast lock lets the device receive multicast packets during discovery.
            // The lock is null when no WifiManager is available, and the search then runs without
            // it.
            val lock = manager?.createMulticastLock("PrintHand:multicast")
            lock?.acquire()
            searchJob = viewModelScope.launch {
                try {
                    val (result, list) = Sane.getDevices()
                    devices.value = list
                    screenState.value = if (result != 0) ScreenState.DEVICES_FAILED
                    else if (list.isEmpty()) ScreenState.DEVICES_EMPTY
                    else ScreenState.DEVICES_LIST
                } finally {
                    // Runs in finally, so the lock is released on completion, on error and when
                    // stopDeviceSearch cancels the job.
                    if (lock != null && lock.isHeld) {
                        lock.release()
                    }
                }
            }
        }

        /**
         * Passes the pack's internal directory and the app cache directory to Sane.init. A missing
         * native library is reported to the pack manager and turned into Unit, which is not 0, so
         * the screen shows INIT_FAILED.
         */
        fun init() {
            screenState.value = ScreenState.INIT_PROGRESS
            viewModelScope.launch {
                val result: Any = try {
                    Sane.init(
                        libraryManager.internalDir("lib_sane").absolutePath,
                        app.cacheDir.absolutePath,
                        false
                    )
                } catch (e: UnsatisfiedLinkError) {
                    libraryManager.handleLoadError("lib_sane", e)
                    // With Unit as the result, analytics receives "failed" and the text
                    // "kotlin.Unit" as the result string.
                    Unit
                }
                // Only an Int result of 0 equals 0 here; any other code or Unit leads to
                // INIT_FAILED.
                screenState.value = if (result == 0) ScreenState.INIT_OK else ScreenState.INIT_FAILED
                Analytics.trackScanInit(app, if (result == 0) "ok" else "failed", result.toString())
            }
        }

        /**
         * Progress and the final state come back through libraryListener, not through this call.
         */
        fun install() {
            libraryManager.install("lib_sane")
        }

        /**
         * Sets busy before the call and clears it afterwards. The returned list replaces all
         * options, since a change can alter other options too, and a non-zero result raises
         * optionSetFailed for one snackbar.
         */
        fun setOption(option: Sane.Option, value: Any) {
            optionsBusy.value = true
            viewModelScope.launch {
                // The list is published even when the result is non-zero.
                val (result, list) = Sane.setOption(option, value)
                options.value = list
                optionSetFailed.value = result != 0
                optionsBusy.value = false
            }
        }

        /**
         * Shows OPTIONS_GET, then publishes the returned list whatever the result.
         */
        fun loadOptions() {
            screenState.value = ScreenState.OPTIONS_GET
            viewModelScope.launch {
                val (result, list) = Sane.getOptions()
                options.value = list
                // The state only advances if it is still OPTIONS_GET. If back moved the screen to
                // DEVICES_LIST during loading, the late reply does not pull it into a scan job.
                if (screenState.value == ScreenState.OPTIONS_GET) {
                    screenState.value = if (result == 0) ScreenState.OPTIONS_OK else ScreenState.OPTIONS_FAILED
                }
            }
        }

        /**
         * Marks PROGRESS and takes write permission on the uri on the main thread, then writes on
         * IO. Pages are decoded as mutable ARGB_8888 bitmaps, so the watermark can be drawn
         * directly onto them.
         */
        fun save(uri: Uri) {
            saveState.value = SaveState.PROGRESS
            // Takes persistable write access on the document uri before writing starts.
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            viewModelScope.launch(Dispatchers.IO) {
                // Decodes one page file, returning null if decoding fails. A watermark is drawn
                // when purchaseManager.isPremium is false at save time.
                fun loadBitmap(page: Page, options: BitmapFactory.Options): Bitmap? {
                    val bitmap = FileInputStream(page.file).use {
                        BitmapFactory.decodeStream(it, null, options)
                    } ?: return null
                    // Checks purchaseManager directly at save time rather than the purchased
                    // LiveData.
                    if (!purchaseManager.isPremium) {
                        val canvas = Canvas(bitmap)
                        val watermark = app.getString(R.string.scan_watermark)
                        val paint = Paint()
                        paint.isAntiAlias = false
                        paint.isLinearText = true
                        paint.isSubpixelText = true
                        paint.isFilterBitmap = true
                        paint.isDither = false
                        paint.style = Paint.Style.FILL
                        // Black at alpha 68 out of 255, a faint translucent overlay.
                        paint.color = Color.argb(68, 0, 0, 0)
                        paint.textSize = 20f
                        paint.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                        // Scale the text so it spans the page diagonally
                        paint.textSize = paint.textSize * canvas.height / paint.measureText(watermark)
                        // After scaling, the text is as long as the page is tall: measuring 200 px
                        // at size 20 on a 2000 px page gives size 200. It is shifted down by half
                        // its size and rotated by atan2(height, width), about 52.3 degrees for a
                        // 1700 by 2200 page.
                        canvas.translate(0f, paint.textSize / 2)
                        // A positive angle turns the text clockwise on screen, from the top-left
                        // corner toward the bottom-right.
                        canvas.rotate(
                            Math.toDegrees(atan2(canvas.height.toDouble(), canvas.width.toDouble())).toFloat()
                        )
                        canvas.drawText(watermark, 0f, 0f, paint)
                    }
                    return bitmap
                }

                try {
                    val pages = pages.value
                    if (pages != null) {
                        app.contentResolver.openOutputStream(uri)?.use { stream ->
                            val options = BitmapFactory.Options()
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888
                            options.inDither = false
                            // inMutable is needed because a Canvas can only draw onto a mutable
                            // bitmap.
                            options.inMutable = true
                            options.inSampleSize = 1
                            when (saveFormat) {
                                SaveFormat.JPG -> {
                                    // Writes only the first page, as JPEG at quality 90; a page
                                    // that fails to decode writes nothing.
                                    loadBitmap(pages[0], options)?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                                }

                                SaveFormat.ZIP -> {
                                    val zip = ZipOutputStream(stream)
                                    pages.forEachIndexed { index, page ->
                                        zip.putNextEntry(ZipEntry((index + 1).toString().padStart(3, '0') + ".jpg"))
                                        loadBitmap(page, options)?.compress(Bitmap.CompressFormat.JPEG, 90, zip)
                                        zip.closeEntry()
                                    }
                                    // finish writes the zip directory without closing the output
                                    // stream, which the enclosing use block closes.
                                    zip.finish()
                                }

                                SaveFormat.PDF -> {
                                    val document = PdfDocument()
                                    // Page size in points is pixels times 72 divided by dpi, using
                                    // integer division: 2550 by 3300 pixels at 300 dpi gives 612
                                    // by 792. Each bitmap is scaled from its pixel rectangle onto
                                    // the whole page canvas, and page numbers start at 1.
                                    pages.forEachIndexed { index, page ->
                                        val pdfPage = document.startPage(
                                            PdfDocument.PageInfo.Builder(
                                                page.width * 72 / page.dpi,
                                                page.height * 72 / page.dpi,
                                                index + 1
                                            ).create()
                                        )
                                        val bitmap = loadBitmap(page, options)
                                        if (bitmap != null) {
                                            // A page whose bitmap fails to decode is still added
                                            // to the PDF, left blank.
                                            pdfPage.canvas.drawBitmap(
                                                bitmap,
                                                Rect(0, 0, page.width, page.height),
                                                Rect(0, 0, pdfPage.canvas.width, pdfPage.canvas.height),
                                                null
                                            )
                                        }
                                        document.finishPage(pdfPage)
                                    }
                                    // The whole document is written to the stream at once, then
                                    // closed to release its pages.
                                    document.writeTo(stream)
                                    document.close()
                                }

                                // With no format chosen, nothing is written, yet the save still
                                // finishes as OK.
                                null -> {}
                            }
                        }
                    }
                } catch (e: FileNotFoundException) {
                    // Only FileNotFoundException is caught here; it is reported and the save ends
                    // as FAILED.
                    Analytics.reportError(e)
                    withContext(Dispatchers.Main) {
                        saveState.value = SaveState.FAILED
                    }
                    // Returning skips the OK step below, so a failed save leaves isCancelRequested
                    // unchanged.
                    return@launch
                }
                // OK and isCancelRequested are set on the main thread, after the output stream has
                // been closed by use.
                withContext(Dispatchers.Main) {
                    saveState.value = SaveState.OK
                    // Marks the pages as saved, so back and Up end the job without the discard
                    // prompt.
                    isCancelRequested = true
                }
            }
        }

        fun scan() {
            scanState.value = ScanState.PROCESSING
            scanProgress.value = 0
            viewModelScope.launch {
                // Each scan writes to a new file in external cache, named with a random UUID
                // without dashes.
                val file = File(app.externalCacheDir, UUID.randomUUID().toString().replace("-", ""))
                // Read before scanning, so the dpi stored with the page is the resolution the scan
                // used. A Double is truncated, and a missing option gives 72.
                val resolution = when (val value = options.value?.firstOrNull { it.name == "resolution" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 72
                }
                // The callback reports progress and returns true when the scan should stop
                val (result, width, height) = Sane.startScan(file.absolutePath) { progress: Int ->
                    if (scanState.value != ScanState.CANCELLING) {
                        // While cancelling, progress is no longer published, so the counter
                        // freezes at its last value.
                        scanProgress.value = progress
                    }
                    // Returning true asks the scan to stop; it is true only once the UI has set
                    // CANCELLING.
                    scanState.value == ScanState.CANCELLING
                }
                // Cancellation takes precedence over the result code, so a cancelled scan is
                // reported as "cancelled" even if it returned 0.
                val status = if (scanState.value == ScanState.CANCELLING) "cancelled"
                else if (result == 0) "ok" else "failed"
                // A mode value that is missing or not a String is reported as an empty string.
                val mode = options.value?.firstOrNull { it.name == "mode" }?.value as? String ?: ""
                val resolutionText = when (val value = options.value?.firstOrNull { it.name == "resolution" }?.value) {
                    is Int -> value.toString()
                    is Double -> value.toInt().toString()
                    else -> ""
                }
                // The scan area is br minus tl in the option's own units, with each coordinate
                // truncated to Int first. For example tl-x 0 and br-x 215.9 give "215".
                val right = when (val value = options.value?.firstOrNull { it.name == "br-x" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }
                // A missing coordinate counts as 0, so a device without tl-x reports br-x alone.
                val scanWidth = (right - when (val value = options.value?.firstOrNull { it.name == "tl-x" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }).toString()
                val bottom = when (val value = options.value?.firstOrNull { it.name == "br-y" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }
                val scanHeight = (bottom - when (val value = options.value?.firstOrNull { it.name == "tl-y" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }).toString()
                // A page is added only when the scan returned 0 and was not cancelled; a cancelled
                // scan's file is never listed.
                if (result == 0 && scanState.value != ScanState.CANCELLING) {
                    pages.value = (pages.value ?: emptyList()) + Page(file, width, height, resolution)
                    isCancelRequested = false
                }
                // The state follows the result code alone, so a cancel that returns 0 ends in IDLE
                // and one that returns non-zero ends in FAILED.
                scanState.value = if (result == 0) ScanState.IDLE else ScanState.FAILED
                Analytics.trackScan(app, status, result.toString(), mode, resolutionText, scanWidth, scanHeight)
            }
        }

        /**
         * Starts a new job with no pages and an idle scanner. Setting SCAN_JOB shows the job views
         * through updateViewState.
         */
        fun startScanJob() {
            pages.value = emptyList()
            screenState.value = ScreenState.SCAN_JOB
            scanState.value = ScanState.IDLE
            isCancelRequested = false
        }

        /**
         * viewModelScope is already cancelled when onCleared runs, so native shutdown is launched
         * on the application's scope. It is skipped when the library was never started
         * (NOT_INSTALLED, INIT_NONE or INIT_FAILED).
         */
        override fun onCleared() {
            super.onCleared()
            libraryManager.removeListener(libraryListener)
            purchaseManager.removeListener(purchaseListener)
            // Setting CANCELLING makes a scan that is still running stop at its next progress
            // callback.
            scanState.value = ScanState.CANCELLING
            if (screenState.value != ScreenState.NOT_INSTALLED &&
                screenState.value != ScreenState.INIT_NONE &&
                screenState.value != ScreenState.INIT_FAILED
            ) {
                // The device is closed only in states where one is open, then Sane.exit runs.
                getApplication<App>().appScope.launch {
                    if (screenState.value in arrayOf(
                            ScreenState.DEVICE_OPEN, ScreenState.OPTIONS_GET, ScreenState.SCAN_JOB
                        )
                    ) {
                        Sane.closeDevice()
                    }
                    Sane.exit()
                }
            }
        }

        /**
         * Does nothing outside a running search. searchDevices empties devices at the start and
         * fills it only when the query returns, so a stop before that finds the list empty and
         * shows DEVICES_EMPTY.
         */
        fun stopDeviceSearch() {
            if (screenState.value != ScreenState.DEVICES_SEARCH) {
                return
            }
            searchJob?.cancel()
            // A non-empty device list goes to DEVICES_LIST; otherwise DEVICES_EMPTY.
            screenState.value = if (!devices.value.isNullOrEmpty()) ScreenState.DEVICES_LIST
            else ScreenState.DEVICES_EMPTY
        }
    }

    /**
     * States run roughly in declaration order, from NOT_INSTALLED through INIT, DEVICES, DEVICE
     * and OPTIONS to SCAN_JOB. updateViewState shows each state's own views and, for INIT_NONE,
     * INIT_OK, DEVICE_OK and OPTIONS_OK, calls the step that leads to the next state.
     */
    enum class ScreenState {
        NOT_INSTALLED,
        INIT_NONE,
        INIT_PROGRESS,
        INIT_FAILED,
        INIT_OK,
        DEVICES_SEARCH,
        DEVICES_FAILED,
        DEVICES_EMPTY,
        DEVICES_LIST,
        DEVICE_OPEN,
        DEVICE_FAILED,
        DEVICE_OK,
        OPTIONS_GET,
        OPTIONS_FAILED,
        OPTIONS_OK,
        SCAN_JOB
    }
}
