/*
 * Constructs ProfileViewModel for Dagger from providers for the profile repository, the auth
 * repository and an Android Context. get() resolves the three providers on each call and forwards
 * them to newInstance(), which alone invokes the constructor. create() only wraps the providers in
 * a new factory and resolves nothing.
 */
package com.garteren.onroad.ui.shared;

import android.content.Context;

import com.garteren.onroad.data.repository.AuthRepository;
import com.garteren.onroad.data.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<ProfileRepository> repositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Which Context arrives here depends on the container's binding, not on this class; the factory
   * passes it on without checking or wrapping it.
   */
  private final Provider<Context> contextProvider;

  public ProfileViewModel_Factory(Provider<ProfileRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Arguments follow the constructor's order: profile repository, then auth repository, then
    // context.
    return newInstance(repositoryProvider.get(), authRepositoryProvider.get(), contextProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<ProfileRepository> repositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    return new ProfileViewModel_Factory(repositoryProvider, authRepositoryProvider, contextProvider);
  }

  public static ProfileViewModel newInstance(ProfileRepository repository,
      AuthRepository authRepository, Context context) {
    return new ProfileViewModel(repository, authRepository, context);
  }
}
