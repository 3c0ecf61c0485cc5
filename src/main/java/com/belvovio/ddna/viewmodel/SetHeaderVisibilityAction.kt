package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

class SetHeaderVisibilityAction(private val viewModel : HomeViewModel, private val visible : Boolean) {

    fun run() {
        // Each run replaces the current value of getHomeActions with this visibility flag.
        viewModel.getHomeActions.value = HomeActivityActions.SetHeaderVisibility(visible)
    }
}
