/*
 * Builds ProviderDashboardViewModel instances for Dagger by holding one Provider per constructor
 * dependency and resolving all five only when get() runs. The container reaches it through
 * create(), which only wraps the providers. newInstance() is the single place that calls the view
 * model's constructor, so a change to that constructor's parameters must be mirrored in the
 * fields, both static methods and get(). Between calls the factory keeps no state beyond the
 * stored providers.
 */
package com.garteren.onroad.ui.provider;

import com.garteren.onroad.data.manager.SessionManager;
import com.garteren.onroad.data.repository.ProfileRepository;
import com.garteren.onroad.data.repository.ServiceRepository;
import com.garteren.onroad.data.repository.WalletRepository;
import com.garteren.onroad.utils.LocationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProviderDashboardViewModel_Factory implements Factory<ProviderDashboardViewModel> {
  /**
   * Providers are stored instead of resolved values, so each get() asks them again; whether that
   * yields a shared or a new object depends on how each dependency is bound.
   */
  private final Provider<ServiceRepository> serviceRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<WalletRepository> walletRepositoryProvider;

  private final Provider<LocationHelper> locationHelperProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public ProviderDashboardViewModel_Factory(
      Provider<ServiceRepository> serviceRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.serviceRepositoryProvider = serviceRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.walletRepositoryProvider = walletRepositoryProvider;
    this.locationHelperProvider = locationHelperProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public ProviderDashboardViewModel get() {
    // Resolves the providers in the constructor's parameter order (service, profile, wallet,
    // location, session) and passes the results straight to newInstance().
    return newInstance(serviceRepositoryProvider.get(), profileRepositoryProvider.get(), walletRepositoryProvider.get(), locationHelperProvider.get(), sessionManagerProvider.get());
  }

  public static ProviderDashboardViewModel_Factory create(
      Provider<ServiceRepository> serviceRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<WalletRepository> walletRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new ProviderDashboardViewModel_Factory(serviceRepositoryProvider, profileRepositoryProvider, walletRepositoryProvider, locationHelperProvider, sessionManagerProvider);
  }

  public static ProviderDashboardViewModel newInstance(ServiceRepository serviceRepository,
      ProfileRepository profileRepository, WalletRepository walletRepository,
      LocationHelper locationHelper, SessionManager sessionManager) {
    return new ProviderDashboardViewModel(serviceRepository, profileRepository, walletRepository, locationHelper, sessionManager);
  }
}
