/*
 * Sends a freshly chosen role to its dashboard and removes the selection screen from the back
 * stack.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.auth.RoleSelectionScreen

class RoleSelectionDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        RoleSelectionScreen(
            onRoleSelected = { role ->
                if (role == "provider") {
                    navController.navigate("provider_dashboard") {
                        // The inclusive pop removes role_selection itself, so back from a
                        // dashboard does not return to the choice.
                        popUpTo("role_selection") { inclusive = true }
                    }
                } else {
                    navController.navigate("client_dashboard") {
                        popUpTo("role_selection") { inclusive = true }
                    }
                }
            },
        )
    }
}
