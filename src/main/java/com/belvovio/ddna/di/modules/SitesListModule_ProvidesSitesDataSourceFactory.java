package com.belvovio.ddna.di.modules;

import android.content.Context;

import com.belvovio.ddna.controller.networking.api.DownloadSitesApiHelper;
import com.belvovio.ddna.data.interfaces.SitesDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SitesListModule_ProvidesSitesDataSourceFactory implements Factory<SitesDataSource> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider;

  public SitesListModule_ProvidesSitesDataSourceFactory(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    this.contextProvider = contextProvider;
    this.downloadSitesApiHelperProvider = downloadSitesApiHelperProvider;
  }

  @Override
  public SitesDataSource get() {
    return providesSitesDataSource(contextProvider.get(), downloadSitesApiHelperProvider.get());
  }

  public static SitesListModule_ProvidesSitesDataSourceFactory create(
      Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    return new SitesListModule_ProvidesSitesDataSourceFactory(contextProvider, downloadSitesApiHelperProvider);
  }

  public static SitesDataSource providesSitesDataSource(Context context,
      DownloadSitesApiHelper downloadSitesApiHelper) {
    return Preconditions.checkNotNullFromProvides(SitesListModule.INSTANCE.providesSitesDataSource(context, downloadSitesApiHelper));
  }
}
