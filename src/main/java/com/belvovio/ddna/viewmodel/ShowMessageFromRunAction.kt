package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

internal class ShowMessageFromRunAction(
        private val model: HomeViewModel,
        private val msg: String,
        private val error: Boolean) {

    fun run() {
        // Leaves out backToHome, so ShowMessage uses its two-argument form.
        model.getHomeActions.value = HomeActivityActions.ShowMessage(msg, error)
    }
}
