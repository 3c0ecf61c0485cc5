package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

/**
 * Sets the favourite button visibility; each call replaces the previous action value.
 */
internal class VisibilityFavButtonAction internal constructor(private val model: HomeViewModel, private val visible: Boolean) {

    fun run() {
        model.getHomeActions.value = HomeActivityActions.SetVisibilityFavButton(visible)
    }
}
