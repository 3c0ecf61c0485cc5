package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

/**
 * Sets the web icon visibility; each call replaces the previous action value.
 */
internal class VisibilityWebIconAction internal constructor(private val model: HomeViewModel, private val visible: Boolean) {

    fun run() {
        model.getHomeActions.value = HomeActivityActions.SetVisibilityWebIcon(visible)
    }
}
