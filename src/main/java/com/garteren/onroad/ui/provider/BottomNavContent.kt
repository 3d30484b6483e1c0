/*
 * Wraps the bottom navigation bar as a composable lambda that always marks the provider dashboard
 * route as current and forwards taps.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.runtime.Composable
import com.garteren.onroad.ui.shared.OnRoadBottomNav

internal data class BottomNavContent(
    val onNavigateNav: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OnRoadBottomNav(
            currentRoute = "provider_dashboard",
            onNavigate = onNavigateNav,
        )
    }
}
