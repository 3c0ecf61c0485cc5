package com.belvovio.ddna;

import com.belvovio.ddna.controller.manager.ScopedStorageMigrationServiceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<ScopedStorageMigrationServiceManager> storageMigrationManagerProvider;

  public HomeActivity_MembersInjector(
      Provider<ScopedStorageMigrationServiceManager> storageMigrationManagerProvider) {
    this.storageMigrationManagerProvider = storageMigrationManagerProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<ScopedStorageMigrationServiceManager> storageMigrationManagerProvider) {
    return new HomeActivity_MembersInjector(storageMigrationManagerProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    injectStorageMigrationManager(instance, storageMigrationManagerProvider.get());
  }

  public static void injectStorageMigrationManager(HomeActivity instance,
      ScopedStorageMigrationServiceManager storageMigrationManager) {
    instance.storageMigrationManager = storageMigrationManager;
  }
}
