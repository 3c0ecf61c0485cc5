package com.belvovio.ddna.di.modules;

import android.content.Context;

import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TimestampProvidersModule_ProvideTimestampProviderDataSourceFactory implements Factory<TimestampProviderDataSource> {
  private final Provider<Context> contextProvider;

  public TimestampProvidersModule_ProvideTimestampProviderDataSourceFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TimestampProviderDataSource get() {
    return provideTimestampProviderDataSource(contextProvider.get());
  }

  public static TimestampProvidersModule_ProvideTimestampProviderDataSourceFactory create(
      Provider<Context> contextProvider) {
    return new TimestampProvidersModule_ProvideTimestampProviderDataSourceFactory(contextProvider);
  }

  public static TimestampProviderDataSource provideTimestampProviderDataSource(Context context) {
    return Preconditions.checkNotNullFromProvides(TimestampProvidersModule.INSTANCE.provideTimestampProviderDataSource(context));
  }
}
