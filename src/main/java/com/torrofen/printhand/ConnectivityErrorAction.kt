/*
 * Shows a failed connection's message on the connectivity screen, but only if that screen is still
 * current; the connectivity loading flag is cleared either way.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

internal class ConnectivityErrorAction(
    private val viewModel: EmailPickerViewModel,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        if (viewModel.screenState.value == EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT) {
            viewModel.connectivityError.value = error.message
            viewModel.screenState.value = EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT
        }
        viewModel.connectivityLoading.value = false
    }
}
