package com.belvovio.ddna.ui.fragment;

import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the fragment's timestampProviderRepository field directly, so that field must stay
 * non-private for this assignment to compile.
 */
public final class SitesListFragment_MembersInjector implements MembersInjector<SitesListFragment> {
  private final Provider<TimestampProviderRepository> timestampProviderRepositoryProvider;

  public SitesListFragment_MembersInjector(
      Provider<TimestampProviderRepository> timestampProviderRepositoryProvider) {
    this.timestampProviderRepositoryProvider = timestampProviderRepositoryProvider;
  }

  public static MembersInjector<SitesListFragment> create(
      Provider<TimestampProviderRepository> timestampProviderRepositoryProvider) {
    return new SitesListFragment_MembersInjector(timestampProviderRepositoryProvider);
  }

  @Override
  public void injectMembers(SitesListFragment instance) {
    // The provider is queried on every injectMembers call, not when this injector is built.
    injectTimestampProviderRepository(instance, timestampProviderRepositoryProvider.get());
  }

  public static void injectTimestampProviderRepository(SitesListFragment instance,
      TimestampProviderRepository timestampProviderRepository) {
    instance.timestampProviderRepository = timestampProviderRepository;
  }
}
