/*
 * Ends the picker with a chosen attachment. Unless a search is pending, it saves the folder stack
 * and selection again, then builds the result intent from the referenced URI and the attachment's
 * MIME type and marks the action DONE.
 */
package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import kotlin.jvm.internal.Ref

internal class DeliverSelectedUriAction(
    private val viewModel: EmailPickerViewModel,
    private val uri: Ref.ObjectRef<Uri>,
    private val attachment: EmailPickerViewModel.Attachment,
) {
    suspend operator fun invoke() {
        if (!viewModel.isSearchPending) {
            viewModel.setFolderStack(viewModel.folderStack)
            viewModel.setSelectedFolder(viewModel.selectedFolderState.value)
        }
        // The URI is read from the shared reference only now, so it holds whatever value the
        // caller set before this ran.
        viewModel.resultIntent = Intent().setDataAndType(uri.element, attachment.mimeType)
        viewModel.actionState.value = EmailPickerViewModel.ActionState.DONE
    }
}
