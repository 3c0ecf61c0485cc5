package com.belvovio.ddna.usecases;

import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for DeleteFavUseCase. Every get() builds a new use case and reads the repository
 * from its provider at call time.
 */
public final class DeleteFavUseCase_Factory implements Factory<DeleteFavUseCase> {
  private final Provider<SitesRepository> sitesRepositoryProvider;

  public DeleteFavUseCase_Factory(Provider<SitesRepository> sitesRepositoryProvider) {
    this.sitesRepositoryProvider = sitesRepositoryProvider;
  }

  @Override
  public DeleteFavUseCase get() {
    return newInstance(sitesRepositoryProvider.get());
  }

  public static DeleteFavUseCase_Factory create(
      Provider<SitesRepository> sitesRepositoryProvider) {
    return new DeleteFavUseCase_Factory(sitesRepositoryProvider);
  }

  public static DeleteFavUseCase newInstance(SitesRepository sitesRepository) {
    return new DeleteFavUseCase(sitesRepository);
  }
}
