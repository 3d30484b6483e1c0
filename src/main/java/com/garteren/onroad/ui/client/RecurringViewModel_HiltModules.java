/*
 * Contributes RecurringViewModel to Hilt's view-model multibindings, keyed lazily by its class.
 * KeyModule supplies a true marker under that key and BindsModule binds RecurringViewModel as a
 * ViewModel under the same key; both modules have private constructors and cannot be instantiated
 * from outside.
 */
package com.garteren.onroad.ui.client;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecurringViewModel_HiltModules {
  private RecurringViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecurringViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecurringViewModel.class)
    public abstract ViewModel binds(RecurringViewModel vm);
  }
}
