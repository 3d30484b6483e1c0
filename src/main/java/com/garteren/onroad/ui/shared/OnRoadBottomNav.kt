/*
 * Draws a four-item bottom navigation bar from a fixed list of route, label and icon entries. The
 * caller passes the route of its own screen and a callback. The bar maps that route to one entry,
 * highlights it, and calls back only for the other entries. In this document, the history and
 * profile screens call it with "history" and "profile" and pass navController.navigate as the
 * callback.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.garteren.onroad.ui.theme.AmberPrimary

/**
 * route is the string handed to onNavigate. label is used both as the visible text and as the
 * icon's content description.
 */
private data class BottomNavEntry(val route: String, val label: String, val icon: ImageVector)

/**
 * The order of this list is the left-to-right order of the items in the bar.
 */
private val bottomNavEntries = listOf(
    BottomNavEntry("home", "Inicio", Icons.Default.Home),
    BottomNavEntry("history", "Historial", Icons.Default.History),
    BottomNavEntry("wallet", "Billetera", Icons.Default.AccountBalanceWallet),
    BottomNavEntry("profile", "Perfil", Icons.Default.Person),
)

/**
 * The bottom bar shared by both roles. "home" goes through the auth redirect to the dashboard of
 * the user's role, so the dashboards count as "home". The current item does not navigate again.
 */
@Composable
fun OnRoadBottomNav(currentRoute: String, onNavigate: (String) -> Unit) {
    /**
     * For example, "client_dashboard" becomes "home", so Inicio is highlighted. A route that
     * matches no entry, such as a detail screen, highlights nothing, and then every item navigates
     * when tapped.
     */
    val selectedRoute = if (currentRoute == "provider_dashboard" || currentRoute == "client_dashboard") "home" else currentRoute
    NavigationBar(containerColor = Color(0xFF131B2E)) {
        bottomNavEntries.forEach { entry ->
            val selected = entry.route == selectedRoute
            NavigationBarItem(
                selected = selected,
                onClick = { if (!selected) onNavigate(entry.route) },
                icon = { Icon(entry.icon, contentDescription = entry.label) },
                label = { Text(entry.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFF0B1326),
                    selectedTextColor = AmberPrimary,
                    indicatorColor = AmberPrimary,
                    unselectedIconColor = Color.Gray,
                    unselectedTextColor = Color.Gray
                )
            )
        }
    }
}
