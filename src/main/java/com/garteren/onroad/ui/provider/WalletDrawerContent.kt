/*
 * Builds the content of the provider drawer: a header, a Profile item that navigates to "profile",
 * and a Logout item that calls onLogout. After its action, each item closes the drawer by
 * launching a coroutine on the caller's scope. It uses a ColumnScope receiver, so it must be
 * called inside a column-based drawer sheet.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer sheet content: header plus profile and logout entries.
@Composable
internal fun ColumnScope.WalletDrawerContent(
    onNavigateNav: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onLogout: () -> Unit
) {
    // Leaves a 48dp gap at the top of the sheet, above the padded header text.
    Spacer(modifier = Modifier.height(48.dp))
    Text(
        text = "OnRoad Provider",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        modifier = Modifier.padding(24.dp)
    )

    NavigationDrawerItem(
        label = { Text("Profile") },
        selected = false,
        onClick = remember(onNavigateNav, scope, drawerState) {
            {
                onNavigateNav("profile")
                // close() is a suspend call, so it must run in a coroutine. Navigation fires
                // first, and the close animation runs while the new route loads.
                scope.launch { drawerState.close() }
                // Without this, the lambda would end with the Job returned by launch; with it, the
                // remembered lambda matches onClick's () -> Unit type.
                Unit
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent
        ),
        modifier = Modifier
    )
    NavigationDrawerItem(
        label = { Text("Logout") },
        selected = false,
        onClick = remember(onLogout, scope, drawerState) {
            {
                // onLogout runs before the close is launched, in the same order as the Profile
                // item.
                onLogout()
                scope.launch { drawerState.close() }
                Unit
            }
        },
        icon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = null
            )
        },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent
        ),
        modifier = Modifier
    )
}
