package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.DropboxViewModel

suspend fun DropboxViewModel.showSignIn() {
	// Moves the view to the sign-in button.
	viewStateLive.value = DropboxPickerActivity.ViewState.SIGN_IN_BUTTON
}
