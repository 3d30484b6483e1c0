/*
 * Shows the recurring services list and wires its back action to pop the back stack.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.client.RecurringServicesListScreen

internal class RecurringServicesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The trailing Unit discards popBackStack's Boolean result, so the lambda returns Unit.
        RecurringServicesListScreen(
            onBack = remember(navController) { { navController.popBackStack(); Unit } }
        )
    }
}
