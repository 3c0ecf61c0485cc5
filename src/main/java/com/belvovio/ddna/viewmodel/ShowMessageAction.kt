package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

internal class ShowMessageAction(private val model: HomeViewModel, private val msg: String, private val error: Boolean, private val backToHome: Boolean?) {

    fun run() {
        // backToHome is passed through as given, including null.
        model.getHomeActions.value = HomeActivityActions.ShowMessage(msg, error, backToHome)
    }
}
