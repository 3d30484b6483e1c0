/*
 * Produces ServiceRepository objects for Dagger from an ApiService provider. get resolves the
 * provider on each call and forwards the result to newInstance, so any caching of the ApiService
 * belongs to the provider rather than to this factory.
 */
package com.garteren.onroad.data.repository;

import com.garteren.onroad.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceRepository_Factory implements Factory<ServiceRepository> {
  private final Provider<ApiService> apiProvider;

  public ServiceRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ServiceRepository get() {
    return newInstance(apiProvider.get());
  }

  public static ServiceRepository_Factory create(Provider<ApiService> apiProvider) {
    return new ServiceRepository_Factory(apiProvider);
  }

  public static ServiceRepository newInstance(ApiService api) {
    return new ServiceRepository(api);
  }
}
