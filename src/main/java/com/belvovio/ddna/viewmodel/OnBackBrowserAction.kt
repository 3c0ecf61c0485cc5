package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.BrowserFragmentActions

class OnBackBrowserAction(private val viewModel: HomeViewModel) {

    fun run() {
        // Uses the shared GoBack object, so repeated runs assign the same instance.
        viewModel.getBrowserActions.value = BrowserFragmentActions.GoBack
    }
}
