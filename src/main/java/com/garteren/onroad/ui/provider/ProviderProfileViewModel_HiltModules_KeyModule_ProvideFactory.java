/*
 * Exposes the constant true from ProviderProfileViewModel's KeyModule as a Factory<Boolean>,
 * shared through one stateless instance.
 */
package com.garteren.onroad.ui.provider;

import dagger.internal.Factory;

public final class ProviderProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProviderProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProviderProfileViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder-class idiom: INSTANCE is created the first time create() loads this class, and JVM
   * class initialization makes that happen once, even across threads.
   */
  private static final class InstanceHolder {
    private static final ProviderProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProviderProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
