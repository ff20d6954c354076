package com.torrofen.printhand

internal class ShowSignInCoroutine(private val viewModel: BoxPickerViewModel) {
    /**
     * Only switches the view state, and touches no tokens.
     */
    suspend operator fun invoke() {
        viewModel.stateLiveData.value = ViewState.SIGN_IN_BUTTON
    }
}
