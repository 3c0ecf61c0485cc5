package com.belvovio.ddna.view.selectcountry.viewmodel;

import com.belvovio.ddna.core.CoroutinesDispatcherProvider;
import com.belvovio.ddna.usecases.GetCountriesListUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SelectCountryViewModel_Factory implements Factory<SelectCountryViewModel> {
  private final Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider;

  private final Provider<GetCountriesListUseCase> getCountriesListUseCaseProvider;

  public SelectCountryViewModel_Factory(
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<GetCountriesListUseCase> getCountriesListUseCaseProvider) {
    this.coroutinesDispatcherProvider = coroutinesDispatcherProvider;
    this.getCountriesListUseCaseProvider = getCountriesListUseCaseProvider;
  }

  @Override
  public SelectCountryViewModel get() {
    // Both providers are queried on every call and nothing is cached, so each get() creates a new
    // view model.
    return newInstance(coroutinesDispatcherProvider.get(), getCountriesListUseCaseProvider.get());
  }

  public static SelectCountryViewModel_Factory create(
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<GetCountriesListUseCase> getCountriesListUseCaseProvider) {
    return new SelectCountryViewModel_Factory(coroutinesDispatcherProvider, getCountriesListUseCaseProvider);
  }

  // The argument order must match the SelectCountryViewModel constructor.
  public static SelectCountryViewModel newInstance(CoroutinesDispatcherProvider coroutinesDispatcherProvider,
      GetCountriesListUseCase getCountriesListUseCase) {
    return new SelectCountryViewModel(coroutinesDispatcherProvider, getCountriesListUseCase);
  }
}
