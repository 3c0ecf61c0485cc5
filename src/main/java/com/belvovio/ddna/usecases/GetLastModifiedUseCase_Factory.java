package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for GetLastModifiedUseCase. Every get() builds a new use case and reads the
 * repository from its provider at call time.
 */
public final class GetLastModifiedUseCase_Factory implements Factory<GetLastModifiedUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public GetLastModifiedUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public GetLastModifiedUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static GetLastModifiedUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new GetLastModifiedUseCase_Factory(sitesRepositoryProvider);
  }

  /**
   * Static, so a caller holding a repository can build one without a provider.
   */
  public static GetLastModifiedUseCase newInstance(SitesRepository sitesRepository) {
    return new GetLastModifiedUseCase(sitesRepository);
  }
}
