/*
 * Applies a successful connection only while the connectivity screen is current: it stores the
 * settings and mail store, shows the content screen and loads and selects the root folder. The
 * connectivity loading flag is cleared in every case.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import jakarta.mail.Store

internal class ConnectedStateAction(
    private val viewModel: EmailPickerViewModel,
    private val settings: EmailPickerViewModel.ConnectionSettings,
    private val store: Store,
) {
    suspend operator fun invoke() {
        // If the user has already left the connectivity screen, the late result is dropped and
        // only the loading flag changes.
        if (viewModel.screenState.value == EmailPickerViewModel.ScreenState.CONNECTIVITY_INPUT) {
            viewModel.setConnectionSettings(settings)
            viewModel.setMailStore(store)
            viewModel.screenState.value = EmailPickerViewModel.ScreenState.CONTENT
            val rootFolder = EmailPickerViewModel.MailFolder("", "")
            viewModel.loadFolder(rootFolder)
            viewModel.setSelectedFolder(rootFolder)
        }
        viewModel.connectivityLoading.value = false
    }
}
