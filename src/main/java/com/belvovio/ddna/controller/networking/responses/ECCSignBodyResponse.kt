/*
 * Carries an optional signature string, which stays null unless one is supplied.
 */
package com.belvovio.ddna.controller.networking.responses

data class ECCSignBodyResponse (

    val signature: String? = null

)
