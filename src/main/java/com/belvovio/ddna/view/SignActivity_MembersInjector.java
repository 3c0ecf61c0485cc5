package com.belvovio.ddna.view;

import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignActivity_MembersInjector implements MembersInjector<SignActivity> {
  private final Provider<TimestampProviderRepository> timestampProviderRepositoryProvider;

  public SignActivity_MembersInjector(
      Provider<TimestampProviderRepository> timestampProviderRepositoryProvider) {
    this.timestampProviderRepositoryProvider = timestampProviderRepositoryProvider;
  }

  public static MembersInjector<SignActivity> create(
      Provider<TimestampProviderRepository> timestampProviderRepositoryProvider) {
    return new SignActivity_MembersInjector(timestampProviderRepositoryProvider);
  }

  @Override
  public void injectMembers(SignActivity instance) {
    injectTimestampProviderRepository(instance, timestampProviderRepositoryProvider.get());
  }

  public static void injectTimestampProviderRepository(SignActivity instance,
      TimestampProviderRepository timestampProviderRepository) {
    instance.timestampProviderRepository = timestampProviderRepository;
  }
}
