/*
 * Moves the picker from the email-input screen to the connectivity-input screen, raising the
 * connectivity prompt and clearing any old error; the email loading flag is cleared in every case.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class ClearEmailInputAction(private val viewModel: EmailPickerViewModel) {
    suspend operator fun invoke() {
        if (viewModel.screenState.value == EmailPickerViewModel.ScreenState.EMAIL_INPUT) {
            viewModel.connectivityPrompt.value = Unit
            viewModel.connectivityError.value = null
            viewModel.screenState.value = EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT
        }
        viewModel.emailLoading.value = false
    }
}
