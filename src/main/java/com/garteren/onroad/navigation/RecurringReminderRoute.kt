/*
 * Shows one recurring reminder selected by the "id" route argument and turns its back and book
 * actions into navigation.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.client.RecurringReminderScreen

internal class RecurringReminderRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric id becomes 0; for example, "abc" gives 0.
        val reminderId = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 0
        // The callbacks are remembered per navController, so they stay stable across
        // recompositions. onBook puts the chosen service id into the active_service route.
        RecurringReminderScreen(
            reminderId = reminderId,
            // Opened from a notification the reminder is the only entry, so going back goes home.
            onBack = remember(navController) {
                { navController.backOrHome() }
            },
            onBook = remember(navController) {
                { serviceId ->
                    navController.navigate("active_service/$serviceId") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        )
    }
}
