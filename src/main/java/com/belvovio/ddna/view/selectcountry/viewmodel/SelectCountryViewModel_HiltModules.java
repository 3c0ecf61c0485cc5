package com.belvovio.ddna.view.selectcountry.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SelectCountryViewModel_HiltModules {
  private SelectCountryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers the view model in a map keyed by its fully qualified class name.
     */
    @Binds
    @IntoMap
    @StringKey("com.belvovio.ddna.view.selectcountry.viewmodel.SelectCountryViewModel")
    public abstract ViewModel binds(SelectCountryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same name to the key set. It must match the map key above exactly.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.belvovio.ddna.view.selectcountry.viewmodel.SelectCountryViewModel";
    }
  }
}
