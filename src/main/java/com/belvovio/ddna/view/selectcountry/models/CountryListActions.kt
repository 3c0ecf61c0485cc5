/*
 * Two actions for a country list: loaded data, or a language index.
 */
package com.belvovio.ddna.view.selectcountry.models

sealed class CountryListActions<out R> {
    data class LoadCountryList<R : Any>(val data: R) : CountryListActions<R>()

    data class SetLanguage<out R>(val index: Int): CountryListActions<R>()
}
