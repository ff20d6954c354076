/*
 * Stores both tokens, switches the screen to the items state, and makes a new folder with empty
 * strings and zero the current and saved folder.
 */
package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.DropboxViewModel
import com.torrofen.printhand.DropboxPickerActivity.ItemFolder

suspend fun DropboxViewModel.showFolder(refreshToken: String?, accessToken: String?): ItemFolder {
	saveRefreshToken(refreshToken)
	saveAccessToken(accessToken)
	viewStateLive.value = DropboxPickerActivity.ViewState.ITEMS
	return ItemFolder("", 0, "").also {
		currentFolder = it
		saveFolder(it)
	}
}
