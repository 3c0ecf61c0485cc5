package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

class GoToBrowserFragmentAction(private val viewModel: HomeViewModel, private val url : String) {

    fun run() {
        // The url is passed through unchanged; this action does not check or normalise it.
        viewModel.getHomeActions.value = HomeActivityActions.GoToBrowserFragment(url)
    }
}
