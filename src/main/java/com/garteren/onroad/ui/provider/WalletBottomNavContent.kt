/*
 * Shows the shared bottom navigation with the "wallet" route key and the navigation callback.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.runtime.Composable

import com.garteren.onroad.ui.shared.OnRoadBottomNav

@Composable
internal fun WalletBottomNavContent(
    onNavigateNav: (String) -> Unit
) {
    OnRoadBottomNav("wallet", onNavigateNav)
}
