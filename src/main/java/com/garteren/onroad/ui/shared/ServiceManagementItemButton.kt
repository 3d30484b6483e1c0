/*
 * Renders a check-mark icon button that submits one service's settings to the view model. It sends
 * the config id, the enabled flag and the price, each read through a helper at click time.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garteren.onroad.data.models.ProviderServiceConfig

class ServiceManagementItemButton(
    private val viewModel: ProfileViewModel,
    private val config: ProviderServiceConfig,
    private val isEnabled: MutableState<Boolean>,
    private val price: MutableState<String>
) {
    @Composable
    fun Content() {
        IconButton(onClick = {
            viewModel.updateProviderService(
                config.id,
                serviceManagementIsEnabled(isEnabled),
                serviceManagementPrice(price).toDoubleOrNull()
            )
        }) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
    }
}
