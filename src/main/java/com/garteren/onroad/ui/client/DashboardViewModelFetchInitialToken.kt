package com.garteren.onroad.ui.client

import kotlinx.coroutines.flow.first

// Suspends until the session holds a non-empty token.
suspend fun DashboardViewModel.fetchInitialToken(): String? {
        // Null and empty tokens are skipped; never returns null despite the nullable type.
        return sessionManager.tokenFlow.first { !it.isNullOrEmpty() }
    }
