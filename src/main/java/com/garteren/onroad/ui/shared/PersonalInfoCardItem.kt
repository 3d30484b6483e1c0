/*
 * Renders the personal info card as a lazy list entry, with the country list taken from a shared
 * state holder, then adds a 24 dp gap.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.User
import com.garteren.onroad.utils.UiState

class PersonalInfoCardItem(
    private val user: User,
    private val viewModel: ProfileViewModel,
    private val countriesState: State<UiState<List<Country>>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Any state other than UiState.Success yields an empty list, so the card draws at once
        // with no countries; reading .value here recomposes the item when the state changes.
        val countries = (countriesState.value as? UiState.Success)?.data ?: emptyList()
        PersonalInfoCard(
            user = user,
            countries = countries,
            viewModel = viewModel
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}
