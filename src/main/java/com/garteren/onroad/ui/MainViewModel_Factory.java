/*
 * Constructs MainViewModel instances for Dagger from a SessionManager provider. get resolves the
 * SessionManager at call time and delegates to newInstance, so each call yields a new view model
 * while the session object's lifetime is decided by the provider.
 */
package com.garteren.onroad.ui;

import com.garteren.onroad.data.manager.SessionManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<SessionManager> sessionManagerProvider;

  public MainViewModel_Factory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public MainViewModel get() {
    return newInstance(sessionManagerProvider.get());
  }

  public static MainViewModel_Factory create(Provider<SessionManager> sessionManagerProvider) {
    return new MainViewModel_Factory(sessionManagerProvider);
  }

  public static MainViewModel newInstance(SessionManager sessionManager) {
    return new MainViewModel(sessionManager);
  }
}
