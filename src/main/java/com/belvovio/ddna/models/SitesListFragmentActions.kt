/*
 * Wraps loaded site-list data of any non-null type R.
 */
package com.belvovio.ddna.models

sealed class SitesListFragmentActions<out R> {
    data class LoadSitesList<out R : Any>(val data: R) : SitesListFragmentActions<R>()
}
