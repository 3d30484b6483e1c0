/*
 * Renders the provider wallet screen for a route, with a Hilt view model scoped to this back stack
 * entry. Routes that the screen emits go straight to navController.navigate. Logout clears state
 * through MainViewModel before it opens login.
 */
package com.garteren.onroad.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garteren.onroad.ui.MainViewModel
import com.garteren.onroad.ui.provider.WalletScreen
import com.garteren.onroad.ui.provider.WalletViewModel

class WalletDestination(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry
    ) {
        val viewModel: WalletViewModel = hiltViewModel()
        WalletScreen(
            onNavigate = { route -> navController.navigate(route) },
            onLogout = {
                mainViewModel.onLogout()
                navController.navigate("login") {
                    // popUpTo(0) removes the earlier entries, so back from login does not come
                    // back to the wallet.
                    popUpTo(0)
                }
            },
            viewModel = viewModel,
        )
    }
}
