/*
 * Publishes a folder listing only if its request is still current. Folders are put Inbox-first and
 * messages latest-first, and the folders-then-messages list is cached by folder path unless a
 * search is pending. That list becomes the shown items.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class MergeFoldersAction(
    private val viewModel: EmailPickerViewModel,
    private val requestId: String,
    private val folders: MutableList<Any>,
    private val messages: MutableList<Any>,
    private val folder: EmailPickerViewModel.MailFolder,
) {
    suspend operator fun invoke() {
        // A result from a superseded request is dropped without touching the items or the refresh
        // state.
        if (viewModel.currentRequestId != requestId) {
            return
        }
        if (folders.size > 1) {
            folders.sortWith(InboxFirstComparator())
        }
        if (messages.size > 1) {
            messages.sortWith(ReverseCountComparator())
        }
        val merged = folders + messages
        if (!viewModel.isSearchPending) {
            viewModel.folderCache[folder.path] = merged
        }
        viewModel.itemsState.value = viewModel.toItems(merged)
        // Clearing the id makes any later result for this request stale.
        viewModel.currentRequestId = null
        viewModel.listState.value = EmailPickerViewModel.RefreshState.IDLE
    }
}
