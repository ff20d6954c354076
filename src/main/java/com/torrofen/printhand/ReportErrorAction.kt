/*
 * Marks the picker's pending action as failed by setting the action state to ERROR.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class ReportErrorAction(private val viewModel: EmailPickerViewModel) {
    suspend operator fun invoke() {
        viewModel.actionState.value = EmailPickerViewModel.ActionState.ERROR
    }
}
