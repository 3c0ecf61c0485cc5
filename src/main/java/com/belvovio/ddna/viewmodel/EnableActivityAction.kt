package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

class EnableActivityAction(private val viewModel: HomeViewModel, private val setEnabled: Boolean) {

    fun run() {
        // Each run replaces the current value of getHomeActions with this setEnabled flag.
        viewModel.getHomeActions.value = HomeActivityActions.EnableActivity(setEnabled)
    }
}
