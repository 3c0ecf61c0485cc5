/*
 * Contract for turning an Android Address into a list of strings.
 */
package com.belvovio.ddna.controller.utils

import android.location.Address

interface AddressFormatter {
    fun format(address: Address): List<String>
}
