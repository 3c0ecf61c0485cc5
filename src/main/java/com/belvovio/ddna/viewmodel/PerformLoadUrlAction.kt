package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.BrowserFragmentActions

class PerformLoadUrlAction(private val viewModel: HomeViewModel, private val url : String) {

	fun run() {
		// The url is passed through unchanged; this action does not check or normalise it.
		viewModel.getBrowserActions.value = BrowserFragmentActions.GoToUrl(url)
	}
}
