/*
 * Builds the OkHttpClient binding through NetworkModule by combining an auth Interceptor, an
 * HttpLoggingInterceptor and an AuthAuthenticator. Each dependency sits behind its own provider,
 * and get resolves all three on every call before invoking the module through the static
 * provideOkHttpClient.
 */
package com.garteren.onroad.di;

import com.garteren.onroad.data.api.AuthAuthenticator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<Interceptor> authInterceptorProvider;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<AuthAuthenticator> authAuthenticatorProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<Interceptor> authInterceptorProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.authAuthenticatorProvider = authAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Arguments are evaluated left to right, so the auth interceptor is resolved first and a
    // provider that throws stops the later ones from being touched.
    return provideOkHttpClient(authInterceptorProvider.get(), loggingInterceptorProvider.get(), authAuthenticatorProvider.get());
  }

  /**
   * create only stores the three providers; none is resolved until get is called, which lets the
   * graph wire this factory before its dependencies exist.
   */
  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<Interceptor> authInterceptorProvider,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<AuthAuthenticator> authAuthenticatorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(authInterceptorProvider, loggingInterceptorProvider, authAuthenticatorProvider);
  }

  public static OkHttpClient provideOkHttpClient(Interceptor authInterceptor,
      HttpLoggingInterceptor loggingInterceptor, AuthAuthenticator authAuthenticator) {
    // checkNotNullFromProvides turns a null client from the module into a NullPointerException, so
    // consumers of this binding never receive null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(authInterceptor, loggingInterceptor, authAuthenticator));
  }
}
