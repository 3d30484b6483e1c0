/*
 * Fills the apiService and dataStoreManager fields of an already constructed
 * MyFirebaseMessagingService. injectMembers resolves both providers and writes each field through
 * its static helper, and the helpers can also be called on their own with ready values.
 */
package com.garteren.onroad.service;

import com.garteren.onroad.data.api.ApiService;
import com.garteren.onroad.utils.DataStoreManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyFirebaseMessagingService_MembersInjector implements MembersInjector<MyFirebaseMessagingService> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DataStoreManager> dataStoreManagerProvider;

  public MyFirebaseMessagingService_MembersInjector(Provider<ApiService> apiServiceProvider,
      Provider<DataStoreManager> dataStoreManagerProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.dataStoreManagerProvider = dataStoreManagerProvider;
  }

  public static MembersInjector<MyFirebaseMessagingService> create(
      Provider<ApiService> apiServiceProvider, Provider<DataStoreManager> dataStoreManagerProvider) {
    return new MyFirebaseMessagingService_MembersInjector(apiServiceProvider, dataStoreManagerProvider);
  }

  @Override
  public void injectMembers(MyFirebaseMessagingService instance) {
    // ApiService is resolved and assigned before DataStoreManager; both fields are overwritten on
    // each call, so injecting twice replaces the earlier values.
    injectApiService(instance, apiServiceProvider.get());
    injectDataStoreManager(instance, dataStoreManagerProvider.get());
  }

  public static void injectApiService(MyFirebaseMessagingService instance, ApiService apiService) {
    // A direct field write, so apiService must be visible to this package in
    // MyFirebaseMessagingService.
    instance.apiService = apiService;
  }

  public static void injectDataStoreManager(MyFirebaseMessagingService instance,
      DataStoreManager dataStoreManager) {
    instance.dataStoreManager = dataStoreManager;
  }
}
