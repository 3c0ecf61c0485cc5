package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for GetCountriesListUseCase. Every get() builds a new use case and reads the
 * repository from its provider at call time.
 */
public final class GetCountriesListUseCase_Factory implements Factory<GetCountriesListUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public GetCountriesListUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public GetCountriesListUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static GetCountriesListUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new GetCountriesListUseCase_Factory(sitesRepositoryProvider);
  }

  /**
   * Static, so a caller holding a repository can build one without a provider.
   */
  public static GetCountriesListUseCase newInstance(SitesRepository sitesRepository) {
    return new GetCountriesListUseCase(sitesRepository);
  }
}
