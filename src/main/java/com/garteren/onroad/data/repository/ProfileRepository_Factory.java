/*
 * Supplies ProfileRepository instances to Dagger by passing an ApiService to its constructor.
 * Every get call constructs a new ProfileRepository, and whether the ApiService is shared between
 * them depends on the provider passed to create.
 */
package com.garteren.onroad.data.repository;

import com.garteren.onroad.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileRepository_Factory implements Factory<ProfileRepository> {
  private final Provider<ApiService> apiServiceProvider;

  public ProfileRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public ProfileRepository get() {
    return newInstance(apiServiceProvider.get());
  }

  public static ProfileRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new ProfileRepository_Factory(apiServiceProvider);
  }

  public static ProfileRepository newInstance(ApiService apiService) {
    return new ProfileRepository(apiService);
  }
}
