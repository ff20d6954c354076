/*
 * Saves the given refresh and access tokens and switches the view to the item list. It then builds
 * a root folder, makes it the current folder both in memory and in saved state, and returns it.
 * The result is never null, although the return type allows null.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.FolderItem
import com.torrofen.printhand.BoxPickerActivity.ViewState

internal class LoadFolderItemsCoroutine(
    private val viewModel: BoxPickerViewModel,
    private val refreshToken: String?,
    private val accessToken: String?,
) {
    suspend operator fun invoke(): FolderItem? {
        viewModel.saveRefreshToken(refreshToken)
        viewModel.saveAccessToken(accessToken)

        viewModel.stateLiveData.value = ViewState.ITEMS

        return FolderItem("", 0, "0").also { rootFolder ->
            viewModel.setCurrentFolder(rootFolder)
            viewModel.saveCurrentFolder(rootFolder)
        }
    }
}
