package com.belvovio.ddna.di.modules;

import com.belvovio.ddna.controller.utils.AddressFormatter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FetchAddressServiceModule_ProvideAddressFormatterFactory implements Factory<AddressFormatter> {
  @Override
  public AddressFormatter get() {
    return provideAddressFormatter();
  }

  public static FetchAddressServiceModule_ProvideAddressFormatterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AddressFormatter provideAddressFormatter() {
    return Preconditions.checkNotNullFromProvides(FetchAddressServiceModule.INSTANCE.provideAddressFormatter());
  }

  private static final class InstanceHolder {
    private static final FetchAddressServiceModule_ProvideAddressFormatterFactory INSTANCE = new FetchAddressServiceModule_ProvideAddressFormatterFactory();
  }
}
