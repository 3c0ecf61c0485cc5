package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

/**
 * Sends url to the home address field unchanged, even when empty.
 */
internal class TextAddressEditTextAction internal constructor(private val model: HomeViewModel, private val url: String) {

    fun run() {
        model.getHomeActions.value = HomeActivityActions.SetTextAddressEditText(url)
    }
}
