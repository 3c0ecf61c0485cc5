package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.data.interfaces.SitesDataSource;
import com.belvovio.ddna.repository.interfaces.SitesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SitesListModule_ProvidesSitesRepositoryFactory implements Factory<SitesRepository> {
  private final Provider<SitesDataSource> sitesDataSourceProvider;

  public SitesListModule_ProvidesSitesRepositoryFactory(
      Provider<SitesDataSource> sitesDataSourceProvider) {
    this.sitesDataSourceProvider = sitesDataSourceProvider;
  }

  @Override
  public SitesRepository get() {
    return providesSitesRepository(sitesDataSourceProvider.get());
  }

  public static SitesListModule_ProvidesSitesRepositoryFactory create(
      Provider<SitesDataSource> sitesDataSourceProvider) {
    return new SitesListModule_ProvidesSitesRepositoryFactory(sitesDataSourceProvider);
  }

  public static SitesRepository providesSitesRepository(SitesDataSource sitesDataSource) {
    return Preconditions.checkNotNullFromProvides(SitesListModule.INSTANCE.providesSitesRepository(sitesDataSource));
  }
}
