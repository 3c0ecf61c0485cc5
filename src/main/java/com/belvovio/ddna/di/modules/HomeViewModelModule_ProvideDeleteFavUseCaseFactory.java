package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.DeleteFavUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HomeViewModelModule_ProvideDeleteFavUseCaseFactory implements Factory<DeleteFavUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public HomeViewModelModule_ProvideDeleteFavUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DeleteFavUseCase get() {
    return provideDeleteFavUseCase(repositoryProvider.get());
  }

  public static HomeViewModelModule_ProvideDeleteFavUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new HomeViewModelModule_ProvideDeleteFavUseCaseFactory(repositoryProvider);
  }

  public static DeleteFavUseCase provideDeleteFavUseCase(SitesRepository repository) {
    return Preconditions.checkNotNullFromProvides(HomeViewModelModule.INSTANCE.provideDeleteFavUseCase(repository));
  }
}
