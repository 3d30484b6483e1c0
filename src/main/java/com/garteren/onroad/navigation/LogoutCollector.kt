/*
 * Handles each logout event collected from a flow by sending the user to "login" with the back
 * stack cleared. It skips that step if the current route is already "login" or "register".
 */
package com.garteren.onroad.navigation

import android.util.Log
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class LogoutCollector(
    private val navController: NavHostController
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Log.d("NAV_DEBUG", "NavGraph: Received logoutEvent. Checking current route.")

        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // A null current route matches neither name, so it still leads to the login navigation.
        val isLoginOrRegister = currentRoute == "login" || currentRoute == "register"

        if (!isLoginOrRegister) {
            Log.d("NAV_DEBUG", "NavGraph: Executing hard logout navigation.")
            navController.navigate("login") {
                // Clearing the entire stack keeps Back from returning to screens that were open
                // before logout.
                popUpTo(0) { inclusive = true }
            }
        } else {
            Log.d("NAV_DEBUG", "NavGraph: Logout prevented (already on login/register).")
        }
    }
}
