/*
 * Wraps the splash view and gives it the callback it runs when it finishes.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.shared.SplashScreenView

/**
 * Shows the splash, then goes to "home",
 * removing this screen from the stack.
 */
internal class SplashDestination(
    private val navController: NavHostController
) {

    @Composable
    fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // Keying remember on the controller keeps one lambda across recompositions, so the view
        // keeps getting the same callback.
        val onSplashFinished = remember(navController) {
            {
                navController.navigate("home") {
                    // Only entries up to and including "splash" are removed, so any entries
                    // beneath it stay on the stack under "home".
                    popUpTo("splash") { inclusive = true }
                }
            }
        }

        SplashScreenView(onSplashFinished)
    }
}
