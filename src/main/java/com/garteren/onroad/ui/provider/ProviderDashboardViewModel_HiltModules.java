/*
 * Registers ProviderDashboardViewModel in two Dagger map multibindings keyed by its class: one
 * maps it to the view model itself, typed as ViewModel, and the other maps it to the constant
 * true.
 */
package com.garteren.onroad.ui.provider;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProviderDashboardViewModel_HiltModules {
  private ProviderDashboardViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds exposes the injected concrete view model as the ViewModel map value without needing a
     * method body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProviderDashboardViewModel.class)
    public abstract ViewModel binds(ProviderDashboardViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProviderDashboardViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
