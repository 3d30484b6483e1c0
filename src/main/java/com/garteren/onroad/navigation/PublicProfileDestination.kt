/*
 * Shows a user's public profile chosen by the "id" route argument. Back pops one entry, and
 * request taps navigate to whatever route string the screen passes up.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.client.PublicProfileScreen

internal class PublicProfileDestination(
    private val navController: NavHostController
) {

    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val idString = backStackEntry.arguments?.getString("id")
        // An id of "17" gives user 17; an absent or non-numeric id gives 0.
        val userId = idString?.toIntOrNull() ?: 0

        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The route is passed through unchanged, so the screen alone decides where a request tap
        // leads.
        val onNavigate = remember(navController) {
            { route: String -> navController.navigate(route) }
        }

        PublicProfileScreen(
            userId = userId,
            onBack = onBack,
            onRequestClick = onNavigate
        )
    }
}
