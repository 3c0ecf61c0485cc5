package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.DownloadSitesListUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory implements Factory<DownloadSitesListUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DownloadSitesListUseCase get() {
    return provideDownloadSitesListUseCase(repositoryProvider.get());
  }

  public static SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new SiteListServiceModule_ProvideDownloadSitesListUseCaseFactory(repositoryProvider);
  }

  public static DownloadSitesListUseCase provideDownloadSitesListUseCase(
      SitesRepository repository) {
    return Preconditions.checkNotNullFromProvides(SiteListServiceModule.INSTANCE.provideDownloadSitesListUseCase(repository));
  }
}
