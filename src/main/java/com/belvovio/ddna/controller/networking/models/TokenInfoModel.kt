/*
 * Holds two boolean flags and an integer counter, all non-null and required at construction.
 */
package com.belvovio.ddna.controller.networking.models

data class TokenInfoModel(val qualified: Boolean, val webunlock: Boolean,  val pin_counter: Int)
