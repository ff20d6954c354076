package com.torrofen.printhand

internal class LoadFolderItemsCoroutine(
    private val viewModel: BoxPickerViewModel,
    private val refreshToken: String?,
    private val accessToken: String?,
) {
    suspend operator fun invoke(): FolderItem? {
        // Both tokens are stored before the view switches to ITEMS.
        viewModel.saveRefreshTokenOf(refreshToken)
        viewModel.saveAccessTokenOf(accessToken)

        viewModel.stateLiveData.value = ViewState.ITEMS

        // Always the same fixed root item, both set as current and persisted.
        return FolderItem("", 0, "0").also { rootFolder ->
            viewModel.setCurrentFolderOf(rootFolder)
            viewModel.saveCurrentFolderOf(rootFolder)
        }
    }
}
