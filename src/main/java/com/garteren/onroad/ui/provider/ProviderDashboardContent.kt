/*
 * Draws the provider dashboard body: a column padded by the caller's PaddingValues, holding a tab
 * row and, below it, a job list picked by the selected tab index. The class implements a
 * composable function type, so an instance can be passed wherever a content lambda taking
 * PaddingValues is expected. All state lives outside it. The callbacks write the chosen job or
 * quote pair into quoteJob and withdrawingQuote but never read them back. Tab 0 lists available
 * jobs with quote and withdraw actions, while tab 1 lists active jobs and navigates on click.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.User
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState
import kotlin.Pair

/**
 * Every constructor parameter is a state holder or callback owned by the caller, so this class
 * keeps no state of its own between compositions.
 */
internal class ProviderDashboardContent(
    private val onNavigateNav: (String) -> Unit,
    private val selectedTab: MutableIntState,
    private val tabs: List<String>,
    private val availableJobs: State<UiState<List<ServiceRequest>>>,
    private val userState: State<UiState<User>>,
    private val withdrawingQuote: MutableState<Pair<Int, Int>?>,
    private val quoteJob: MutableState<ServiceRequest?>,
    private val activeJobs: State<UiState<List<ServiceRequest>>>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The same selected index drives both the tab row and the content branch below, so
            // both stay in step.
            TabRow(
                selectedTabIndex = readSelectedTab(selectedTab),
                containerColor = Color(0xFF131B2E),
                contentColor = AmberPrimary,
                indicator = providerTabIndicator(selectedTab),
                tabs = providerTabs(tabs, selectedTab),
            )

            // Only indices 0 and 1 have a branch, so any other index shows the tab row with
            // nothing beneath it.
            when (readSelectedTab(selectedTab)) {
                0 -> {
                    val availableState = readAvailableJobs(availableJobs)
                    val userId = readUserId(userState)
                    // Marks the (request, quote) pair whose quote is being withdrawn
                    val onWithdrawQuote = remember {
                        { requestId: Int, quoteId: Int -> withdrawingQuote.value = requestId to quoteId }
                    }
                    // Held in remember so the same lambda instance is passed to JobsList on each
                    // recomposition.
                    val onQuoteJob = remember {
                        { job: ServiceRequest -> quoteJob.value = job }
                    }
                    // Withdrawing a quote here does not remove it directly; it only records the pair
                    // in withdrawingQuote, leaving the withdrawal to whatever observes that state.
                    JobsList(
                        uiState = availableState,
                        emptyMessage = "No hay servicios disponibles cerca de ti.",
                        providerId = userId,
                        onWithdraw = onWithdrawQuote,
                        onJobClick = onQuoteJob,
                    )
                }
                1 -> {
                    val activeState = readActiveJobs(activeJobs)
                    val userId = readUserId(userState)
                    // Keyed on onNavigateNav, so a new navigation callback yields a new lambda. A
                    // job with id 42 navigates to "active_job/42".
                    val onActiveJob = remember(onNavigateNav) {
                        { job: ServiceRequest -> onNavigateNav("active_job/${job.id}") }
                    }
                    // No onWithdraw is passed here, so active jobs get no withdraw action from
                    // this screen.
                    JobsList(
                        uiState = activeState,
                        emptyMessage = "No tienes trabajos activos en este momento.",
                        providerId = userId,
                        onJobClick = onActiveJob,
                    )
                }
            }
        }
    }
}
