/*
 * Renders the provider configuration card for one user and the profile view model as a lazy list
 * entry, invoked like a function in an item scope, then adds a 24 dp gap.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.User

class ProviderConfigCardItem(
    private val user: User,
    private val viewModel: ProfileViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProviderConfigCard(user = user, viewModel = viewModel)
        Spacer(modifier = Modifier.height(24.dp))
    }
}
