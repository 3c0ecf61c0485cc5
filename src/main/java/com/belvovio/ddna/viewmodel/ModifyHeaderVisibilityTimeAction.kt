package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.BrowserFragmentActions

/**
 * Publishes the header visibility time to browser observers, passing time unchanged.
 */
internal class ModifyHeaderVisibilityTimeAction internal constructor(private val model: HomeViewModel, private val time: Long) {

    fun run() {
        model.getBrowserActions.value = BrowserFragmentActions.SetModifyHeaderVisibilityTime(time)
    }
}
