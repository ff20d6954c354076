/*
 * Sets the action state to ERROR, doing exactly what ReportErrorAction does.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class ReportSelectionErrorAction(private val viewModel: EmailPickerViewModel) {
    suspend operator fun invoke() {
        viewModel.actionState.value = EmailPickerViewModel.ActionState.ERROR
    }
}
