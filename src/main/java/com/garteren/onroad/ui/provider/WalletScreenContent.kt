/*
 * Builds the wallet screen: a scaffold with the top bar, bottom navigation and snackbar host,
 * around a body picked from the wallet load state. The caller owns every state holder. This code
 * reads the wallet and conversion-rate states, and it only sets the three dialog flags to true.
 * Closing and drawing the dialogs happen outside this code. When loading fails, a retry button
 * asks the view model to load the wallet again.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState

import kotlinx.coroutines.CoroutineScope

/**
 * Reading uiState.value and conversionRates.value during composition makes this body recompose
 * whenever either state changes.
 */
@Composable
internal fun WalletScreenScaffold(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: WalletViewModel,
    onNavigateNav: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    uiState: State<UiState<WalletResponse>>,
    conversionRates: State<UiState<List<TokenConversion>>>,
    showRechargeDialog: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
    showReceiveQRDialog: MutableState<Boolean>
) {
    // The Box takes the scaffold's paddingValues, so the body is laid out between the top and
    // bottom bars instead of under them.
    Scaffold(
        topBar = { WalletTopAppBar(scope, drawerState, viewModel) },
        bottomBar = { WalletBottomNavContent(onNavigateNav) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFF0B1326)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF131B2E),
                            Color(0xFF0B1326)
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Only Loading, Error and Success draw anything; any other UiState case falls into the
            // empty else branch and leaves the body blank.
            when (val state = uiState.value) {
                is UiState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = AmberPrimary
                    )
                }
                is UiState.Error -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = state.message,
                            color = Color.Red,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(16.dp)
                        )
                        // remember(viewModel) keeps one click lambda across recompositions and
                        // builds a new one only when a different view model instance is passed.
                        Button(
                            onClick = remember(viewModel) { { viewModel.loadWallet() } },
                            colors = ButtonDefaults.buttonColors(containerColor = AmberPrimary)
                        ) {
                            Text("Reintentar", fontWeight = FontWeight.Bold, color = Color.Black)
                        }
                    }
                }
                is UiState.Success -> {
                    // Conversion rates are handed over as a whole UiState, so the wallet body
                    // shows as soon as the wallet succeeds, even while rates are still loading or
                    // have failed.
                    val currentConversions = conversionRates.value

                    // These lambdas are remembered with no keys, so they keep writing to the
                    // MutableState objects received on first composition; the caller must keep
                    // passing those same holders.
                    val openRecharge = remember { { showRechargeDialog.value = true } }
                    val openTransfer = remember { { showTransferDialog.value = true } }
                    val openReceive = remember { { showReceiveQRDialog.value = true } }

                    WalletContent(
                        walletData = state.data,
                        conversions = currentConversions,
                        onRechargeClick = openRecharge,
                        onTransferClick = openTransfer,
                        onReceiveClick = openReceive
                    )
                }
                else -> {}
            }
        }
    }
}
