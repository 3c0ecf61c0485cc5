package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.GetLastModifiedUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory implements Factory<GetLastModifiedUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetLastModifiedUseCase get() {
    return provideGetLastModifiedUseCase(repositoryProvider.get());
  }

  public static SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new SiteListServiceModule_ProvideGetLastModifiedUseCaseFactory(repositoryProvider);
  }

  public static GetLastModifiedUseCase provideGetLastModifiedUseCase(SitesRepository repository) {
    return Preconditions.checkNotNullFromProvides(SiteListServiceModule.INSTANCE.provideGetLastModifiedUseCase(repository));
  }
}
