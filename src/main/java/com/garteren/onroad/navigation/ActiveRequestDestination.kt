/*
 * Shows the client's active request screen with no job id, sharing the dashboard view model passed
 * in. Back pops one entry, Home resets the stack to a lone "home", and a provider tap opens that
 * provider's profile.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.client.ActiveRequestScreen
import com.garteren.onroad.ui.client.DashboardViewModel

internal class ActiveRequestDestination(
    private val navController: NavHostController,
    private val dashboardViewModel: DashboardViewModel
) {

    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // popBackStack reports false and changes nothing when there is no entry to pop; that
        // result is ignored here.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onHome = remember(navController) {
            {
                navController.navigate("home") {
                    // Removing every entry, root included, means "home" is pushed onto an empty
                    // stack.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // Receives a provider id from the screen and builds a "profile/{id}" route from it.
        val onProfile = remember(navController) {
            { providerId: Int -> navController.navigate("profile/$providerId") }
        }

        ActiveRequestScreen(
            onBack = onBack,
            onHome = onHome,
            onProfileClick = onProfile,
            dashboardViewModel = dashboardViewModel
        )
    }
}
