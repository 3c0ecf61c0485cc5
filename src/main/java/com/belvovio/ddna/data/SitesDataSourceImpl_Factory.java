package com.belvovio.ddna.data;

import android.content.Context;

import com.belvovio.ddna.controller.networking.api.DownloadSitesApiHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SitesDataSourceImpl_Factory implements Factory<SitesDataSourceImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider;

  public SitesDataSourceImpl_Factory(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    this.contextProvider = contextProvider;
    this.downloadSitesApiHelperProvider = downloadSitesApiHelperProvider;
  }

  @Override
  public SitesDataSourceImpl get() {
    return newInstance(contextProvider.get(), downloadSitesApiHelperProvider.get());
  }

  public static SitesDataSourceImpl_Factory create(Provider<Context> contextProvider,
      Provider<DownloadSitesApiHelper> downloadSitesApiHelperProvider) {
    return new SitesDataSourceImpl_Factory(contextProvider, downloadSitesApiHelperProvider);
  }

  public static SitesDataSourceImpl newInstance(Context context,
      DownloadSitesApiHelper downloadSitesApiHelper) {
    return new SitesDataSourceImpl(context, downloadSitesApiHelper);
  }
}
