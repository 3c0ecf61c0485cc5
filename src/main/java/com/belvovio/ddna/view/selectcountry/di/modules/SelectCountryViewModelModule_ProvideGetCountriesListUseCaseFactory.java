package com.belvovio.ddna.view.selectcountry.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.GetCountriesListUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SelectCountryViewModelModule_ProvideGetCountriesListUseCaseFactory implements Factory<GetCountriesListUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public SelectCountryViewModelModule_ProvideGetCountriesListUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetCountriesListUseCase get() {
    // The repository is fetched from its provider on every call, and nothing is cached here.
    return provideGetCountriesListUseCase(repositoryProvider.get());
  }

  public static SelectCountryViewModelModule_ProvideGetCountriesListUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new SelectCountryViewModelModule_ProvideGetCountriesListUseCaseFactory(repositoryProvider);
  }

  public static GetCountriesListUseCase provideGetCountriesListUseCase(
      SitesRepository repository) {
    // Throws if the module method returns null instead of passing null on.
    return Preconditions.checkNotNullFromProvides(SelectCountryViewModelModule.INSTANCE.provideGetCountriesListUseCase(repository));
  }
}
