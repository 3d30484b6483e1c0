/*
 * Supplies a snackbar host bound to a shared SnackbarHostState, so messages shown through that
 * state elsewhere appear here as default Material snackbars.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal data class SnackbarContent(
    val snackbarHostState: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(
            hostState = snackbarHostState,
            snackbar = { data -> Snackbar(snackbarData = data) },
        )
    }
}
