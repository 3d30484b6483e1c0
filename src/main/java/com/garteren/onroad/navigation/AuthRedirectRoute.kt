/*
 * Waits for the login state and role from MainViewModel, showing a centred spinner in the
 * meantime. It then sends the user to the provider dashboard, the client dashboard or the login
 * screen.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.MainViewModel
import com.garteren.onroad.ui.theme.AmberPrimary

internal class AuthRedirectRoute(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val isLoggedIn = mainViewModel.isLoggedIn.collectAsState()
        val userRole = mainViewModel.userRole.collectAsState()

        // The effect is keyed on both values, so it runs again when the role arrives after the
        // login state. A null login state starts no navigation and leaves the spinner showing.
        LaunchedEffect(isLoggedIn.value, userRole.value) {
            if (isLoggedIn.value == true) {
                // Only the exact role "provider" opens the provider dashboard. Any other non-null
                // role opens the client one, and a null role waits for the next change.
                if (userRole.value == "provider") {
                    navController.navigate("provider_dashboard") {
                        // Popping up to "home" inclusively drops that entry and everything above
                        // it, so back does not return here.
                        popUpTo("home") { inclusive = true }
                    }
                } else if (userRole.value != null) {
                    navController.navigate("client_dashboard") {
                        popUpTo("home") { inclusive = true }
                    }
                }
            } else if (isLoggedIn.value == false) {
                navController.navigate("login") {
                    popUpTo("home") { inclusive = true }
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B1326)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AmberPrimary)
        }
    }
}
