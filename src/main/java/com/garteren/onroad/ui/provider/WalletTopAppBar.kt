/*
 * Renders the wallet top bar with a fixed dark container colour. The menu icon opens the drawer by
 * launching the suspend open() on the given scope. The refresh action asks the view model to
 * reload the wallet and the conversion rates. Passing no scroll behaviour keeps the bar fixed
 * while content scrolls.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top bar with a menu button that opens the drawer and a refresh action.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WalletTopAppBar(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: WalletViewModel
) {
    // Only the container colour is overridden; the title and icon colours keep their
    // TopAppBarDefaults values.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color(0xFF131B2E)
    )

    TopAppBar(
        title = { Text("Wallet") },
        navigationIcon = {
            IconButton(
                onClick = remember(scope, drawerState) {
                    {
                        // open() suspends while the drawer animates, so it is launched instead of
                        // called directly from the click handler.
                        scope.launch { drawerState.open() }
                        Unit
                    }
                },
                content = { Icon(imageVector = Icons.Default.Menu, contentDescription = null) },
                modifier = Modifier
            )
        },
        actions = {
            IconButton(
                onClick = remember(viewModel) {
                    {
                        // Both reloads are started one after the other from a single tap, and
                        // nothing here waits for either to finish.
                        viewModel.loadWallet()
                        viewModel.loadConversionRates()
                    }
                },
                content = { Icon(imageVector = Icons.Default.Refresh, contentDescription = null) },
                modifier = Modifier
            )
        },
        colors = colors,
        scrollBehavior = null,
    )
}
