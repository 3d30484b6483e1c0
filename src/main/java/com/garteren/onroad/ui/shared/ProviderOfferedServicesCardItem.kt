/*
 * Renders the provider offered services card as a lazy list entry; unlike the other card items it
 * takes only the view model and no user, and it adds a 24 dp gap after the card.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ProviderOfferedServicesCardItem(private val viewModel: ProfileViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProviderOfferedServicesCard(viewModel = viewModel)
        Spacer(modifier = Modifier.height(24.dp))
    }
}
