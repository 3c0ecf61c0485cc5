/*
 * Holds the state of a country picker screen. Country list loads and index selections are
 * published through one LiveData stream that the screen observes. Saving writes the chosen
 * country's name and flag image to preferences. Loading and selecting launch coroutines in the
 * view model's scope and set their results under the UI dispatcher, while saving runs at once on
 * the caller's thread.
 */
package com.belvovio.ddna.view.selectcountry.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.core.CoroutinesDispatcherProvider
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.usecases.GetCountriesListUseCase
import com.belvovio.ddna.view.selectcountry.models.CountryListActions
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SelectCountryViewModel @Inject constructor(
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
    private val getCountriesListUseCase: GetCountriesListUseCase
) : ViewModel() {
    private val uiContext = coroutinesDispatcherProvider.ui
    /**
     * Adding the scope's context ties launched coroutines to the view model's lifetime, so they
     * are cancelled when it is cleared.
     */
    private val coroutineContext: CoroutineContext = viewModelScope.coroutineContext + coroutinesDispatcherProvider.computation

    private val mutableCountryListActions = MutableLiveData<CountryListActions<List<BookmarkCountry>>>()
    /**
     * Both list loads and selections share this stream, so a new observer receives only the latest
     * action.
     */
    val countryListActions : LiveData<CountryListActions<List<BookmarkCountry>>>
        get() = mutableCountryListActions

    fun loadCountriesList(){
        viewModelScope.launch(coroutineContext) {
            withContext(uiContext) {
                withContext(uiContext) {
                    val countries = getCountriesListUseCase.invoke()
                    // The value is assigned directly, which LiveData allows only on the main
                    // thread, so this runs inside uiContext.
                    mutableCountryListActions.value = CountryListActions.LoadCountryList(countries)
                }
            }
        }
    }

    /**
     * The index is passed on unchecked, so keeping it within the list's bounds is left to the
     * caller.
     */
    fun selectLanguage(index: Int){
        viewModelScope.launch(coroutineContext) {
            withContext(uiContext) {
                withContext(uiContext) {
                    mutableCountryListActions.value = CountryListActions.SetLanguage(index)
                }
            }
        }
    }

    /**
     * Saving emits no action, so observers are not notified of the change.
     */
    fun saveLanguage(country: BookmarkCountry, context: Context){
        PrefUtils.putLanguage(country.name)
        PrefUtils.setSelectedLanguageFlagUrl(country.flagImage)
    }
}
