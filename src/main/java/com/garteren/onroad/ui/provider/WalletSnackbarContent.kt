package com.garteren.onroad.ui.provider

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * Hosts snackbars for the wallet screen from the given state.
 */
@Composable
internal fun WalletSnackbarContent(
    snackbarHostState: SnackbarHostState
) {
    SnackbarHost(hostState = snackbarHostState)
}
