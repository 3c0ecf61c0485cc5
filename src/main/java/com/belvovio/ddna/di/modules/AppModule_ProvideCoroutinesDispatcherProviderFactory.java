package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.core.CoroutinesDispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideCoroutinesDispatcherProviderFactory implements Factory<CoroutinesDispatcherProvider> {
  @Override
  public CoroutinesDispatcherProvider get() {
    return provideCoroutinesDispatcherProvider();
  }

  public static AppModule_ProvideCoroutinesDispatcherProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutinesDispatcherProvider provideCoroutinesDispatcherProvider() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCoroutinesDispatcherProvider());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideCoroutinesDispatcherProviderFactory INSTANCE = new AppModule_ProvideCoroutinesDispatcherProviderFactory();
  }
}
