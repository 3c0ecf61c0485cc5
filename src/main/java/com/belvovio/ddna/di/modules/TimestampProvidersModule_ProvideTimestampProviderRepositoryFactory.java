package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TimestampProvidersModule_ProvideTimestampProviderRepositoryFactory implements Factory<TimestampProviderRepository> {
  private final Provider<TimestampProviderDataSource> dataSourceProvider;

  public TimestampProvidersModule_ProvideTimestampProviderRepositoryFactory(
      Provider<TimestampProviderDataSource> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public TimestampProviderRepository get() {
    return provideTimestampProviderRepository(dataSourceProvider.get());
  }

  public static TimestampProvidersModule_ProvideTimestampProviderRepositoryFactory create(
      Provider<TimestampProviderDataSource> dataSourceProvider) {
    return new TimestampProvidersModule_ProvideTimestampProviderRepositoryFactory(dataSourceProvider);
  }

  public static TimestampProviderRepository provideTimestampProviderRepository(
      TimestampProviderDataSource dataSource) {
    return Preconditions.checkNotNullFromProvides(TimestampProvidersModule.INSTANCE.provideTimestampProviderRepository(dataSource));
  }
}
