package com.belvovio.ddna.timestamp.ui.timestamping;

import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the activity's providersRepository field directly, so that field must stay non-private for
 * this assignment to compile.
 */
public final class TimestampTypeSelectionActivity_MembersInjector implements MembersInjector<TimestampTypeSelectionActivity> {
  private final Provider<TimestampProviderRepository> providersRepositoryProvider;

  public TimestampTypeSelectionActivity_MembersInjector(
      Provider<TimestampProviderRepository> providersRepositoryProvider) {
    this.providersRepositoryProvider = providersRepositoryProvider;
  }

  public static MembersInjector<TimestampTypeSelectionActivity> create(
      Provider<TimestampProviderRepository> providersRepositoryProvider) {
    return new TimestampTypeSelectionActivity_MembersInjector(providersRepositoryProvider);
  }

  @Override
  public void injectMembers(TimestampTypeSelectionActivity instance) {
    // The provider is queried on every injectMembers call, not when this injector is built.
    injectProvidersRepository(instance, providersRepositoryProvider.get());
  }

  public static void injectProvidersRepository(TimestampTypeSelectionActivity instance,
      TimestampProviderRepository providersRepository) {
    instance.providersRepository = providersRepository;
  }
}
