/*
 * Runs a license screen whose views are drawn entirely from an integer state held in
 * PurchaseViewModel. User actions in the activity call view-model methods, which set the state and
 * run purchase-manager calls in coroutines. The view model only writes three LiveData values
 * (stateData, plansData, selectedPurchase), and the observers registered at the end of onCreate
 * redraw the screen from them. State 0 is turned into a real start by onStateChanged, which calls
 * startPurchaseFlow. A bottom sheet lists the benefits in a two-column grid built by
 * PurchaseAdapter and PurchaseSpanSizeLookup, and the companion object launches the screen with a
 * source or a code, or keeps a pending code for the next instance to consume.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.LicenseType
import app.billing.ProductInfo
import app.billing.PurchaseState
import app.billing.Store
import com.torrofen.printhand.purchasing.WebPurchaser
import com.torrofen.printhand.ui.ActivityPreviewTest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import resources.ResourceIds
import resources.layoutIds
import resources.viewIds
import app.diagnostics.BrowserLauncherKt
import app.diagnostics.sendSupportEmail

// Purchase, code activation and license check screen.
class PurchaseActivity : BaseActivity() {

    // Controller for the billing and activation flow.
    val viewModel by lazy { createViewModel() }

    // License code shared into the activity or stored before launch.
    private val sharedText by lazy { readSharedText() }
    // Launch source passed on to the purchase flow.
    private val source by lazy { readSource() }
    // Whether the caller expects a result and the screen closes when done.
    private val returnRequested by lazy { readReturnRequest() }

    /**
     * Progress indicator; onStateChanged shows it only for states listed in
     * PurchaseViewModel.PERIODS.
     */
    private val progressView by lazy { findViewById<View>(viewIds.progress) }
    /**
     * Status line under the progress indicator, filled only for states 3, 6, 8, 10 and 12.
     */
    private val progressStatusView by lazy { findViewById<TextView>(viewIds.progress_status) }
    /**
     * Completion banner, visible only in state 15; showSuccess sets its texts and actions.
     */
    private val successfulView by lazy { findViewById<ViewGroup>(viewIds.successful) }
    /**
     * Code entry form, visible in states 5 and 7, and in 6 only when no shared code was passed in.
     */
    private val codeFormView by lazy { findViewById<ViewGroup>(viewIds.code_form) }
    /**
     * Looked up inside the code form rather than the whole activity, so it resolves the input that
     * belongs to that form.
     */
    private val codeInputLayout by lazy { codeFormView.findViewById<TextInputLayout>(viewIds.code_input) }
    private val codeActionHolderView by lazy { findViewById<ViewGroup>(viewIds.code_action_holder) }
    // Submits the entered code.
    private val submitButton by lazy { findViewById<View>(viewIds.code_submit) }
    /**
     * Banner for state 4; its button returns to the code form.
     */
    private val restoreErrorView by lazy { findViewById<ViewGroup>(viewIds.restore_error) }
    // Button under the code form that opens a purchase link.
    private val actionButton by lazy { findViewById<Button>(viewIds.action_button) }
    /**
     * Banner for state 9, after a purchase fails.
     */
    private val billingErrorView by lazy { findViewById<ViewGroup>(viewIds.billing_error) }
    /**
     * Banner for state 11, used for the PREMIUM license mode.
     */
    private val extAppErrorView by lazy { findViewById<ViewGroup>(viewIds.ext_app_error) }
    /**
     * Banner for state 13, used for the EMBEDDED_CODE license mode.
     */
    private val embeddedCodeErrorView by lazy { findViewById<ViewGroup>(viewIds.embedded_code_error) }
    /**
     * Banner for state 14, used for the CUSTOM license mode; it has no buttons.
     */
    private val customErrorView by lazy { findViewById<ViewGroup>(viewIds.custom_error) }
    /**
     * Panel shown in states 1 and 2; it holds the code entry link, bulk licensing, support and
     * legal links.
     */
    private val inAppView by lazy { findViewById<ViewGroup>(viewIds.in_app) }
    private val actionHolderView by lazy { findViewById<ViewGroup>(viewIds.action_holder) }
    /**
     * One view reused for both "loading" and "unavailable" texts, chosen by onStateChanged and
     * onPlansChanged.
     */
    private val pricesStatusView by lazy { findViewById<TextView>(viewIds.prices_status) }
    /**
     * Retry link, shown only in state 2 when the plan list is empty.
     */
    private val pricesRetryButton by lazy { findViewById<View>(viewIds.prices_retry) }
    // One button per offered plan.
    private val priceButtons by lazy {
        // Two buttons filled by index in onPlansChanged, so only the first two plans get a button.
        listOf(findViewById<Button>(viewIds.price_first), findViewById<Button>(viewIds.price_second))
    }

    // Toolbar up arrow behaves like the back button.
    override fun onSupportNavigateUp(): Boolean {
        // Routes through the dispatcher so the callback registered in onCreate decides what back
        // means, instead of finishing directly.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Binds every view and listener first and registers the LiveData observers last. LiveData
     * delivers the current value once the activity is started, so the initial state 0 reaches
     * onStateChanged only after all listeners exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutIds.activity_purchase)

        val toolbar = findViewById<View>(viewIds.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Insets go on the root content, and each panel below gets safe paddings of its own.
        BaseActivity.applyRootInsets(findViewById<View>(viewIds.content))
        val group = inAppView
        BaseActivity.applySafePaddings(group)
        // The "enter code" entry clears any earlier activation result and opens the code form
        // (state 5).
        group.findViewById<View>(viewIds.enter_code).setOnClickListener { resetPurchaseState(it) }
        val bulkLicensing = group.findViewById<View>(viewIds.bulk_licensing)
        bulkLicensing.setOnClickListener { openBulkLicensing(it) }
        // The bulk licensing entry is always made visible, whatever the layout default is.
        bulkLicensing.visibility = View.VISIBLE
        val support = group.findViewById<TextView>(viewIds.support)
        // Support text is a format string filled with the contact string resource.
        support.text = getString(ResourceIds.support_format, getString(ResourceIds.support_contact))
        support.setOnClickListener { openSupport(it) }

        // Legal links are shown only when the configuration allows them.
        val config = (application as App).appSettings
        // Each legal view is optional in the layout; ?.let skips it when the view is absent.
        group.findViewById<View>(viewIds.legal_header)?.let {
            it.visibility = if (config.showsLegalLinks()) View.VISIBLE else View.GONE
        }
        group.findViewById<View>(viewIds.terms)?.let {
            it.setOnClickListener { v -> openTermsLink(v) }
            it.visibility = if (config.showsLegalLinks()) View.VISIBLE else View.GONE
        }
        group.findViewById<View>(viewIds.privacy)?.let {
            it.setOnClickListener { v -> openPrivacyLink(v) }
            it.visibility = if (config.showsLegalLinks()) View.VISIBLE else View.GONE
        }
        group.findViewById<View>(viewIds.refund)?.let {
            it.setOnClickListener { v -> openRefundLink(v) }
            // The refund link needs both the legal-links flag and its own flag, so turning off
            // legal links also hides it.
            it.visibility = if (config.showsLegalLinks() && config.showsRefundLink()) View.VISIBLE else View.GONE
        }
        pricesRetryButton.setOnClickListener { onPricesRetryClick(it) }

        findViewById<View>(viewIds.preview_test).setOnClickListener { onPreviewClick(it) }
        BaseActivity.applySafePaddings(successfulView)
        // Prepares the banner with the non-purchase texts; reaching state 15 rebuilds it with the
        // real purchased flag.
        showSuccess(false)
        BaseActivity.applySafePaddings(codeFormView)
        codeFormView.findViewById<TextView>(viewIds.code_form_title).setText(ResourceIds.code_form_title)

        // Wire code input behavior: hint, input type, error reset and IME submit action.
        codeInputLayout.let { input ->
            input.editText?.hint = getString(ResourceIds.code_hint_format, getString(ResourceIds.code_hint_example))
        }
        // Upper-case characters with no suggestions, so the keyboard offers no word completions
        // for a code.
        codeInputLayout.let { input ->
            input.editText?.inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Any edit hides both the error text and the info hint; applyErrorState and onCodeSubmit
        // are what show them again.
        codeInputLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Looked up on every keystroke rather than cached in a field.
                codeFormView.findViewById<View>(viewIds.code_error).visibility = View.GONE
                codeFormView.findViewById<View>(viewIds.code_info).visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Every editor action submits, because onCodeEditorAction ignores actionId and event.
        codeInputLayout.editText?.setOnEditorActionListener { v, actionId, event ->
            onCodeEditorAction(v, actionId, event)
        }
        BaseActivity.applySafePaddings(codeActionHolderView)
        // The same setup is reused by applyErrorState to restore the default buy-online button
        // after a reset.
        setupActionButton()
        submitButton.setOnClickListener { onCodeSubmit(it) }

        // Restore error offers going back to the code form.
        BaseActivity.applySafePaddings(restoreErrorView)
        // Primary action goes to state 5, the code form, without clearing the last activation
        // result.
        StatusBanner.showMessage(
            restoreErrorView,
            kind = BannerHelper.BannerKind.ERROR,
            messageRes = ResourceIds.error_title,
            detailRes = ResourceIds.error_message,
            primaryRes = ResourceIds.enter_code,
            primaryListener = { resetToReady() },
        )

        // Billing error offers reloading the prices.
        BaseActivity.applySafePaddings(billingErrorView)
        // Retry calls restorePurchases with the launch source; that may finish straight away
        // (state 15) if a purchase is restored, or reload the plans.
        StatusBanner.showMessage(
            billingErrorView,
            kind = BannerHelper.BannerKind.ERROR,
            messageRes = ResourceIds.error_title,
            detailRes = ResourceIds.billing_error_message,
            primaryRes = ResourceIds.retry,
            primaryListener = { startPurchaseFromRetry() },
        )

        // External app error offers checking the license again.
        BaseActivity.applySafePaddings(extAppErrorView)
        // Check again runs checkPremium, which moves through state 10 to either 15 or back to 11.
        StatusBanner.showMessage(
            extAppErrorView,
            kind = BannerHelper.BannerKind.ERROR,
            messageRes = ResourceIds.error_title,
            detailRes = ResourceIds.error_message,
            primaryRes = ResourceIds.check_again,
            primaryListener = { restorePurchases() },
        )

        // Embedded code error offers checking the license again.
        BaseActivity.applySafePaddings(embeddedCodeErrorView)
        // Check again runs verifyEmbeddedCode, which moves through state 12 to either 15 or back
        // to 13.
        StatusBanner.showMessage(
            embeddedCodeErrorView,
            kind = BannerHelper.BannerKind.ERROR,
            messageRes = ResourceIds.error_title,
            detailRes = ResourceIds.error_message,
            primaryRes = ResourceIds.check_again,
            primaryListener = { requestPricesRetry() },
        )

        // Custom license error has no actions.
        BaseActivity.applySafePaddings(customErrorView)
        // No primary or secondary listener is passed, so the banner shows only its message and
        // detail.
        StatusBanner.showMessage(
            customErrorView,
            kind = BannerHelper.BannerKind.ERROR,
            messageRes = ResourceIds.error_title,
            detailRes = ResourceIds.custom_error_message,
        )

        // Back steps out of error and code states before leaving the screen,
        // unless the screen was opened with a license code.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            // With a shared code the screen has no earlier step to return to, so back goes
            // straight to handleBackPressedCallback.
            override fun handleOnBackPressed() {
                if (sharedText != null) {
                    handleBackPressedCallback()
                    return
                }
                // A null state also falls through to the else branch.
                when (viewModel.stateData.value) {
                    // Purchase, error and code-form states step back to the price list (state 2);
                    // if no plans were loaded, that shows "unavailable" with a retry link.
                    8, 9, 3, 4, 5 -> {
                        viewModel.stateData.setValue(2)
                    }
                    // Leaving state 6 sets 5, and verifyCode then drops its late result because it
                    // only applies a result while the state is still 6.
                    6 -> {
                        viewModel.stateData.setValue(5)
                    }
                    else -> {
                        // Every other state, including 2 and 15, leaves through
                        // handleBackPressedCallback.
                        handleBackPressedCallback()
                    }
                }
            }
        })

        // Render flow, pricing, and error UI from ViewModel state.
        viewModel.stateData.observe(this) { onStateChanged(it) }
        // Plan changes relabel the price buttons without changing the state.
        viewModel.plansData.observe(this) { onPlansChanged(it) }
        // Each activation result updates the code form's error, hint and action button.
        viewModel.selectedPurchase.observe(this) { applyErrorState(it) }
    }

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance and its state
     * survive configuration changes.
     */
    private fun createViewModel(): PurchaseViewModel =
        ViewModelProvider(this).get(PurchaseViewModel::class.java)

    // Code from an ACTION_SEND intent, else the pending code, which is consumed.
    private fun readSharedText(): String? {
        // Only an ACTION_SEND intent with exactly the "text/license" type counts, which is the
        // form launchWithCode builds.
        val text = if (intent?.action == Intent.ACTION_SEND) {
            if (intent?.type == "text/license") intent?.getStringExtra(Intent.EXTRA_TEXT) else null
        } else {
            null
        }
        if (text != null) {
            return text
        }
        // The pending code is cleared as it is read, so only one screen instance uses it; the lazy
        // property runs this once per instance.
        val pending = pendingText
        if (pending != null) {
            pendingText = null
            return pending
        }
        return null
    }

    /**
     * Falls back to "external" when the caller gave no source.
     */
    private fun readSource(): String = intent.getStringExtra("source") ?: "external"

    /**
     * Comparing with true turns a null intent into false.
     */
    private fun readReturnRequest(): Boolean = intent?.getBooleanExtra("return", false) == true

    /**
     * Default state of the action button: visible, "buy online", and wired to onActionClick.
     */
    private fun setupActionButton() {
        actionButton.apply {
            visibility = View.VISIBLE
            setText(ResourceIds.buy_online)
            setOnClickListener { onActionClick(it) }
        }
    }

    // Show the views that belong to the current flow state and react to final states.
    private fun onStateChanged(state: Int?) {
        // For example, state 6 is in PERIODS and maps to the verifying-code text, so both the
        // indicator and its status show; state 1 shows the indicator with no status text.
        progressView.visibility = if (state in PurchaseViewModel.PERIODS) View.VISIBLE else View.GONE
        val statusText = when (state) {
            10, 12 -> ResourceIds.progress_checking
            3 -> ResourceIds.progress_waiting
            6 -> ResourceIds.progress_verifying_code
            8 -> ResourceIds.progress_purchasing
            else -> null
        }
        progressStatusView.visibility = if (statusText != null) View.VISIBLE else View.GONE
        if (statusText != null) {
            progressStatusView.setText(statusText)
        }
        // Prices are missing only in state 2 with a null or empty list; in that case the status
        // text switches to "unavailable" and the retry link appears.
        val showInApp = state == 2 || state == 1
        val pricesMissing = state == 2 && viewModel.plansData.value.isNullOrEmpty()
        inAppView.visibility = if (showInApp) View.VISIBLE else View.GONE
        actionHolderView.visibility = if (showInApp) View.VISIBLE else View.GONE
        pricesStatusView.visibility = if (state == 1 || pricesMissing) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, so it is already correct when the view
        // becomes visible.
        pricesStatusView.setText(if (pricesMissing) ResourceIds.prices_unavailable else ResourceIds.prices_loading)
        pricesRetryButton.visibility = if (pricesMissing) View.VISIBLE else View.GONE
        for (button in priceButtons) {
            // A button shows only in state 2 and only when onPlansChanged gave it a label; an
            // empty label means no plan at that index.
            button.visibility = if (state == 2 && button.text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        restoreErrorView.visibility = if (state == 4) View.VISIBLE else View.GONE
        // During a check of a shared code (state 6), only the progress shows and the form stays
        // hidden.
        val showCodeForm = state == 5 || state == 7 || (state == 6 && sharedText == null)
        codeFormView.visibility = if (showCodeForm) View.VISIBLE else View.GONE
        codeActionHolderView.visibility = if (showCodeForm) View.VISIBLE else View.GONE
        // Submit is disabled while a code is being checked, so a second verifyCode cannot start
        // from the button.
        submitButton.isEnabled = state != 6
        billingErrorView.visibility = if (state == 9) View.VISIBLE else View.GONE
        extAppErrorView.visibility = if (state == 11) View.VISIBLE else View.GONE
        embeddedCodeErrorView.visibility = if (state == 13) View.VISIBLE else View.GONE
        customErrorView.visibility = if (state == 14) View.VISIBLE else View.GONE
        successfulView.visibility = if (state == 15) View.VISIBLE else View.GONE
        // The banner texts depend on whether the flow that finished was a purchase.
        if (state == 15) {
            showSuccess(viewModel.isPurchased())
        }
        // Side effects run after the views are updated. Since the view model keeps its state
        // across recreation, state 0, and so startPurchaseFlow, is seen only for a fresh view
        // model.
        when (state) {
            0 -> viewModel.startPurchaseFlow(this, source, sharedText)
            // On rejection a caller that asked for a result gets code 2989 and the screen closes.
            // Otherwise the state moves on to the code form right away, and the error from
            // selectedPurchase is already shown because verifyCode sets it before state 7.
            7 -> if (returnRequested) {
                setResult(2989)
                finish()
            } else {
                viewModel.stateData.setValue(5)
            }
            // On success a caller that asked for a result gets code 2766 and the screen closes;
            // otherwise the success banner stays.
            15 -> if (returnRequested) {
                setResult(2766)
                finish()
            }
        }
    }

    // Update plan buttons and the empty prices state.
    private fun onPlansChanged(plans: List<ProductInfo>?) {
        // restorePurchases sets plansData before state 2, so at that moment this is false and the
        // buttons stay hidden. They appear when onStateChanged sees state 2 and non-empty labels.
        val isPrices = viewModel.stateData.value == 2
        priceButtons.forEachIndexed { index, button ->
            val info = plans!!.getOrNull(index)
            val label = info?.let {
                // The period label comes from the plan type; any type other than monthly or annual
                // uses the generic label.
                val period = when (it.type) {
                    "monthly" -> getString(ResourceIds.plan_monthly)
                    "annual" -> getString(ResourceIds.plan_annual)
                    else -> getString(ResourceIds.plan_other)
                }
                // The label is the period text, a space, and the price text that
                // ProductInfo.DEFAULT.formatPrice builds from the plan id.
                period + " " + ProductInfo.DEFAULT.formatPrice(it.id)
            } ?: ""
            button.text = label
            button.visibility = if (info != null && isPrices) View.VISIBLE else View.GONE
            // A listener is set even for a button with no plan; onPriceClick ignores a null plan.
            button.setOnClickListener { onPriceClick(info, it) }
        }

        // Shows "unavailable" only when the list is empty while the price list is on screen.
        pricesStatusView.visibility = if (isPrices && plans!!.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        pricesStatusView.setText(ResourceIds.prices_unavailable)
        pricesRetryButton.visibility = if (
            isPrices && plans!!.isEmpty()
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // Open the web purchase link.
    private fun onActionClick(v: View) {
        // Builds the link with WebPurchaser.buildRestoreUrl; a cancelled web purchase returns to
        // the code form, not to the prices.
        viewModel.purchaseSubscription(this@PurchaseActivity, WebPurchaser.buildRestoreUrl(this@PurchaseActivity))
    }

    // Start the purchase of the selected plan.
    private fun onPriceClick(info: ProductInfo?, v: View) {
        // A cancelled plan purchase returns to the price list (state 2).
        info?.let { viewModel.purchaseVariant(this@PurchaseActivity, source, it) }
    }

    // Show the completion banner with benefits and close actions.
    private fun showSuccess(saved: Boolean) {
        // Primary opens the benefits sheet, and secondary closes the screen.
        StatusBanner.showMessage(
            successfulView,
            kind = BannerHelper.BannerKind.SUCCESS,
            messageRes = if (saved) ResourceIds.success_purchased_title else ResourceIds.success_title,
            detailRes = if (saved) ResourceIds.success_purchased_message else ResourceIds.success_message,
            primaryRes = ResourceIds.show_benefits,
            secondaryRes = ResourceIds.close,
            secondaryListener = { closeScreen() },
            primaryListener = { showBenefits() },
        )
    }

    // Show the code activation result: error text, hint and an optional link button.
    private fun applyErrorState(result: WebPurchaser.ActivationResult?) {
        // An empty message counts as no message, so the error line hides.
        val message = result?.message
            ?.takeIf { it.isNotEmpty() }
        codeFormView.findViewById<TextView>(viewIds.code_error).apply {
            visibility = if (message != null) View.VISIBLE else View.GONE
            text = message ?: ""
        }
        codeFormView.findViewById<TextView>(viewIds.code_info).apply {
            // The info hint shows only when there is no result, that is before an attempt, after a
            // success, or after resetPurchaseState.
            visibility = if (result == null) View.VISIBLE else View.GONE
            setText(ResourceIds.code_info)
        }
        val actionLink = result?.actionLink
        // With no result, the action button goes back to its buy-online default.
        if (result == null) {
            setupActionButton()
            return
        }
        // The button is changed only when both a link and a non-empty label exist; otherwise it
        // keeps its current text and click target.
        if (actionLink != null) {
            val actionLabel = result.actionText
            if (!actionLabel.isNullOrEmpty()) {
                actionButton.visibility = View.VISIBLE
                actionButton.text = result.actionText
                actionButton.setOnClickListener { onBuyLinkClick(actionLink, it) }
            }
        }
    }

    // Show benefits and feature details in a modal sheet.
    private fun showBenefits() {
        // Shown as a modal sheet under the tag "benefits" in this activity's fragment manager.
        PurchaseSheet().show(supportFragmentManager, "benefits")
    }

    // Open the purchase link from the activation result.
    private fun onBuyLinkClick(link: String, v: View) {
        // Same path as onActionClick, but with the link carried by the activation result.
        viewModel.purchaseSubscription(this@PurchaseActivity, link)
    }

    private fun closeScreen() {
        finish()
    }

    private fun onPreviewClick(v: View) {
        val app = application as App
        // Starts a preview tagged "purchase" for the printer currently held by the app's document
        // engine.
        ActivityPreviewTest.startTestPreview(this@PurchaseActivity, "purchase", app.documentEngine.currentPrinter)
    }

    // Submit input when editor action is pressed.
    private fun onCodeEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Goes through the button so the editor key and the tap share one submit path.
        submitButton.performClick()
        return true
    }

    // Use editor text as activation code and verify it.
    private fun onCodeSubmit(v: View) {
        // Surrounding spaces are trimmed, and a missing editText gives an empty string.
        val code = codeInputLayout.editText?.text?.toString()?.trim().orEmpty()
        // Reject empty input before starting verification flow.
        if (code.isEmpty()) {
            // Only the error line is changed here, and the state stays as it is.
            codeFormView.findViewById<TextView>(viewIds.code_error).apply {
                setText(ResourceIds.code_empty)
                visibility = View.VISIBLE
            }
            return
        }
        // The keyboard is hidden before verifyCode switches the state to 6, which hides the form
        // when the code came from a shared intent.
        hideKeyboard()
        viewModel.verifyCode(code)
    }

    // Go back to the code form.
    private fun resetToReady() {
        // Shows the code form again, keeping the last activation result.
        viewModel.stateData.setValue(5)
    }

    // Load the prices again.
    private fun startPurchaseFromRetry() {
        // Sets state 1, then finishes if a purchase is restored, otherwise loads plans.
        viewModel.restorePurchases(this@PurchaseActivity, source)
    }

    // Check the external app license again.
    private fun restorePurchases() {
        // Used by the state-11 banner.
        viewModel.checkPremium()
    }

    // Check the embedded code license again.
    private fun requestPricesRetry() {
        // Used by the state-13 banner.
        viewModel.verifyEmbeddedCode()
    }

    // Clear the last activation result and open the code form.
    private fun resetPurchaseState(source: View) {
        // Clearing the result first lets applyErrorState restore the hint and the default button
        // before the form appears.
        viewModel.selectedPurchase.setValue(null)
        viewModel.stateData.setValue(5)
    }

    // Support url and contact handlers.
    private fun openBulkLicensing(v: View) {
        // Opens the bulk licensing page in a browser through BrowserLauncherKt.
        BrowserLauncherKt.openInBrowser(this@PurchaseActivity, Uri.parse("https://www.vendor.example/for_business.php#bulk-licensing"))
    }

    private fun openSupport(v: View) {
        sendSupportEmail()
    }

    private fun openTermsLink(v: View) {
        // Terms, privacy and refund addresses come from string resources.
        BrowserLauncherKt.openInBrowser(
            this@PurchaseActivity,
            Uri.parse(getString(ResourceIds.url_terms)),
        )
    }

    private fun openPrivacyLink(v: View) {
        BrowserLauncherKt.openInBrowser(
            this@PurchaseActivity,
            Uri.parse(getString(ResourceIds.url_privacy)),
        )
    }

    private fun openRefundLink(v: View) {
        BrowserLauncherKt.openInBrowser(
            this@PurchaseActivity,
            Uri.parse(getString(ResourceIds.url_refund)),
        )
    }

    // Load the prices again.
    private fun onPricesRetryClick(v: View) {
        // Same call as the billing-error retry: state 1, then either 15 or the plan list.
        viewModel.restorePurchases(this@PurchaseActivity, source)
    }

    // Hide soft keyboard for code-entry submission.
    private fun hideKeyboard() {
        // Hiding is attempted only when an input method is present and active.
        val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        if (imm != null && imm.isActive) {
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
    }

    // ViewModel for the purchase flow.
    // stateData codes: 0 start, 1 loading prices, 2 prices shown, 4 restore error, 5 code form,
    // 6 checking code, 7 code rejected, 8 purchase started, 9 purchase failed,
    // 10/11 external app check and its error, 12/13 embedded code check and its error,
    // 14 custom license, 15 done.
    class PurchaseViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Purchase manager from the App instance; every license, code and purchase call goes
         * through it.
         */
        private val billing = getApplication<App>().purchaseManager
        // Current screen state.
        val stateData = MutableLiveData<Int>(0)
        // Offered plans.
        val plansData = MutableLiveData<List<ProductInfo>>(emptyList())
        /**
         * Written from the loaded price result in restorePurchases.
         */
        private var offerType = Store.NONE

        // Last failed code activation result.
        val selectedPurchase = MutableLiveData<WebPurchaser.ActivationResult?>(null)

        // Whether the last completed flow was a purchase.
        private var purchased = false

        // Pick the first step by license type.
        fun startPurchaseFlow(context: Activity, source: String, pendingCode: String?) {
            // An account that is already premium goes straight to the done state without any
            // further call.
            if (billing.isPremium) {
                stateData.setValue(15)
                return
            }
            // In FREEMIUM mode, a code handed in at launch is checked before any prices load.
            if (billing.licenseMode == LicenseType.FREEMIUM) {
                if (pendingCode != null) {
                    verifyCode(pendingCode)
                    return
                }
                restorePurchases(context, source)
                return
            }

            // PREMIUM mode lands on the external-app error banner, whose button runs checkPremium.
            if (billing.licenseMode == LicenseType.PREMIUM) {
                stateData.setValue(11)
                return
            }

            // EMBEDDED_CODE mode lands on its error banner, whose button runs verifyEmbeddedCode.
            if (billing.licenseMode == LicenseType.EMBEDDED_CODE) {
                stateData.setValue(13)
                return
            }

            // CUSTOM mode shows state 14; a license mode matched by none of these checks leaves
            // the state at 0.
            if (billing.licenseMode == LicenseType.CUSTOM) {
                stateData.setValue(14)
            }
        }

        fun isPurchased(): Boolean = purchased

        /**
         * The state is set to 6 synchronously before the coroutine starts, so the submit button is
         * disabled at once.
         */
        fun verifyCode(code: String) {
            stateData.setValue(6)
            viewModelScope.launch {
                val result = billing.verifyCode(code)
                // Ignore the result if the user left the checking state meanwhile.
                if (stateData.value == 6) {
                    // Success clears the stored result, and failure stores it. This happens before
                    // the state changes, so the state-7 redraw already finds the error text.
                    selectedPurchase.setValue(
                        if (result.purchased) {
                            null
                        } else {
                            result
                        },
                    )

                    purchased = result.purchased
                    stateData.setValue(
                        if (result.purchased) {
                            15
                        } else {
                            7
                        },
                    )
                }
            }
        }

        /**
         * The callback passed to billing.purchase sets state 8 once the purchase starts. The when
         * has no else branch, so it must cover every PurchaseState value: PURCHASED goes to 15,
         * CANCELLED to 5 and FAILED to 9.
         */
        fun purchaseSubscription(context: Activity, link: String) {
            viewModelScope.launch {
                val result = billing.purchase(context, link) { stateData.setValue(8) }
                purchased = result == PurchaseState.PURCHASED
                stateData.setValue(
                    when (result) {
                        PurchaseState.PURCHASED -> 15
                        PurchaseState.CANCELLED -> 5
                        PurchaseState.FAILED -> 9
                    },
                )
            }
        }

        /**
         * Same mapping as purchaseSubscription, except that CANCELLED returns to the price list
         * (state 2).
         */
        fun purchaseVariant(context: Activity, source: String, variant: ProductInfo) {
            viewModelScope.launch {
                stateData.setValue(
                    when (billing.purchaseProduct(context, source, variant) { stateData.setValue(8) }) {
                        PurchaseState.PURCHASED -> 15
                        PurchaseState.CANCELLED -> 2
                        PurchaseState.FAILED -> 9
                    },
                )
            }
        }

        /**
         * checkLicense decides between done (15) and the embedded-code error (13); state 12 shows
         * progress while it runs.
         */
        fun verifyEmbeddedCode() {
            stateData.setValue(12)
            viewModelScope.launch {
                val premium = billing.checkLicense()
                stateData.setValue(
                    if (premium) {
                        15
                    } else {
                        13
                    },
                )
            }
        }

        /**
         * Same check as verifyEmbeddedCode, but with state 10 while waiting and state 11 on
         * failure.
         */
        fun checkPremium() {
            stateData.setValue(10)
            viewModelScope.launch {
                val premium = billing.checkLicense()
                stateData.setValue(
                    if (premium) {
                        15
                    } else {
                        11
                    },
                )
            }
        }

        // Finish if already purchased, else load the offered plans.
        fun restorePurchases(context: Activity, source: String) {
            // State 1 shows the progress indicator and the "loading" prices text while the call
            // runs.
            stateData.setValue(1)
            viewModelScope.launch {
                // A restored purchase ends the flow without loading products.
                if (billing.restorePurchases()) {
                    stateData.setValue(15)
                    return@launch
                }
                val prices = billing.loadProducts(context, source)
                offerType = prices.path
                // Plans are published before state 2, so onPlansChanged labels the buttons before
                // onStateChanged decides their visibility.
                plansData.setValue(prices.variants)
                stateData.setValue(2)
            }
        }

        /**
         * A null state is not in PERIODS, so the progress indicator hides for it.
         */
        companion object {
            // States in which the progress indicator is shown.
            val PERIODS = arrayOf(1, 3, 6, 8, 10, 12)
        }
    }

    // Header and footnote rows span both columns of the benefits grid.
    class PurchaseSpanSizeLookup(
        private val recyclerView: RecyclerView,
    ) : GridLayoutManager.SpanSizeLookup() {
        /**
         * Layout ids double as view types. Headers and footnotes span both columns of the
         * two-column grid, and each other cell takes one, so a header is followed by a row of two
         * cells.
         */
        override fun getSpanSize(position: Int): Int {
            // The adapter is set on the list right after this lookup, before any layout pass asks
            // for spans.
            val adapter = recyclerView.adapter!!
            val type = adapter.getItemViewType(position)
            return if (
                type == layoutIds.benefits_header ||
                type == layoutIds.benefits_footnote
            ) {
                2
            } else {
                1
            }
        }
    }

    // Benefit rows enabled by the app configuration, followed by their footnotes.
    class PurchaseAdapter(
        private val sheet: PurchaseSheet,
    ) : RecyclerView.Adapter<PurchaseSheet.SheetItemHolder>() {
        /**
         * Built once in init, so configuration flags are read only when the sheet is created.
         */
        private val items: List<PurchaseSheet.SheetItem>

        init {
            val list = ArrayList<PurchaseSheet.SheetItem>()
            val config = (sheet.requireContext().applicationContext as App).appSettings
            val firstNote = sheet.getString(ResourceIds.benefits_note_first)
            val secondNote = sheet.getString(ResourceIds.benefits_note_second)
            val thirdNote = sheet.getString(ResourceIds.benefits_note_third)
            // Insertion order is kept, and adding an existing note changes nothing. noteNumber
            // therefore gives each distinct note a stable 1-based number; for example, with only
            // the second and eighth benefits enabled, firstNote is 1 and secondNote is 2.
            val notes = LinkedHashSet<String>()
            // Registers a footnote and returns its 1-based number.
            val noteNumber = { note: String ->
                notes.add(note)
                notes.indexOf(note) + 1
            }
            // Each enabled benefit adds a header and two cells, one per grid column.
            if (config.showsFirstBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_first)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
            }
            if (config.showsSecondBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_second)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(firstNote)))
            }
            if (config.showsThirdBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_third)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(firstNote)))
            }
            if (config.showsFourthBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_fourth)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(firstNote)))
            }
            if (config.showsFifthBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_fifth)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
            }
            if (config.showsSixthBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_sixth)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(firstNote)))
            }
            if (config.showsSeventhBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_seventh)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(firstNote)))
            }
            if (config.showsEighthBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_eighth)))
                // Both cells of this row use the value layout and carry the second note's mark.
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_value, note = noteNumber(secondNote)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_value, note = noteNumber(secondNote)))
            }
            if (config.showsNinthBenefit()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_header, sheet.getString(ResourceIds.benefit_ninth)))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_check))
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_cell_noted, note = noteNumber(thirdNote)))
            }
            // The separator is added only when at least one footnote follows.
            if (notes.isNotEmpty()) {
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_separator))
            }
            // Footnote numbers come from the same set order as noteNumber, so each mark matches
            // its footnote. With at most three distinct note strings, each number fits SheetItem's
            // 1 to 3 range.
            notes.forEachIndexed { index, note ->
                list.add(PurchaseSheet.SheetItem(layoutIds.benefits_footnote, note, index + 1))
            }
            items = list
        }

        /**
         * The view type is the layout id, so the holder inflates that layout directly.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseSheet.SheetItemHolder {
            return PurchaseSheet.SheetItemHolder(parent, viewType)
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].layout

        /**
         * Each layout holds only some of the three text views, and the nullable holder fields skip
         * the missing ones.
         */
        override fun onBindViewHolder(holder: PurchaseSheet.SheetItemHolder, position: Int) {
            val item = items[position]
            // The value view shows the item's text if it has one, else its mark, else nothing.
            holder.valueView?.text = item.text ?: item.mark ?: ""
            holder.markView?.text = item.mark ?: ""
            holder.labelView?.text = item.text ?: ""
        }
    }

    // Bottom sheet listing the benefits of a purchase.
    class PurchaseSheet : BottomSheetDialogFragment(layoutIds.sheet_benefits) {
        /**
         * Sets up the grid and the adapter first, then forces the dialog to open fully expanded
         * and keeps its container clear of the system bars and cutouts.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<Toolbar>(viewIds.toolbar)
                .setNavigationOnClickListener { dismiss() }
            val recyclerView = view.findViewById<RecyclerView>(viewIds.benefits_list)
                .apply { BaseActivity.applySafePaddings(this) }
            // The two columns here must match the span of 2 returned by PurchaseSpanSizeLookup for
            // full-width rows.
            val layoutManager = GridLayoutManager(requireContext(), 2)
                .apply { spanSizeLookup = PurchaseSpanSizeLookup(recyclerView) }
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = PurchaseAdapter(this)
            val sheet = dialog as BottomSheetDialog
            // Skipping the collapsed state means dragging down dismisses the sheet instead of
            // stopping half way.
            sheet.behavior.skipCollapsed = true
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With fit-to-contents off, the behavior uses expandedOffset, which the insets
            // listener sets to the top inset.
            sheet.behavior.isFitToContents = false
            // Material's standard container view that holds the sheet content.
            val base = sheet.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)
            if (base != null) {
                // The lazy value captures the layout margins the first time the listener runs, so
                // repeated inset passes add to the originals instead of stacking; for example, a
                // 16 margin with a 24 inset stays 40 each time.
                val baseLeft by lazy {
                    (base.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                }
                val baseRight by lazy {
                    (base.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                }
                // Keep the sheet clear of system insets.
                ViewCompat.setOnApplyWindowInsetsListener(base) { _, insets ->
                    val primaryInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val secondaryInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    // The larger of the system-bar and cutout inset is used on each side.
                    val left = maxOf(primaryInsets.left, secondaryInsets.left)
                    val top = maxOf(primaryInsets.top, secondaryInsets.top)
                    val right = maxOf(primaryInsets.right, secondaryInsets.right)
                    val params = base.layoutParams as ViewGroup.MarginLayoutParams
                    params.leftMargin = baseLeft + left
                    params.rightMargin = baseRight + right
                    base.layoutParams = params
                    // The sheet stops that far from the top when expanded.
                    sheet.behavior.expandedOffset = top
                    base.setPadding(base.paddingLeft, base.paddingTop, base.paddingRight, top)
                    // Insets are returned unchanged so child views still receive them.
                    insets
                }
            }
        }

        /**
         * Inflates the given layout without attaching it, as RecyclerView requires.
         */
        class SheetItemHolder(
            parent: ViewGroup,
            layout: Int,
        ) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(layout, parent, false),
            ) {
            val valueView: TextView? = itemView.findViewById(viewIds.item_value)
            val markView: TextView? = itemView.findViewById(viewIds.item_mark)
            val labelView: TextView? = itemView.findViewById(viewIds.item_label)
        }

        // One cell of the benefits grid; note numbers 1 to 3 become superscript marks.
        class SheetItem(
            val layout: Int,
            val text: String? = null,
            note: Int? = null,
        ) {
            /**
             * Any note number outside 1 to 3, or a missing one, gives no mark.
             */
            val mark: String? = when (note) {
                1 -> "\u00b9"
                2 -> "\u00b2"
                3 -> "\u00b3"
                else -> null
            }
        }
    }

    /**
     * Entry points for opening the screen, plus a process-wide slot for a code to use on the next
     * open.
     */
    companion object {
        // License code to use on the next open of the screen.
        @Volatile
        private var pendingText: String? = null

        @JvmStatic
        fun launchWithSource(activity: Activity, source: String) {
            activity.startActivity(
                Intent(activity, PurchaseActivity::class.java)
                    .putExtra("source", source),
            )
        }

        // Open the screen with a license code to activate.
        fun launchWithCode(activity: Activity, code: String) {
            // Builds the ACTION_SEND form with the "text/license" type that readSharedText
            // accepts; the code then takes priority over any pending code.
            activity.startActivity(
                Intent(activity, PurchaseActivity::class.java)
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/license")
                    .putExtra(Intent.EXTRA_TEXT, code),
            )
        }

        /**
         * Reads the slot without clearing it; only readSharedText clears it.
         */
        fun getPendingText(): String? = pendingText

        /**
         * The stored code is used by the next instance that has no shared code of its own.
         */
        fun setPendingText(value: String?) {
            pendingText = value
        }
    }
}
