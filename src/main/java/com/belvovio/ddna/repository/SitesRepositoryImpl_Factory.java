package com.belvovio.ddna.repository;

import com.belvovio.ddna.data.interfaces.SitesDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for SitesRepositoryImpl. Each get() builds a new instance and takes the data
 * source from its provider at that moment, not at construction.
 */
public final class SitesRepositoryImpl_Factory implements Factory<SitesRepositoryImpl> {
  private final Provider<SitesDataSource> dataSourceProvider;

  public SitesRepositoryImpl_Factory(Provider<SitesDataSource> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public SitesRepositoryImpl get() {
    return newInstance(dataSourceProvider.get());
  }

  public static SitesRepositoryImpl_Factory create(
      Provider<SitesDataSource> dataSourceProvider) {
    return new SitesRepositoryImpl_Factory(dataSourceProvider);
  }

  public static SitesRepositoryImpl newInstance(SitesDataSource dataSource) {
    return new SitesRepositoryImpl(dataSource);
  }
}
