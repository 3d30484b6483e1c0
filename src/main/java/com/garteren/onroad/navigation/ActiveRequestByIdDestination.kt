/*
 * Shows the client's active request screen for a job id taken from the route, sharing the
 * dashboard view model passed in. It builds three callbacks for the screen: Back, Home and
 * open-provider-profile, each remembered per controller so the same lambdas survive recomposition.
 */
package com.garteren.onroad.navigation

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.client.ActiveRequestScreen
import com.garteren.onroad.ui.client.DashboardViewModel

internal class ActiveRequestByIdDestination(
    private val navController: NavHostController,
    private val dashboardViewModel: DashboardViewModel
) {

    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val idString = backStackEntry.arguments?.getString("id")
        // A missing or non-numeric id stays null rather than falling back to 0, and the screen
        // receives that null.
        val jobId = idString?.toIntOrNull()

        // Opened alone by a notification's tap, Back leaves the app.
        val activity = LocalContext.current as? Activity
        // When an entry sits below this one, Back pops it. Otherwise the activity from the
        // composition context is finished, and nothing happens if that context is not an Activity.
        val onBack: () -> Unit = remember(navController) {
            { if (navController.previousBackStackEntry != null) navController.popBackStack() else activity?.finish() }
        }
        val onHome = remember(navController) {
            {
                navController.navigate("home") {
                    // Popping up to the root inclusively empties the whole stack, so "home"
                    // becomes the only entry and Back from there cannot return here.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // Provider 42, for example, navigates to "profile/42", pushed on top of this screen.
        val onProfile = remember(navController) {
            { providerId: Int -> navController.navigate("profile/$providerId") }
        }

        ActiveRequestScreen(
            jobId = jobId,
            onBack = onBack,
            onHome = onHome,
            onProfileClick = onProfile,
            dashboardViewModel = dashboardViewModel
        )
    }
}
