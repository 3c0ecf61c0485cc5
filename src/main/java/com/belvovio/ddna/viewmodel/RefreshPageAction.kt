package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.BrowserFragmentActions

class RefreshPageAction(private val viewModel: HomeViewModel) {

    fun run() {
        // Uses the shared RefreshPage object, so repeated runs assign the same instance.
        viewModel.getBrowserActions.value = BrowserFragmentActions.RefreshPage
    }
}
