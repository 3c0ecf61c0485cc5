package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for AddFavUseCase. Every get() builds a new use case and reads the repository
 * from its provider at call time.
 */
public final class AddFavUseCase_Factory implements Factory<AddFavUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public AddFavUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public AddFavUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static AddFavUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new AddFavUseCase_Factory(sitesRepositoryProvider);
  }

  public static AddFavUseCase newInstance(SitesRepository sitesRepository) {
    return new AddFavUseCase(sitesRepository);
  }
}
