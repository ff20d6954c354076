/*
 * Switches a picker screen to its sign-in button state, through a callable class for the Box view
 * model and an extension function for the Dropbox view model.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.ViewState
import com.torrofen.printhand.DropboxPickerActivity.DropboxViewModel

internal class ShowSignInCoroutine(private val viewModel: BoxPickerViewModel) {
    suspend operator fun invoke() {
        viewModel.stateLiveData.value = ViewState.SIGN_IN_BUTTON
    }
}

suspend fun DropboxViewModel.showSignIn() {
	viewStateLive.value = DropboxPickerActivity.ViewState.SIGN_IN_BUTTON
}
