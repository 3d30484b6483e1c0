/*
 * Creates SessionManager objects for Dagger, each wrapping a DataStoreManager. get asks the stored
 * provider for a DataStoreManager at call time and hands it to newInstance; create only wraps the
 * provider, so nothing is resolved until get runs.
 */
package com.garteren.onroad.data.manager;

import com.garteren.onroad.utils.DataStoreManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionManager_Factory implements Factory<SessionManager> {
  private final Provider<DataStoreManager> dataStoreManagerProvider;

  public SessionManager_Factory(Provider<DataStoreManager> dataStoreManagerProvider) {
    this.dataStoreManagerProvider = dataStoreManagerProvider;
  }

  @Override
  public SessionManager get() {
    return newInstance(dataStoreManagerProvider.get());
  }

  public static SessionManager_Factory create(
      Provider<DataStoreManager> dataStoreManagerProvider) {
    return new SessionManager_Factory(dataStoreManagerProvider);
  }

  public static SessionManager newInstance(DataStoreManager dataStoreManager) {
    return new SessionManager(dataStoreManager);
  }
}
