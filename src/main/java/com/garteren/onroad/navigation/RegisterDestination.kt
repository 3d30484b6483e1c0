package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.auth.RegisterScreen

/**
 * Registration lands on the dashboard of the role chosen on the form.
 */
class RegisterDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        RegisterScreen(
            onRegisterSuccess = { role ->
                // The dashboard of the role the account was created with. Removing "register"
                // keeps back from the dashboard from returning to a completed form.
                navController.navigate(if (role == "provider") "provider_dashboard" else "client_dashboard") {
                    popUpTo("register") { inclusive = true }
                }
            },
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
