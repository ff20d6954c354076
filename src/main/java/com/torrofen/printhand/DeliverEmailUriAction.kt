/*
 * Ends the picker with a URI for the chosen email messages. Unless a search is pending, it saves
 * the folder stack and selected folder again, then stores a result intent with a custom type and
 * marks the action DONE.
 */
package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class DeliverEmailUriAction(
    private val viewModel: EmailPickerViewModel,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        if (!viewModel.isSearchPending) {
            viewModel.setFolderStack(viewModel.folderStack)
            viewModel.setSelectedFolder(viewModel.selectedFolderState.value)
        }
        viewModel.resultIntent = Intent().setDataAndType(uri, "printhand/email_messages")
        viewModel.actionState.value = EmailPickerViewModel.ActionState.DONE
    }
}
