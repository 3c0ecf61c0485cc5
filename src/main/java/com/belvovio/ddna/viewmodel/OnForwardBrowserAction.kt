package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.BrowserFragmentActions

class OnForwardBrowserAction(private val viewModel: HomeViewModel) {

    fun run() {
        // Uses the shared GoForward object, so repeated runs assign the same instance.
        viewModel.getBrowserActions.value = BrowserFragmentActions.GoForward
    }
}
