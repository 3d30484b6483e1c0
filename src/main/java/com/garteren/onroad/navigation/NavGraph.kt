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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Composable
fun NavGraph(
    navController: NavHostController = rememberNavController(),
    mainViewModel: MainViewModel = hiltViewModel(),
    startDestination: String? = null,
    externalNavigationEvents: SharedFlow<String> = MutableSharedFlow<String>().asSharedFlow()
) {
    // This is created once at graph level, so the client dashboard and both active service routes
    // share the same instance.
    val dashboardViewModel: DashboardViewModel = hiltViewModel()

    LaunchedEffect(externalNavigationEvents) {
        externalNavigationEvents.collect { route ->
            Log.d("ONROAD_NAV", "NavGraph: Received external navigation event to: $route")
            // The check compares against the route pattern, so for parameterized routes a concrete
            // value like "active_service/5" never equals "active_service/{id}" and is never
            // treated as a duplicate. Only parameterless routes are filtered here.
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
    // event clears the stack and returns to splash.
    LaunchedEffect(Unit) {
        mainViewModel.logoutEvent.collect {
            navController.navigate("splash") { popUpTo(0) { inclusive = true } }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination ?: "splash"
    ) {
        composable("splash") { SplashScreen(navController) }
        composable("login") { LoginScreen(navController) }
        composable("register") { RegisterScreen(navController) }
        composable("role_selection") { RoleSelectionScreen(navController) }
        composable("client_dashboard") { 
            ClientDashboardScreen(navController, mainViewModel, dashboardViewModel) 
        }
        composable("provider_dashboard") { ProviderDashboardScreen(navController, mainViewModel) }
        composable("wallet") { WalletScreen(navController, mainViewModel) }
        composable("history") { HistoryScreen(navController) }
        composable("profile") { ProfileScreen(navController) }
        
        composable("active_service") {
            ActiveServiceScreen(navController, dashboardViewModel)
        }

        // The id argument is not read here, so this route shows the same screen as
        // "active_service".
        composable("active_service/{id}") {
            ActiveServiceScreen(navController, dashboardViewModel)
        }
        
        composable("profile/{id}") { ProfileScreen(navController) }
        composable("active_job/{id}") { ActiveJobScreen(navController) }
        
        composable("recurring_reminder/{id}") { RecurringReminderScreen(navController) }
        composable("recurring_list") { RecurringListScreen(navController) }
        
        composable("home") { HomeScreen(mainViewModel, navController) }
    }
}
