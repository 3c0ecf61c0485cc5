package com.belvovio.ddna.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key is HomeViewModel's fully qualified name. It must equal the string supplied by
     * KeyModule.
     */
    @Binds
    @IntoMap
    @StringKey("com.belvovio.ddna.viewmodel.HomeViewModel")
    public abstract ViewModel binds(HomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Contributes the same name to the key set.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.belvovio.ddna.viewmodel.HomeViewModel";
    }
  }
}
