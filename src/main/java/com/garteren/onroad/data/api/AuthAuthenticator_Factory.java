/*
 * Builds AuthAuthenticator instances for Dagger from a SessionManager provider. The instance
 * method get pulls a SessionManager on each call and delegates to the static newInstance, which
 * callers that already hold a SessionManager can use directly.
 */
package com.garteren.onroad.data.api;

import com.garteren.onroad.data.manager.SessionManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthAuthenticator_Factory implements Factory<AuthAuthenticator> {
  private final Provider<SessionManager> sessionManagerProvider;

  public AuthAuthenticator_Factory(Provider<SessionManager> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public AuthAuthenticator get() {
    return newInstance(sessionManagerProvider.get());
  }

  public static AuthAuthenticator_Factory create(Provider<SessionManager> sessionManagerProvider) {
    return new AuthAuthenticator_Factory(sessionManagerProvider);
  }

  public static AuthAuthenticator newInstance(SessionManager sessionManager) {
    return new AuthAuthenticator(sessionManager);
  }
}
