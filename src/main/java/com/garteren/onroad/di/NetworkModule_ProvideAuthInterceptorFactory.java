/*
 * Exposes NetworkModule's provideAuthInterceptor as a Dagger factory for an OkHttp Interceptor
 * built from a DataStoreManager. get resolves the DataStoreManager and calls the static
 * provideAuthInterceptor, which delegates to the module's singleton INSTANCE.
 */
package com.garteren.onroad.di;

import com.garteren.onroad.utils.DataStoreManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;

public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<Interceptor> {
  private final Provider<DataStoreManager> dataStoreManagerProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(
      Provider<DataStoreManager> dataStoreManagerProvider) {
    this.dataStoreManagerProvider = dataStoreManagerProvider;
  }

  @Override
  public Interceptor get() {
    return provideAuthInterceptor(dataStoreManagerProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      Provider<DataStoreManager> dataStoreManagerProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(dataStoreManagerProvider);
  }

  /**
   * The module's result passes through checkNotNullFromProvides, so a null interceptor fails here
   * with a NullPointerException instead of reaching the HTTP client setup.
   */
  public static Interceptor provideAuthInterceptor(DataStoreManager dataStoreManager) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(dataStoreManager));
  }
}
