package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.repository.interfaces.SitesRepository;
import com.belvovio.ddna.usecases.AddFavUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HomeViewModelModule_ProvideAddFavUseCaseFactory implements Factory<AddFavUseCase> {
  private final Provider<SitesRepository> repositoryProvider;

  public HomeViewModelModule_ProvideAddFavUseCaseFactory(
      Provider<SitesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AddFavUseCase get() {
    return provideAddFavUseCase(repositoryProvider.get());
  }

  public static HomeViewModelModule_ProvideAddFavUseCaseFactory create(
      Provider<SitesRepository> repositoryProvider) {
    return new HomeViewModelModule_ProvideAddFavUseCaseFactory(repositoryProvider);
  }

  public static AddFavUseCase provideAddFavUseCase(SitesRepository repository) {
    return Preconditions.checkNotNullFromProvides(HomeViewModelModule.INSTANCE.provideAddFavUseCase(repository));
  }
}
