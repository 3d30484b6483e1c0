/*
 * Supplies AuthViewModel instances to Dagger, each built from an AuthRepository and a
 * DataStoreManager. Both dependencies are held as providers and resolved only inside get,
 * repository first, then passed to newInstance in the constructor's parameter order.
 */
package com.garteren.onroad.ui.auth;

import com.garteren.onroad.data.repository.AuthRepository;
import com.garteren.onroad.utils.DataStoreManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<DataStoreManager> dataStoreManagerProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> repositoryProvider,
      Provider<DataStoreManager> dataStoreManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dataStoreManagerProvider = dataStoreManagerProvider;
  }

  @Override
  public AuthViewModel get() {
    return newInstance(repositoryProvider.get(), dataStoreManagerProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> repositoryProvider,
      Provider<DataStoreManager> dataStoreManagerProvider) {
    return new AuthViewModel_Factory(repositoryProvider, dataStoreManagerProvider);
  }

  /**
   * Static entry point for callers that already hold both dependencies; it adds no null checks, so
   * whatever is passed goes straight to the AuthViewModel constructor.
   */
  public static AuthViewModel newInstance(AuthRepository repository,
      DataStoreManager dataStoreManager) {
    return new AuthViewModel(repository, dataStoreManager);
  }
}
