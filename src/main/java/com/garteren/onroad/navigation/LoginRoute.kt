/*
 * Hosts LoginScreen and turns its login callback into navigation to a dashboard chosen by role.
 * Its register callback becomes a move to the register route.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.auth.LoginScreen

internal class LoginRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Both callbacks are remembered per navController, so LoginScreen receives the same
        // lambdas across recompositions. In onLogin, "provider" opens the provider dashboard and
        // any other role opens the client one.
        LoginScreen(
            onLogin = remember(navController) {
                { role ->
                    if (role == "provider") {
                        navController.navigate("provider_dashboard") {
                            // Removing "login" inclusively keeps back from returning to the login
                            // screen.
                            popUpTo("login") { inclusive = true }
                        }
                    } else {
                        navController.navigate("client_dashboard") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                }
            },
            onRegister = remember(navController) {
                { navController.navigate("register") }
            }
        )
    }
}
