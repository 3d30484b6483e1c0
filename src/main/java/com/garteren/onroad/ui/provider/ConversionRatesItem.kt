/*
 * Renders the token-conversion section of a lazy list item: a header framed by fixed spacers, then
 * a body chosen by the UiState given at construction. Success lists only the active conversions in
 * a left-aligned column, Loading shows a full-width amber progress bar, and every other state
 * shows the static table.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState

internal class ConversionRatesItem(
    private val conversionRates: UiState<List<TokenConversion>>,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(32.dp))
        SectionHeader(title = "Conversión de Tokens", badge = "TABLA")
        Spacer(modifier = Modifier.height(16.dp))
        // Copying the property into a local val lets the when smart-cast it, so rates.data is
        // reachable in the Success branch.
        when (val rates = conversionRates) {
            is UiState.Success -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With three rates of which one is inactive, two rows are drawn; an empty or
                    // all-inactive list leaves an empty column.
                    rates.data.filter { it.isActive }.forEach { conversion ->
                        ConversionRow(conversion = conversion)
                    }
                }
            }
            is UiState.Loading -> {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = AmberPrimary
                )
            }
            else -> StaticConversionTable()
        }
    }
}
