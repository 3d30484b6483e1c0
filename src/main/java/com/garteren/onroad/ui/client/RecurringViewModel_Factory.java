/*
 * Builds RecurringViewModel instances for Dagger with a single ServiceRepository dependency. get
 * resolves the repository provider on each call and forwards it to newInstance, so every call
 * creates a new view model while repository sharing depends on the provider given to create.
 */
package com.garteren.onroad.ui.client;

import com.garteren.onroad.data.repository.ServiceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecurringViewModel_Factory implements Factory<RecurringViewModel> {
  private final Provider<ServiceRepository> repositoryProvider;

  public RecurringViewModel_Factory(Provider<ServiceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RecurringViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static RecurringViewModel_Factory create(Provider<ServiceRepository> repositoryProvider) {
    return new RecurringViewModel_Factory(repositoryProvider);
  }

  public static RecurringViewModel newInstance(ServiceRepository repository) {
    return new RecurringViewModel(repository);
  }
}
