/*
 * Exposes KeyModule's constant true as a Factory<Boolean>, shared through one stateless instance.
 */
package com.garteren.onroad.ui.provider;

import dagger.internal.Factory;

public final class ProviderDashboardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProviderDashboardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProviderDashboardViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder-class idiom: INSTANCE is created the first time create() touches this class, and JVM
   * class initialization makes that happen once, even across threads.
   */
  private static final class InstanceHolder {
    private static final ProviderDashboardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProviderDashboardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
