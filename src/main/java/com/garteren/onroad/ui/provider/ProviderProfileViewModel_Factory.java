/*
 * Creates ProviderProfileViewModel for Dagger from a single ProfileRepository provider. get()
 * resolves that provider on every call and hands the result to newInstance(), the one place the
 * constructor is invoked, while create() only wraps the provider.
 */
package com.garteren.onroad.ui.provider;

import com.garteren.onroad.data.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProviderProfileViewModel_Factory implements Factory<ProviderProfileViewModel> {
  private final Provider<ProfileRepository> repositoryProvider;

  public ProviderProfileViewModel_Factory(Provider<ProfileRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ProviderProfileViewModel get() {
    // Each call builds a new view model; which repository object it receives depends on how
    // ProfileRepository is bound.
    return newInstance(repositoryProvider.get());
  }

  public static ProviderProfileViewModel_Factory create(
      Provider<ProfileRepository> repositoryProvider) {
    return new ProviderProfileViewModel_Factory(repositoryProvider);
  }

  public static ProviderProfileViewModel newInstance(ProfileRepository repository) {
    return new ProviderProfileViewModel(repository);
  }
}
