/*
 * Builds the app's navigation host and connects two outside event streams to it. Route strings
 * arriving on navigationEvents replace the whole back stack unless that route is already current,
 * and logout events are handed to LogoutCollector. Each route maps to a destination object built
 * from the controller and, for some routes, the shared view models. One DashboardViewModel,
 * obtained outside any route, is passed to the client dashboard and both active service routes, so
 * they share its state. backOrHome gives screens a way back when nothing sits behind them.
 */
package com.garteren.onroad.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.garteren.onroad.ui.MainViewModel
import com.garteren.onroad.ui.client.DashboardViewModel
import com.garteren.onroad.ui.shared.HistoryScreen
import com.garteren.onroad.ui.shared.ProfileScreen
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * With the default navigationEvents, nothing can ever emit, because the MutableSharedFlow is only
 * exposed read-only, so there are no external navigation events.
 */
@Composable
fun NavGraph(
    navController: NavHostController = rememberNavController(),
    mainViewModel: MainViewModel = hiltViewModel(),
    startRoute: String? = null,
    navigationEvents: SharedFlow<String> = MutableSharedFlow<String>().asSharedFlow()
) {
    val dashboardViewModel: DashboardViewModel = hiltViewModel()

    // Keyed on the flow itself, so passing a different flow cancels this collection and starts a
    // new one.
    LaunchedEffect(navigationEvents) {
        navigationEvents.collect { route ->
            Log.d("ONROAD_NAV", "NavGraph: Received external navigation event to: $route")
            // This compares against the destination's route pattern. For argument routes,
            // active_service/5 never equals active_service/{id}, so those events always navigate.
            val currentDest = navController.currentBackStackEntry?.destination?.route
            if (currentDest != route) {
                Log.d("ONROAD_NAV", "NavGraph: Executing navController.navigate($route) with stack cleanup")
                navController.navigate(route) {
                    // Forzar borrado total de la pila del grafo
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            } else {
                Log.d("ONROAD_NAV", "NavGraph: Ignored duplicate navigation to $route")
            }
        }
    }

    // Keyed on Unit, so collection starts once and lasts for the whole composition. Each logout
    // event clears the stack and returns to login.
    LaunchedEffect(Unit) {
        mainViewModel.logoutEvent.collect(LogoutCollector(navController))
    }

    NavHost(
        navController = navController,
        startDestination = startRoute ?: "splash"
    ) {
        composable("splash") { with(SplashDestination(navController)) { invoke(it) } }
        composable("login") { LoginRoute(navController)(this, it) }
        composable("register") { RegisterDestination(navController)(this, it) }
        composable("role_selection") { RoleSelectionDestination(navController)(this, it) }
        // This gets the same dashboardViewModel instance as the active_service routes below.
        composable("client_dashboard") {
            ClientDashboardDestination(navController, mainViewModel, dashboardViewModel)(this, it)
        }
        composable("provider_dashboard") { ProviderDashboardDestination(navController, mainViewModel)(this, it) }
        composable("wallet") { WalletDestination(navController, mainViewModel)(this, it) }
        composable("history") { HistoryScreen(navController) }
        composable("profile") { ProfileScreen(navController) }

        composable("active_service") {
            with(ActiveRequestDestination(navController, dashboardViewModel)) { invoke(it) }
        }

        composable("active_service/{id}") {
            with(ActiveRequestByIdDestination(navController, dashboardViewModel)) { invoke(it) }
        }

        composable("profile/{id}") { with(PublicProfileDestination(navController)) { invoke(it) } }
        composable("active_job/{id}") { with(ActiveJobDestination(navController)) { invoke(it) } }

        composable("recurring_reminder/{id}") { RecurringReminderRoute(navController)(this, it) }
        composable("recurring_list") { RecurringServicesRoute(navController)(this, it) }

        // backOrHome navigates here after clearing the stack.
        composable("home") { AuthRedirectRoute(mainViewModel, navController)(this, it) }
    }
}

// Back from a screen: to the entry behind it, or home when a notification's tap opened it alone.
internal fun NavHostController.backOrHome() {
    // Screens opened through navigationEvents start on an emptied stack, so they have no previous
    // entry and go home instead of popping.
    if (previousBackStackEntry != null) popBackStack()
    else navigate("home") { popUpTo(0) { inclusive = true } }
}
