/*
 * Builds the provider screen's top bar from observed user and wallet state, reading both State
 * values inside invoke so the bar recomposes when either changes.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class ProviderTopBarContent(
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val onNavigateNav: (String) -> Unit,
    val userState: State<UiState<User>>,
    val walletState: State<UiState<WalletResponse>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Balance stays null unless the wallet state is Success; the menu button opens the drawer
        // inside scope because DrawerState.open() suspends while animating.
        ProviderTopBar(
            userState = userState.value,
            tokenBalance = (walletState.value as? UiState.Success)?.data?.wallet?.balance,
            onOpenMenu = { scope.launch { drawerState.open() } },
            onProfileClick = { onNavigateNav("profile") },
        )
    }
}
