package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

internal class ConfigureProfileDialogAction internal constructor(private val model: HomeViewModel) {

    fun run() {
        // ShowConfigureProfileDialog is a single object, so the action carries no data.
        model.getHomeActions.value = HomeActivityActions.ShowConfigureProfileDialog
    }
}
