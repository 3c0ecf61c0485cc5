package com.belvovio.ddna.controller.service;

import com.belvovio.ddna.usecases.DownloadSitesListUseCase;
import com.belvovio.ddna.usecases.GetLastModifiedUseCase;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets SitesListService's use-case fields by direct assignment, so those fields must not be
 * private.
 */
public final class SitesListService_MembersInjector implements MembersInjector<SitesListService> {
  private final Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider;

  private final Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider;

  public SitesListService_MembersInjector(
      Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider,
      Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider) {
    this.getLastModifiedUseCaseProvider = getLastModifiedUseCaseProvider;
    this.downloadSitesListUseCaseProvider = downloadSitesListUseCaseProvider;
  }

  public static MembersInjector<SitesListService> create(
      Provider<GetLastModifiedUseCase> getLastModifiedUseCaseProvider,
      Provider<DownloadSitesListUseCase> downloadSitesListUseCaseProvider) {
    return new SitesListService_MembersInjector(getLastModifiedUseCaseProvider, downloadSitesListUseCaseProvider);
  }

  @Override
  public void injectMembers(SitesListService instance) {
    // Calls get() on each provider per injection, so the provider's scoping decides whether
    // instances are shared between services.
    injectGetLastModifiedUseCase(instance, getLastModifiedUseCaseProvider.get());
    injectDownloadSitesListUseCase(instance, downloadSitesListUseCaseProvider.get());
  }

  /**
   * Static so an already obtained value can be assigned without going through the provider.
   */
  public static void injectGetLastModifiedUseCase(SitesListService instance,
      GetLastModifiedUseCase getLastModifiedUseCase) {
    instance.getLastModifiedUseCase = getLastModifiedUseCase;
  }

  public static void injectDownloadSitesListUseCase(SitesListService instance,
      DownloadSitesListUseCase downloadSitesListUseCase) {
    instance.downloadSitesListUseCase = downloadSitesListUseCase;
  }
}
