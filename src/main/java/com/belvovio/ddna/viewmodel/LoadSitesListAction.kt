package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.SitesListFragmentActions
import kotlinx.coroutines.withContext

class LoadSitesListAction(private val viewModel : HomeViewModel) {

    suspend fun run() {
        // Both the use-case call and the assignment run inside uiContext; run suspends until both
        // finish.
        withContext(viewModel.uiContext) {
            val data = viewModel.getSitesListUseCase.invoke()
            viewModel.getSitesListActions.value = SitesListFragmentActions.LoadSitesList(data)
        }
    }
}
