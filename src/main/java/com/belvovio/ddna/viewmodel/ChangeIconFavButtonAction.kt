package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions

class ChangeIconFavButtonAction(private val viewModel: HomeViewModel, private val isFav : Boolean) {

	fun run() {
		// Each run replaces the current value of getHomeActions with this isFav state.
		viewModel.getHomeActions.value = HomeActivityActions.ChangeIconFavButton(isFav)
	}
}
