/*
 * Constructs WalletViewModel for Dagger from three providers: the wallet repository, the auth
 * repository and the DataStoreManager. get() resolves all three each time it runs and passes them
 * to newInstance(), the only call site of the constructor. create() just stores the providers in a
 * new factory, so nothing is resolved until get() is called.
 */
package com.garteren.onroad.ui.provider;

import com.garteren.onroad.data.repository.AuthRepository;
import com.garteren.onroad.data.repository.WalletRepository;
import com.garteren.onroad.utils.DataStoreManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WalletViewModel_Factory implements Factory<WalletViewModel> {
  private final Provider<WalletRepository> repositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DataStoreManager> dataStoreManagerProvider;

  public WalletViewModel_Factory(Provider<WalletRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DataStoreManager> dataStoreManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.dataStoreManagerProvider = dataStoreManagerProvider;
  }

  @Override
  public WalletViewModel get() {
    // Argument order must match the constructor: wallet repository first, then auth repository,
    // then the data store manager; each resolved object depends on its binding.
    return newInstance(repositoryProvider.get(), authRepositoryProvider.get(), dataStoreManagerProvider.get());
  }

  public static WalletViewModel_Factory create(Provider<WalletRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DataStoreManager> dataStoreManagerProvider) {
    return new WalletViewModel_Factory(repositoryProvider, authRepositoryProvider, dataStoreManagerProvider);
  }

  public static WalletViewModel newInstance(WalletRepository repository,
      AuthRepository authRepository, DataStoreManager dataStoreManager) {
    return new WalletViewModel(repository, authRepository, dataStoreManager);
  }
}
