/*
 * Shows the active job screen for a back stack entry: it reads the "id" route argument as the
 * order number and gives the screen a Back action that calls backOrHome on the controller.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.provider.ActiveJobScreen

internal class ActiveJobDestination(
    private val navController: NavHostController
) {

    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val idString = backStackEntry.arguments?.getString("id")
        // A missing or non-numeric id becomes order 0, so "abc" and null both give 0.
        val orderId = idString?.toIntOrNull() ?: 0

        val onBack: () -> Unit = remember(navController) {
            { navController.backOrHome() }
        }

        ActiveJobScreen(
            orderId = orderId,
            onBack = onBack
        )
    }
}
