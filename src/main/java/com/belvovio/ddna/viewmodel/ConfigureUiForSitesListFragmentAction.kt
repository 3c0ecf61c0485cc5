package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

class ConfigureUiForSitesListFragmentAction(private val viewModel: HomeViewModel) {

    fun run() {
        // Uses the shared ConfigureUIForSitesListFragment object, so repeated runs assign the same
        // instance.
        viewModel.getHomeActions.value = HomeActivityActions.ConfigureUIForSitesListFragment
    }
}
