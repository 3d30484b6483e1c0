/*
 * Wraps RecurringViewModel_HiltModules.KeyModule.provide as a stateless Dagger factory that
 * returns the constant true. create hands out one shared instance held by InstanceHolder, which is
 * built on first access through lazy class initialization.
 */
package com.garteren.onroad.ui.client;

import dagger.internal.Factory;

public final class RecurringViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecurringViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecurringViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RecurringViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecurringViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
