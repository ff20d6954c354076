/*
 * Shared base for the app's screens. It sets up edge-to-edge insets and the toolbar, keeps content
 * within a maximum width, runs one progress dialog at a time, and shows error and
 * purchase-activation dialogs. setupToolbar registers pre-draw listeners on the toolbar anchor's
 * parent; on every frame they indent its children and center tall scroll containers and loose
 * content, so it must run after the content view is set. Progress dialogs are keyed by a uid: the
 * first one is shown, later ones wait in queuedDialogs, and dismissProgress with the current uid
 * promotes the oldest queued one. The companion's static helpers serve any Activity, and
 * applyInsetMargins stores side insets in a view tag that the indent pass combines with its own
 * indent through applyLayoutMarginsInternal.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.printhand.purchasing.PremiumManager
import com.torrofen.printhand.purchasing.WebPurchaser
import com.google.android.material.progressindicator.LinearProgressIndicator
import dialogs.ProgressDialog
import kotlinx.coroutines.launch
import app.menu.AlertDialogBuilder
import app.menu.GroupedDividerDecoration
import menu.R
import app.printing.PrintStatus

@Suppress("TooManyFunctions")
abstract class BaseActivity : AppCompatActivity() {

    var edgeToEdge = false
    /**
     * Built on first access, so screens that never touch it never create it.
     */
    val actionBarController: ActionBarController by lazy { ActionBarController(this) }
    /**
     * The progress dialog on screen; while it is non-null, further showProgressDialog calls are
     * queued instead of shown.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Set when the Cancel button is pressed; while it is true, updateProgressDialog leaves the
     * current cancelling dialog's text and progress alone.
     */
    private var progressCancelled = false
    /**
     * Top padding of each centered scroll container as first seen, so every centering pass adds to
     * that base and not to its own earlier result.
     */
    private val savedPaddingTops = HashMap<ViewGroup, Int>()
    /**
     * Tag value marking a caption inside a centered scroll view; the caption is left out of the
     * content bounds and moved by translation instead.
     */
    private val captionTag = "caption"
    /**
     * Uid under which progressDialog was shown; empty when no dialog is current.
     */
    private var progressUid = ""
    /**
     * Waiting dialogs in insertion order, shown oldest first. Queuing a uid that is already
     * present replaces its dialog but keeps its original place in line.
     */
    private val queuedDialogs = LinkedHashMap<String, ProgressDialog>()

    /**
     * One column whenever the width limit is active (content_max_width above zero and not a wide
     * layout); otherwise the grid_columns resource, e.g. a max width of 0 and grid_columns 3 give
     * 3.
     */
    val grid: Int
        get() = if (resources.getDimensionPixelSize(R.dimen.content_max_width) > 0 && !isWideLayout()) {
            1
        } else {
            resources.getInteger(R.integer.grid_columns)
        }

    /**
     * Subclasses return true to turn off the side indent, the single-column grid, the list padding
     * and, by default, vertical centering.
     */
    protected open fun isWideLayout(): Boolean = false

    /** Columns for list grids on this screen; the same value as [grid]. */
    open val gridSpanCount: Int
        get() = grid

    /**
     * Makes the toolbar the action bar with Up shown, hooks the width-limit indent and vertical
     * centering to pre-draw of the toolbar anchor's parent, then pads the toolbar for system bars
     * and cutouts. The anchor and its parent are looked up now, so the content view must be set
     * first.
     */
    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        alignChildrenToToolbar(toolbar)

        centerContentInGroup(toolbar)

        applyInsets(toolbar)
    }

    /**
     * Returning true marks Up as handled either way; going through the dispatcher lets registered
     * back callbacks react instead of the activity simply finishing.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (shouldPopBackStack()) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            finish()
        }
        return true
    }

    private fun applyInsets(toolbar: Toolbar) {
        // Each original is read lazily at the first inset dispatch and then kept, so every
        // dispatch adds insets to the same base instead of stacking on the previous result.
        val originalPadding = lazy { toolbar.paddingLeft }
        val originalPaddingRight = lazy { toolbar.paddingRight }
        val originalInsetStart = lazy { toolbar.contentInsetStart }
        val originalInsetEnd = lazy { toolbar.contentInsetEnd }
        val originalNavInsetStart = lazy { toolbar.contentInsetStartWithNavigation }
        val originalActionInsetEnd = lazy { toolbar.contentInsetEndWithActions }

        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

            // Each side takes the larger of the bar and cutout insets, e.g. bars left 0 and cutout
            // left 80 give left = 80.
            val left = maxOf(statusBars.left, displayCutout.left)
            val right = maxOf(statusBars.right, displayCutout.right)
            val top = maxOf(statusBars.top, displayCutout.top)

            toolbar.setPadding(
                originalPadding.value + left, toolbar.paddingTop,
                originalPaddingRight.value + right, toolbar.paddingBottom
            )

            // The top inset becomes the whole top margin rather than adding to it; the cast fails
            // if the parent gives the toolbar plain LayoutParams.
            val topParams = toolbar.layoutParams as ViewGroup.MarginLayoutParams
            topParams.topMargin = top
            toolbar.layoutParams = topParams

            // In right-to-left layouts the content insets keep their originals, and only the
            // padding carries the side insets.
            val isRtl = toolbar.layoutDirection == View.LAYOUT_DIRECTION_RTL
            toolbar.setContentInsetsRelative(
                originalInsetStart.value + if (isRtl) 0 else left,
                originalInsetEnd.value + if (isRtl) 0 else right
            )
            toolbar.setContentInsetStartWithNavigation(
                originalNavInsetStart.value + if (isRtl) 0 else left
            )
            toolbar.setContentInsetEndWithActions(
                originalActionInsetEnd.value + if (isRtl) 0 else right
            )

            insets
        }
    }

    // Indents the toolbar's siblings so that content stays within the maximum content width.
    private fun alignChildrenToToolbar(toolbar: Toolbar) {
        // `left` holds the maximum content width in pixels; zero or less disables the indent
        // entirely.
        val left = resources.getDimensionPixelSize(R.dimen.content_max_width)
        if (left <= 0) return
        // Children of the anchor's parent are the ones indented; without a toolbar_anchor view,
        // the toolbar itself is the anchor.
        val anchor = findViewById<View>(R.id.toolbar_anchor) ?: toolbar
        val container = anchor.parent as? ViewGroup ?: return

        // Captured by the listener closure, so it outlives each pass and remembers every child's
        // base margins between frames.
        val backups = HashMap<View, MarginBackup>()

        addPreDrawAction(container) {
            val isWide = isWideLayout()
            // Half the width beyond the limit goes on each side: a 1200 px container without
            // padding and an 800 px limit give 200, and a narrower container gives 0.
            val indent = if (isWide) 0 else maxOf(
                0, (container.width - container.paddingLeft - container.paddingRight - left) / 2
            )

            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                val lp = child.layoutParams as? ViewGroup.MarginLayoutParams ?: continue

                if (child === anchor) continue

                // Progress indicators get content_side_padding inside (none in wide layouts) and
                // then margins like any other child; padding is reset only when it differs, to
                // avoid needless layout requests.
                if (child is LinearProgressIndicator) {
                    val sidePadding = if (isWide) 0 else
                        resources.getDimensionPixelSize(R.dimen.content_side_padding)
                    if (child.paddingStart != sidePadding || child.paddingEnd != sidePadding) {
                        child.setPaddingRelative(
                            sidePadding, child.paddingTop, sidePadding, child.paddingBottom
                        )
                    }
                }

                // Views with stored insets get the indent through their tags
                if (child.getTag(R.id.tag_window_insets) != null || child.id == R.id.full_width_content) {
                    // The indent goes into a tag so applyLayoutMarginsInternal can add it to the
                    // stored window insets now and again on each later inset dispatch.
                    child.setTag(R.id.tag_content_indent, indent)
                    applyLayoutMarginsInternal(child)
                    continue
                }

                // Views constrained at the start or end keep their own margin on that side
                val clAnchorStart = (lp as? ConstraintLayout.LayoutParams)?.let {
                    // -1 marks an unset constraint and 0 is the parent, so a left or right
                    // constraint to the parent doesn't count as anchored, while a start or end one
                    // to the parent does.
                    it.startToEnd != -1 || it.startToStart != -1
                            || (it.leftToRight != -1 && it.leftToRight != 0) || (it.leftToLeft != -1 && it.leftToLeft != 0)
                } ?: false

                val clAnchorEnd = (lp as? ConstraintLayout.LayoutParams)?.let {
                    it.endToStart != -1 || it.endToEnd != -1
                            || (it.rightToLeft != -1 && it.rightToLeft != 0) || (it.rightToRight != -1 && it.rightToRight != 0)
                } ?: false

                // On first sight, the current margins are recorded as the base, with no indent
                // added yet.
                val backup = backups.getOrPut(child) {
                    MarginBackup(lp.marginStart, lp.marginEnd, 0)
                }

                // A margin that no longer equals base plus last indent was changed elsewhere and
                // becomes the new base: with base 16 and indent 200 the pass leaves 216; if
                // something then sets 24, the next pass takes 24 as the base and sets 224.
                if (!clAnchorStart && lp.marginStart != backup.startMargin + backup.extraMargin) {
                    backup.startMargin = lp.marginStart
                }
                if (!clAnchorEnd && lp.marginEnd != backup.endMargin + backup.extraMargin) {
                    backup.endMargin = lp.marginEnd
                }

                // Stored before use so the next pass can recognize the margins this pass sets.
                backup.extraMargin = indent

                // A side constrained to another view keeps whatever margin it has; only free sides
                // get the indent.
                val newStart = if (clAnchorStart) lp.marginStart
                    else backup.startMargin + indent
                val newEnd = if (clAnchorEnd) lp.marginEnd
                    else backup.endMargin + indent

                // Layout params are reassigned only on change, since that requests a layout, which
                // addPreDrawAction would count as another pass.
                if (lp.marginStart != newStart || lp.marginEnd != newEnd) {
                    lp.marginStart = newStart
                    lp.marginEnd = newEnd
                    child.layoutParams = lp
                }
            }
        }
    }

    private fun centerContentInGroup(toolbar: Toolbar) {
        val left = resources.getDimensionPixelSize(R.dimen.content_max_width)
        // Centering needs the width limit and, by default, a non-wide layout.
        if (left <= 0 || !shouldCenterContent()) return
        val anchor = findViewById<View>(R.id.toolbar_anchor) ?: toolbar
        val container = anchor.parent as? ViewGroup ?: return

        addPreDrawAction(container) { centerVerticallyInGroup(container, anchor) }
    }

    protected open fun shouldCenterContent(): Boolean = !isWideLayout()

    /**
     * Subclasses return true to send Up through the back dispatcher instead of finishing.
     */
    protected open fun shouldPopBackStack(): Boolean = false

    private fun addPreDrawAction(container: ViewGroup, action: () -> Unit) {
        // Caps the consecutive passes that end with a new layout request.
        val maxLayoutPasses = 4
        var layoutPasses = 0

        // No reference to the listener is kept, so the action runs before every draw of the
        // container's tree for the activity's lifetime.
        container.viewTreeObserver.addOnPreDrawListener {
            val wasLayoutRequested = container.isLayoutRequested
            action()
            // Only a layout request made by the action itself cancels the frame (returning false)
            // so the new layout runs first. After four such frames in a row, the fifth draws
            // anyway and the count restarts.
            if (!wasLayoutRequested && container.isLayoutRequested) {
                if (layoutPasses < maxLayoutPasses) {
                    layoutPasses++
                    return@addOnPreDrawListener false
                }
            }
            layoutPasses = 0
            true
        }
    }

    private fun isScrollContainer(v: View) =
        v is ScrollView || v is NestedScrollView
            || v is RecyclerView || v is AbsListView

    /**
     * Collects visible scroll containers at least 40% as tall as the container (height × 5 ≥
     * container × 2, so 400 of 1000 qualifies and 399 doesn't). It searches into other ViewGroups
     * but not into the scroll containers themselves.
     */
    private fun collectTallChildren(
        anchor: View, container: ViewGroup,
        result: ArrayList<View>, current: ViewGroup
    ) {
        for (i in 0 until current.childCount) {
            val child = current.getChildAt(i)
            if (child === anchor || child.visibility != View.VISIBLE) continue
            if (child !is ViewGroup) continue
            if (isScrollContainer(child)) {
                if (child.height * 5 >= container.height * 2) result.add(child)
            } else {
                collectTallChildren(anchor, container, result, child)
            }
        }
    }

    /**
     * Works in two steps: tall scroll containers get top padding that centers their contents, then
     * the remaining loose children are shifted by translation into the middle of the space between
     * the anchor and any bottom-docked row.
     */
    private fun centerVerticallyInGroup(container: ViewGroup, anchor: View) {
        // Nothing is measured before the first layout.
        if (container.height == 0) return
        val totalHeight = container.height

        val tallGroups = ArrayList<View>()
        collectTallChildren(anchor, container, tallGroups, container)
        tallGroups.forEach { groupView ->
            val group = groupView as ViewGroup

            // The base is the padding at first sight; later passes compute from it, never from
            // their own earlier padding.
            val basePadding = savedPaddingTops.getOrPut(group) { group.paddingTop }
            // Lists center their own item views; other scroll views center the children of their
            // single child and are skipped when that child isn't a ViewGroup.
            val content = if (group is RecyclerView || group is AbsListView)
                group
            else
                group.getChildAt(0) as? ViewGroup ?: return@forEach

            var contentTop = Int.MAX_VALUE
            var contentBottom = 0
            var captionView: View? = null

            for (j in 0 until content.childCount) {
                val item = content.getChildAt(j)
                if (item.visibility == View.GONE) continue
                // Captions are only recognized inside scroll views, not lists.
                if (item.tag == captionTag && content !== group) captionView = item
                else {
                    contentTop = minOf(contentTop, item.top)
                    contentBottom = maxOf(contentBottom, item.bottom)
                }
            }

            // A scroll view's padding puts its content block in the middle of the group, never
            // above the base: a group 1000 tall with items from 50 to 450 gets (1000 - 400) / 2 -
            // 50 = 250.
            val newPadding = if (contentTop != Int.MAX_VALUE) {
                if (content !== group) {
                    maxOf(
                        basePadding,
                        (group.height - (contentBottom - contentTop)) / 2 - contentTop
                    )
                } else if (
                    group.paddingTop != basePadding ||
                    (!group.canScrollVertically(1) && !group.canScrollVertically(-1))
                ) {
                    // A list already moved off its base is recomputed each pass; otherwise only a
                    // list that can't scroll either way is centered, and a scrolling list stays at
                    // its base. Centered padding is the base plus half the space left: height
                    // 1000, base 0, bottom padding 0 and items spanning 300 give 350.
                    val topPad = basePadding
                    topPad + maxOf(
                        0, (group.height - topPad - group.paddingBottom
                                - (contentBottom - contentTop)) / 2
                    )
                } else basePadding
            } else basePadding

            if (group.paddingTop != newPadding) {
                // Clip-to-padding is turned off so items scrolled into the added padding stay
                // visible.
                group.setClipToPadding(false)
                group.setPadding(
                    group.paddingLeft, newPadding,
                    group.paddingRight, group.paddingBottom
                )
            }

            captionView?.let { cap ->
                content.clipChildren = false
                group.clipChildren = false
                // The caption's center moves midway between the group's top and the first content
                // row: contentTop 100, padding 300 and a caption at top 0 that is 40 tall give
                // firstRowCenter 200 and a shift of 200 - 320 = -120. Without added padding, the
                // shift returns to 0; clipping is off on both levels so the shifted caption still
                // draws.
                val shift = if (newPadding > basePadding) {
                    val firstRowCenter = (contentTop + newPadding) / 2f
                    firstRowCenter - (cap.top + newPadding + cap.height / 2f)
                } else {
                    0f
                }
                if (cap.translationY != shift) cap.translationY = shift
            }
        }

        // The free band starts below the anchor or the lowest progress bar and ends at the
        // container's inner bottom or at the top of a bottom-docked child.
        var contentBottom = anchor.bottom
        var firstButton = totalHeight - container.paddingBottom
        val fullBleedChildren = ArrayList<View>()
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child === anchor || child.visibility != View.VISIBLE) continue
            if (child is LinearProgressIndicator || child is ProgressBar) {
                contentBottom = maxOf(contentBottom, child.bottom)
                continue
            }
            // A child counts as bottom-docked when it starts in the lower half and reaches within
            // 1 px of the current limit; all other children, except empty scroll containers, are
            // moved as one block.
            if (child.top > container.height / 2 && child.bottom >= firstButton - 1) {
                firstButton = minOf(firstButton, child.top)
            } else if (!isScrollContainer(child) || (child as ViewGroup).childCount != 0) {
                fullBleedChildren.add(child)
            }
        }

        // Find the topmost full-bleed child to anchor against
        val anchorTop = fullBleedChildren.minByOrNull { it.top }?.top ?: return
        // Find the bottommost so bounds accommodate all full-bleed children
        val allBottom = fullBleedChildren.maxOf { it.bottom }

        val fullBleedHeight = allBottom - anchorTop
        // Example: anchor bottom 200, a docked row at 1600 and a block from 100 to 500 give free
        // space 1000 and translation 200 + 500 - 100 = 600, leaving 500 above and below the block.
        // Translation doesn't change layout tops, so repeated passes give the same value.
        val freeHeight = firstButton - contentBottom - fullBleedHeight
        // Any tall group in the block is already centered by padding, so the block then stays
        // untranslated; no free space also resets it to 0.
        val newTranslation = if (freeHeight > 0 && fullBleedChildren.none { it in tallGroups }) {
            (contentBottom + freeHeight / 2 - anchorTop).toFloat()
        } else 0f

        fullBleedChildren.forEach { child ->
            if (child.translationY != newTranslation) child.translationY = newTranslation
        }
    }

    fun setupListPadding(list: RecyclerView) {
        // Applies only under the width limit: side padding is replaced, list_top_padding is added
        // to the existing top padding, and the grouped divider decoration is attached.
        if (resources.getDimensionPixelSize(R.dimen.content_max_width) > 0 && !isWideLayout()) {
            val sidePadding = resources.getDimensionPixelSize(R.dimen.content_side_padding)
            val topPadding = resources.getDimensionPixelSize(R.dimen.list_top_padding)
            list.setPaddingRelative(
                sidePadding, list.paddingTop + topPadding, sidePadding,
                list.paddingBottom
            )
            // Items scroll through the padding instead of being clipped at it.
            list.clipToPadding = false
            list.addItemDecoration(GroupedDividerDecoration(list))
        }
    }

    /** The same padding as [setupListPadding], under the name the screens call. */
    fun applyListPadding(list: RecyclerView) {
        setupListPadding(list)
    }

    fun showErrorByCode(errorState: Int, status: PrintStatus?) {
        showErrorForCode(this, errorState, status)
    }

    fun showErrorMessage(message: String) {
        showMessageDialog(this, message)
    }

    /**
     * Checked both before posting and inside the posted block, since the activity can start
     * finishing in between.
     */
    fun dismissProgress(uid: String) {
        if (!isFinishing && !isDestroyed) {
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    val dialog = progressDialog
                    // Matching the current uid dismisses its dialog and shows the oldest queued
                    // one in its place; any other uid only drops a queued dialog, and an unknown
                    // uid does nothing. After a cancel, the current dialog is the cancelling one
                    // under the same uid, so this call closes it.
                    if (dialog != null && progressUid == uid) {
                        dialog.dismiss()

                        val next = queuedDialogs.entries.firstOrNull()
                        if (next != null) {
                            queuedDialogs.remove(next.key)
                            progressDialog = next.value
                            progressUid = next.key
                            progressCancelled = false
                            next.value.show()
                        } else {
                            progressDialog = null
                            progressUid = ""
                            progressCancelled = false
                        }
                    } else {
                        queuedDialogs.remove(uid)
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. After a cancel, the current dialog is left as it is; a queued dialog
     * is updated in place so it shows the latest text when promoted; an unknown uid is ignored.
     */
    @JvmOverloads
    fun updateProgressDialog(uid: String, text: String, progress: Int? = null) {
        if (!isFinishing && !isDestroyed) {
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    val dialog = progressDialog
                    if (dialog != null && progressUid == uid) {
                        if (!progressCancelled) {
                            dialog.setMessage(text)
                            dialog.setProgress(progress)
                        }
                    } else {
                        val queued = queuedDialogs[uid]
                        if (queued != null) {
                            queued.setMessage(text)
                            queued.setProgress(progress)
                        }
                    }
                }
            }
        }
    }

    /**
     * setCancelable(false) keeps back presses and outside touches from closing the dialog;
     * dismissProgress with the same uid closes it.
     */
    @JvmOverloads
    fun showProgressDialog(uid: String, text: String, onCancel: Runnable? = null) {
        if (!isFinishing && !isDestroyed) {
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    val dialog = ProgressDialog(this).apply {
                        setCancelable(false)
                        setMessage(text)
                        if (onCancel != null) {
                            // Cancel shows a cancelling dialog and makes it current under the
                            // unchanged uid, then runs onCancel, so later updates for that uid are
                            // ignored.
                            setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel)) { _, _ ->
                                val cancelingDialog = ProgressDialog(this@BaseActivity).apply {
                                    setCancelable(false)
                                    setMessage(getString(R.string.cancelling))
                                }
                                cancelingDialog.show()
                                progressDialog = cancelingDialog
                                progressCancelled = true
                                onCancel.run()
                            }
                        }
                    }

                    // While a dialog is showing, the new one waits in the queue, even under the
                    // current uid, and appears when dismissProgress promotes it.
                    if (progressDialog == null) {
                        progressDialog = dialog
                        progressUid = uid
                        progressCancelled = false
                        dialog.show()
                    } else {
                        queuedDialogs[uid] = dialog
                    }
                }
            }
        }
    }

    /** A progress dialog whose Cancel button runs [onCancel]; dismissed by [dismissProgress] with the same uid. */
    fun showCancellableProgress(uid: String, text: String, onCancel: Runnable) {
        showProgressDialog(uid, text, onCancel)
    }

    /** New text for the progress dialog shown or queued under [uid]. */
    fun updateProgressMessage(uid: String, text: String) {
        updateProgressDialog(uid, text)
    }

    /**
     * Sets RESULT_OK with the data and finishes; overridePendingTransition(0, 0) right after
     * finish drops the exit animation.
     */
    fun finishWithResult(data: Intent) {
        setResult(Activity.RESULT_OK, data)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen and edge-to-edge setup come before super.onCreate, as the splash
        // screen library expects installation before it.
        installSplashScreen()

        // Both bars use the dark style, so their icons are light; the status bar is transparent
        // and the navigation bar gets a tinted scrim.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.argb(0x80, 0x1b, 0x1b, 0x1b))
        )

        super.onCreate(savedInstanceState)

        val purchaseManager = (application as App).purchaseManager

        // Each LiveData is used as a one-shot event: the handler resets the value to null so a
        // later observer or a recreated screen does not get it again, and the null delivered back
        // is ignored. Observation follows this activity's lifecycle.
        purchaseManager.channelLiveData.observe(this) { result ->
            if (result != null) {
                purchaseManager.channelLiveData.value = null
                showPurchaseMessage(result)
            }
        }

        purchaseManager.activatedLiveData.observe(this) { activated ->
            if (activated == true) {
                purchaseManager.activatedLiveData.value = null
                Toast.makeText(applicationContext, R.string.activated, Toast.LENGTH_LONG).show()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // A code waiting for the purchase screen is handled first
        val code = PurchaseActivity.getPendingText()
        if (code != null) {
            PurchaseActivity.setPendingText(null)
            // A pending code wins: it and the forced flag are cleared and the purchase screen
            // opens, skipping the license check this time.
            PremiumManager.isPremiumForced = false
            PurchaseActivity.launchWithCode(this, code)
            return
        }

        if (PremiumManager.isPremiumForced) {
            val app = application as App
            // The forced check waits until terms are accepted, and the flag stays set so a later
            // resume retries. The check runs in app.appScope rather than this activity's
            // lifecycleScope.
            if (!app.needsTermsAcceptance()) {
                PremiumManager.isPremiumForced = false
                app.appScope.launch {
                    app.purchaseManager.checkLicense()
                }
            }
        }
    }

    /**
     * Disabling the callback for one dispatch lets the back press reach the next callback or the
     * default handling instead of coming back to itself; it is re-enabled afterwards.
     */
    fun OnBackPressedCallback.handleBackPressedCallback() {
        isEnabled = false
        onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }

    private fun showPurchaseMessage(result: WebPurchaser.ActivationResult) {
        // Nothing is shown on a finishing or destroyed activity.
        if (isFinishing || isDestroyed) return

        val purchaseManager = (application as App).purchaseManager

        // An acknowledged result puts the acknowledgement text first, separated by a blank line;
        // otherwise the message is shown alone, or a default text when the message is null.
        val body = if (result.isAcknowledged) {
            listOf(getString(R.string.activation_acknowledged), result.message).joinToString("\n\n")
        } else {
            result.message ?: getString(R.string.activation_default_message)
        }

        AlertDialogBuilder(this)
            .setTitle(R.string.activation_title)
            .setMessage(body)
            .setNegativeButton(R.string.ok, null)
            .apply {
                val link = result.actionLink
                val text = result.actionText
                // The action button appears only when there is both a link and non-empty text; the
                // purchase runs in lifecycleScope, so it is cancelled if this activity is
                // destroyed.
                if (link != null && !text.isNullOrEmpty()) {
                    setPositiveButton(text) { _, _ ->
                        this@BaseActivity.lifecycleScope.launch {
                            purchaseManager.purchase(this@BaseActivity, link) {}
                        }
                    }
                }
            }
            .show()
    }

    companion object {
        /**
         * The first matching substring picks a single hint, so order matters: a message holding
         * both "ECONNREFUSED" and "failed to connect to" gets the ECONNREFUSED hint. Some patterns
         * are the app's own error strings, so text from getErrorText gets its matching hint.
         */
        private fun errorMessageFor(activity: Activity, message: String, isError: Boolean): String {
            val suggestion = when {
                message.contains("wifi p2p disabled") -> R.string.hint_wifi_p2p_disabled
                message.contains(activity.getString(R.string.error_code_13)) -> R.string.hint_error_code_13
                message.contains("ECONNREFUSED") -> R.string.hint_econnrefused
                message.contains("ECONNRESET") -> R.string.hint_econnreset
                message.contains("EPIPE") -> R.string.hint_epipe
                message.contains("EADDRNOTAVAIL") -> R.string.hint_eaddrnotavail
                message.contains("EHOSTUNREACH") -> R.string.hint_ehostunreach
                message.contains("Access is denied") -> R.string.hint_access_denied
                message.contains("Out of memory") -> R.string.hint_out_of_memory
                message.contains("Go to the Outlook.com options page to enable POP") -> R.string.hint_enable_pop
                message.contains("failed to connect to") -> R.string.hint_failed_to_connect
                message.contains("read failed, socket might closed") -> R.string.hint_socket_closed
                message.contains(activity.getString(R.string.known_error)) -> R.string.hint_known_error
                message.contains("Printer is off") -> R.string.hint_printer_off
                message.contains(activity.getString(R.string.error_code_10)) -> R.string.hint_printer_off
                message.contains(activity.getString(R.string.error_code_14)) -> R.string.hint_error_code_14
                isError -> R.string.hint_generic
                else -> 0
            }
            // With no hint, the message is returned unchanged; a blank message becomes the hint
            // alone; otherwise the hint follows after a blank line. Without a specific match,
            // isError adds the generic hint.
            return if (suggestion == 0) message
                else if (message.isBlank()) activity.getString(suggestion)
                else "$message\n\n${activity.getString(suggestion)}"
        }

        fun getErrorText(context: Context, status: PrintStatus?): String {
            // Listed codes map to fixed strings; any other code, or a null status, falls back to
            // the status message, and to "" when there is none.
            val textId = when (status?.code) {
                1 -> R.string.error_code_1
                2 -> R.string.error_code_2
                13 -> R.string.error_code_13
                3 -> R.string.error_code_3
                8 -> R.string.error_code_8
                10 -> R.string.error_code_10
                9 -> R.string.error_code_9
                11 -> R.string.error_code_11
                14 -> R.string.error_code_14
                else -> 0
            }
            if (textId != 0) return context.getString(textId)
            return status?.message ?: ""
        }

        fun showErrorForCode(activity: Activity, errorState: Int, status: PrintStatus?) {
            // Code 10 gets its own fixed dialog instead of the generic error path.
            if (status?.code == 10) {
                showDefaultDialog(activity)
                return
            }
            val defaultDialogTitle = when (errorState) {
                0 -> activity.getString(R.string.error_title_state_0)
                1 -> activity.getString(R.string.error_title_state_1)
                2 -> activity.getString(R.string.error_title_state_2)
                else -> ""
            }

            // Code 8 passes an empty message, so the dialog shows only the hint that
            // errorMessageFor picks for it.
            val defaultMessage = if (status?.code == 8) "" else getErrorText(activity, status)

            // errorState values 0 to 2 choose a title; any other value uses the generic error
            // title.
            val title = defaultDialogTitle.ifEmpty { activity.getString(R.string.error_title) }

            showMessageDialog(activity, defaultMessage, true, title)
        }

        fun showMessageDialog(
            activity: Activity, message: String, isError: Boolean = false,
            title: String = activity.getString(R.string.error_title)
        ) {
            // The dialog is not cancelable, so OK is the only way to close it; the finishing check
            // repeats inside the posted block because the activity can finish in between.
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.runOnUiThread {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        AlertDialogBuilder(activity)
                            .setTitle(title)
                            .setMessage(errorMessageFor(activity, message, isError))
                            .setPositiveButton(R.string.ok, null)
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }

        /**
         * Unlike showMessageDialog, this dialog stays cancelable and its message gets no hint.
         */
        fun showDefaultDialog(activity: Activity) {
            if (activity.isFinishing || activity.isDestroyed) return

            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                AlertDialogBuilder(activity)
                    .setTitle(R.string.error_code_10_title)
                    .setMessage(R.string.error_code_10_message)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
        }

        /**
         * Replacing the button's click listener stops the button from closing the dialog on its
         * own; after open runs, an observer dismisses the dialog when the activity is destroyed.
         * getButton returns null before the dialog is shown, and then nothing is bound.
         */
        @JvmStatic
        fun bindDialogButton(activity: AppCompatActivity, dialog: AlertDialog, whichButton: Int, open: Runnable) {
            val view: View? = dialog.getButton(whichButton)
            view?.setOnClickListener {
                open.run()
                activity.lifecycle.addObserver(DialogDismissObserver(dialog))
            }
        }

        /**
         * The bottom inset replaces the bottom margin outright, while the side insets go into a
         * tag and are merged with any content indent.
         */
        fun applyInsetMargins(view: View) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val left = maxOf(statusBars.left, displayCutout.left)
                val right = maxOf(statusBars.right, displayCutout.right)
                val bottom = maxOf(statusBars.bottom, displayCutout.bottom)

                // Store horizontal insets on the view for applyLayoutMarginsInternal()
                view.setTag(R.id.tag_window_insets, intArrayOf(left, right))

                val bp = view.layoutParams as ViewGroup.MarginLayoutParams
                bp.bottomMargin = bottom
                view.layoutParams = bp
                applyLayoutMarginsInternal(view)

                insets
            }
        }

        /**
         * Sets absolute and relative margins together from the stored insets plus the indent, with
         * missing tags counting as 0. With insets [0, 48] and indent 200, left is 200 and right is
         * 248, so start/end are 200/248 left-to-right and 248/200 right-to-left.
         */
        private fun applyLayoutMarginsInternal(view: View) {
            val insets = view.getTag(R.id.tag_window_insets) as? IntArray ?: intArrayOf(0, 0)
            val indent = (view.getTag(R.id.tag_content_indent) as? Int) ?: 0
            val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
            val left = insets[0] + indent
            val right = insets[1] + indent
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val startInset = if (isRtl) right else left
            val endInset = if (isRtl) left else right
            // Reassigned only on change, since setting layout params requests another layout.
            if (lp.leftMargin != left || lp.rightMargin != right
                || lp.marginStart != startInset || lp.marginEnd != endInset
            ) {
                lp.leftMargin = left
                lp.rightMargin = right
                lp.marginStart = startInset
                lp.marginEnd = endInset
                view.layoutParams = lp
            }
        }

        /**
         * Pads the view by the system bar and cutout insets on the left and right, on top of the
         * padding it had at the first dispatch.
         */
        @JvmStatic
        fun applySafePaddings(view: View) {
            val left0 = lazy { view.paddingLeft }
            val right0 = lazy { view.paddingRight }
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                view.setPadding(
                    left0.value + maxOf(bars.left, cutout.left), view.paddingTop,
                    right0.value + maxOf(bars.right, cutout.right), view.paddingBottom
                )
                insets
            }
        }

        /**
         * The root content view takes the top and bottom system bar insets as padding; the
         * insets go on to its children, which take the sides themselves.
         */
        @JvmStatic
        fun applyRootInsets(view: View) {
            val top0 = lazy { view.paddingTop }
            val bottom0 = lazy { view.paddingBottom }
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The bottom takes the larger of the navigation bar and keyboard insets, so an
                // open 800 px keyboard over a 48 px bar pads by 800 plus the original.
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                view.setPadding(
                    view.paddingLeft, top0.value + bars.top,
                    view.paddingRight, bottom0.value + maxOf(bars.bottom, ime.bottom)
                )
                insets
            }
        }

        /** Call form of [applyInsetMargins] on the view itself. */
        @JvmName("applyInsetMarginsOnView")
        fun View.applyInsetMargins() {
            applyInsetMargins(this)
        }

        /** Call form of [ViewGroup.applyBottomInsetPadding] taking the container as argument. */
        @JvmStatic
        fun applyBottomInsetPadding(container: ViewGroup) {
            container.applyBottomInsetPadding()
        }

        @JvmName("applyBottomInsetPaddingOnView")
        fun ViewGroup.applyBottomInsetPadding() {
            val container = this
            // Children may draw into the added bottom padding, behind the bars, instead of being
            // cut off above it.
            container.setClipToPadding(false)

            // Read at the first dispatch and kept, so each dispatch sets the original plus the
            // current bottom inset rather than stacking.
            val originalBottom = lazy { container.paddingBottom }

            ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
                val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val bottom = maxOf(statusBars.bottom, displayCutout.bottom)

                container.setPadding(
                    container.paddingLeft, container.paddingTop,
                    container.paddingRight, originalBottom.value + bottom
                )

                insets
            }
        }
    }
}
