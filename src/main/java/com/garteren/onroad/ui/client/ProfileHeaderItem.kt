/*
 * Adapts a provider profile header into a lazy list item, forwarding the provider, the navigation
 * callback and the current active request.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.ServiceRequest

internal class ProfileHeaderItem(
    private val provider: ProviderInfo,
    private val onNavigate: (String) -> Unit,
    private val activeRequest: State<ServiceRequest?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the state's value inside this composable makes it recompose when the active
        // request changes.
        ProfileHeaderSection(
            provider = provider,
            activeRequest = activeRequest.value,
            onNavigate = onNavigate
        )
    }
}
