/*
 * Renders the client dashboard for a navigation route and turns the screen's callbacks into
 * navController calls. Its view model is handed in from outside, so that state is not tied to this
 * back stack entry. Logout first clears session state through MainViewModel and then moves to
 * login.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.MainViewModel
import com.garteren.onroad.ui.client.ClientDashboardScreen
import com.garteren.onroad.ui.client.DashboardViewModel

class ClientDashboardDestination(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel,
    private val dashboardViewModel: DashboardViewModel
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        ClientDashboardScreen(
            onNavigate = { route -> navController.navigate(route) },
            onLogout = {
                mainViewModel.onLogout()
                navController.navigate("login") {
                    // popUpTo(0) drops the earlier entries, so back from login cannot reopen the
                    // dashboard.
                    popUpTo(0)
                }
            },
            viewModel = dashboardViewModel,
        )
    }
}
