package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.GetSitesListUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HomeViewModelModule_ProvideGetSitesListUseCaseFactory implements Factory<GetSitesListUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public HomeViewModelModule_ProvideGetSitesListUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetSitesListUseCase get() {
    return provideGetSitesListUseCase(repositoryProvider.get());
  }

  public static HomeViewModelModule_ProvideGetSitesListUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new HomeViewModelModule_ProvideGetSitesListUseCaseFactory(repositoryProvider);
  }

  public static GetSitesListUseCase provideGetSitesListUseCase(SitesRepository repository) {
    return Preconditions.checkNotNullFromProvides(HomeViewModelModule.INSTANCE.provideGetSitesListUseCase(repository));
  }
}
