package com.belvovio.ddna.model

import java.io.Serializable

/**
 * A site of the home list; isFav marks the user's favourites (only those can be deleted).
 */
data class Bookmark(val label: String, val url: String, val icon: String, val isFav: Boolean) : Serializable
