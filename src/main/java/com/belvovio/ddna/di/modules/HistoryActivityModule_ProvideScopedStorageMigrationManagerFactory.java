package com.belvovio.ddna.di.modules;

import android.content.Context;

import com.belvovio.ddna.controller.manager.ScopedStorageMigrationServiceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HistoryActivityModule_ProvideScopedStorageMigrationManagerFactory implements Factory<ScopedStorageMigrationServiceManager> {
  private final Provider<Context> contextProvider;

  public HistoryActivityModule_ProvideScopedStorageMigrationManagerFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScopedStorageMigrationServiceManager get() {
    return provideScopedStorageMigrationManager(contextProvider.get());
  }

  public static HistoryActivityModule_ProvideScopedStorageMigrationManagerFactory create(
      Provider<Context> contextProvider) {
    return new HistoryActivityModule_ProvideScopedStorageMigrationManagerFactory(contextProvider);
  }

  public static ScopedStorageMigrationServiceManager provideScopedStorageMigrationManager(
      Context context) {
    return Preconditions.checkNotNullFromProvides(HistoryActivityModule.INSTANCE.provideScopedStorageMigrationManager(context));
  }
}
