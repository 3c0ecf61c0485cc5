package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for DownloadSitesListUseCase. Every get() builds a new use case and reads the
 * repository from its provider at call time.
 */
public final class DownloadSitesListUseCase_Factory implements Factory<DownloadSitesListUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public DownloadSitesListUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public DownloadSitesListUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static DownloadSitesListUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new DownloadSitesListUseCase_Factory(sitesRepositoryProvider);
  }

  /**
   * Static, so a caller holding a repository can build one without a provider.
   */
  public static DownloadSitesListUseCase newInstance(SitesRepository sitesRepository) {
    return new DownloadSitesListUseCase(sitesRepository);
  }
}
