/*
 * Wraps each part of the provider dashboard's scaffold in a top-level composable. Most slots build
 * a *Content object from their arguments and invoke it in the same call, so the caller passes
 * State holders rather than plain values. The read* helpers unwrap those holders into plain
 * values. The tab helpers return lambdas typed as composable functions, which the tab row can take
 * as its indicator and tabs.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.CoroutineScope

// Scaffold slots of the provider dashboard, each handing on to the class that draws it, and
// readers of its state.

@Composable
internal fun ProviderDrawerSheet(
    onNavigateNav: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onLogout: () -> Unit
) {
    // Unlike the other slots, the drawer content is called directly rather than built and then
    // invoked. The Column stacks whatever it emits vertically.
    Column { WalletDrawerContent(onNavigateNav, scope, drawerState, onLogout) }
}

/**
 * The trailing () invokes the ProviderTopBarContent built from the same arguments, and that call
 * is what draws the bar. The object is rebuilt on every recomposition.
 */
@Composable
internal fun ProviderScaffoldTopBar(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onNavigateNav: (String) -> Unit,
    userState: State<UiState<User>>,
    walletState: State<UiState<WalletResponse>>
) = ProviderTopBarContent(scope, drawerState, onNavigateNav, userState, walletState)()

@Composable
internal fun ProviderScaffoldBottomBar(onNavigateNav: (String) -> Unit) = BottomNavContent(onNavigateNav)()

@Composable
internal fun ProviderScaffoldSnackbar(snackbarHostState: SnackbarHostState) = SnackbarContent(snackbarHostState)()

/**
 * The scaffold's inner padding is not a constructor argument. It goes to invoke, so the content
 * object receives it at call time, after the other eight values have been fixed.
 */
@Composable
internal fun ProviderScaffoldContent(
    padding: PaddingValues,
    onNavigateNav: (String) -> Unit,
    selectedTab: MutableIntState,
    tabs: List<String>,
    availableJobs: State<UiState<List<ServiceRequest>>>,
    userState: State<UiState<User>>,
    withdrawingQuote: MutableState<Pair<Int, Int>?>,
    quoteJob: MutableState<ServiceRequest?>,
    activeJobs: State<UiState<List<ServiceRequest>>>
) = ProviderDashboardContent(
    onNavigateNav, selectedTab, tabs, availableJobs, userState, withdrawingQuote, quoteJob, activeJobs
).invoke(padding)

/**
 * Reading intValue during composition subscribes the caller to tab changes, so it recomposes
 * whenever the selected index is written.
 */
internal fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

internal fun readAvailableJobs(state: State<UiState<List<ServiceRequest>>>) = state.value

internal fun readActiveJobs(state: State<UiState<List<ServiceRequest>>>) = state.value

/**
 * Yields an id only for a Success state with non-null data. Loading, Error or any other state
 * gives null. Example: Success with a user whose id is 7 gives 7, and Loading gives null.
 */
internal fun readUserId(userState: State<UiState<User>>): Int? = (userState.value as? UiState.Success)?.data?.id

// The *Content objects are called inside a lambda: the Compose compiler gives a class that implements a
// composable function type no Function bridge, so passing the object itself fails at run time.
internal fun providerTabIndicator(selectedTab: MutableIntState): @Composable (List<TabPosition>) -> Unit =
    { positions -> TabIndicatorContent(selectedTab)(positions) }

/**
 * Uses the same lambda wrapping as the indicator. TabRowContent is rebuilt with the current tabs
 * and selection each time the lambda runs.
 */
internal fun providerTabs(tabs: List<String>, selectedTab: MutableIntState): @Composable () -> Unit =
    { TabRowContent(tabs, selectedTab)() }
