package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for GetSitesListUseCase. Every get() builds a new use case and reads the
 * repository from its provider at call time.
 */
public final class GetSitesListUseCase_Factory implements Factory<GetSitesListUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public GetSitesListUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public GetSitesListUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static GetSitesListUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new GetSitesListUseCase_Factory(sitesRepositoryProvider);
  }

  /**
   * Static, so a caller holding a repository can build one without a provider.
   */
  public static GetSitesListUseCase newInstance(SitesRepository sitesRepository) {
    return new GetSitesListUseCase(sitesRepository);
  }
}
