package com.garteren.onroad.ui.client

import kotlinx.coroutines.flow.first

// Suspends until the session holds a non-empty token.
suspend fun DashboardViewModel.pollToken(): String? {
            // Never completes if no non-empty token ever arrives; cancel the caller to stop.
            return sessionManager.tokenFlow.first { !it.isNullOrEmpty() }
        }
