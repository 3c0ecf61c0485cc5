package com.belvovio.ddna.viewmodel;

import com.belvovio.ddna.core.CoroutinesDispatcherProvider;
import com.belvovio.ddna.data.interfaces.SitesDataSource;
import com.belvovio.ddna.usecases.AddFavUseCase;
import com.belvovio.ddna.usecases.DeleteFavUseCase;
import com.belvovio.ddna.usecases.GetSitesListUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider;

  private final Provider<SitesDataSource> sitesDataSourceProvider;

  private final Provider<GetSitesListUseCase> getSitesListUseCaseProvider;

  private final Provider<AddFavUseCase> addFavUseCaseProvider;

  private final Provider<DeleteFavUseCase> deleteFavUseCaseProvider;

  public HomeViewModel_Factory(Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<SitesDataSource> sitesDataSourceProvider,
      Provider<GetSitesListUseCase> getSitesListUseCaseProvider,
      Provider<AddFavUseCase> addFavUseCaseProvider,
      Provider<DeleteFavUseCase> deleteFavUseCaseProvider) {
    this.coroutinesDispatcherProvider = coroutinesDispatcherProvider;
    this.sitesDataSourceProvider = sitesDataSourceProvider;
    this.getSitesListUseCaseProvider = getSitesListUseCaseProvider;
    this.addFavUseCaseProvider = addFavUseCaseProvider;
    this.deleteFavUseCaseProvider = deleteFavUseCaseProvider;
  }

  @Override
  public HomeViewModel get() {
    // All five providers are queried on every call, in constructor order. Nothing is cached, so
    // each get() returns a new view model.
    return newInstance(coroutinesDispatcherProvider.get(), sitesDataSourceProvider.get(), getSitesListUseCaseProvider.get(), addFavUseCaseProvider.get(), deleteFavUseCaseProvider.get());
  }

  public static HomeViewModel_Factory create(
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<SitesDataSource> sitesDataSourceProvider,
      Provider<GetSitesListUseCase> getSitesListUseCaseProvider,
      Provider<AddFavUseCase> addFavUseCaseProvider,
      Provider<DeleteFavUseCase> deleteFavUseCaseProvider) {
    return new HomeViewModel_Factory(coroutinesDispatcherProvider, sitesDataSourceProvider, getSitesListUseCaseProvider, addFavUseCaseProvider, deleteFavUseCaseProvider);
  }

  // The parameter order must follow the HomeViewModel constructor.
  public static HomeViewModel newInstance(CoroutinesDispatcherProvider coroutinesDispatcherProvider,
      SitesDataSource sitesDataSource, GetSitesListUseCase getSitesListUseCase,
      AddFavUseCase addFavUseCase, DeleteFavUseCase deleteFavUseCase) {
    return new HomeViewModel(coroutinesDispatcherProvider, sitesDataSource, getSitesListUseCase, addFavUseCase, deleteFavUseCase);
  }
}
