/*
 * Passed to a flow's collect, it logs each emitted string and then hands it to the navigation
 * callback, in emission order.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

class NavigationCollector(
    private val onNavigateNav : (String) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d("ONROAD_DEBUG", "Dashboard NAVIGATION EVENT: Navigating to $value")
        onNavigateNav.invoke(value)
    }
}
