package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.auth.RegisterScreen

/**
 * Registration always lands on the provider dashboard; no role choice is offered on this path.
 */
class RegisterDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        RegisterScreen(
            onRegisterSuccess = {
                navController.navigate("provider_dashboard") {
                    // Removing "register" keeps back from the dashboard from returning to a
                    // completed form.
                    popUpTo("register") { inclusive = true }
                }
            },
            onBackToLogin = { navController.popBackStack() },
        )
    }
}
