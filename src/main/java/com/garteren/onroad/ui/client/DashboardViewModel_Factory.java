/*
 * Creates DashboardViewModel instances for Dagger from four dependencies: a ServiceRepository, a
 * ProfileRepository, a LocationHelper and a SessionManager. Each is stored as a provider and
 * resolved only when get runs, then all four are passed to newInstance, which calls the
 * constructor directly.
 */
package com.garteren.onroad.ui.client;

import com.garteren.onroad.data.manager.SessionManager;
import com.garteren.onroad.data.repository.ProfileRepository;
import com.garteren.onroad.data.repository.ServiceRepository;
import com.garteren.onroad.utils.LocationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<ServiceRepository> repositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<LocationHelper> locationHelperProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public DashboardViewModel_Factory(Provider<ServiceRepository> repositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.locationHelperProvider = locationHelperProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public DashboardViewModel get() {
    // The four providers are resolved left to right in constructor parameter order, so a provider
    // that throws stops construction before the later ones are touched.
    return newInstance(repositoryProvider.get(), profileRepositoryProvider.get(), locationHelperProvider.get(), sessionManagerProvider.get());
  }

  /**
   * create wires the factory without resolving anything, letting the graph assemble it before any
   * dependency is available.
   */
  public static DashboardViewModel_Factory create(Provider<ServiceRepository> repositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<LocationHelper> locationHelperProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new DashboardViewModel_Factory(repositoryProvider, profileRepositoryProvider, locationHelperProvider, sessionManagerProvider);
  }

  public static DashboardViewModel newInstance(ServiceRepository repository,
      ProfileRepository profileRepository, LocationHelper locationHelper,
      SessionManager sessionManager) {
    return new DashboardViewModel(repository, profileRepository, locationHelper, sessionManager);
  }
}
