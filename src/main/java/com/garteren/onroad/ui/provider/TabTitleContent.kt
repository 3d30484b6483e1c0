/*
 * Shows a tab title in bold when the shared selectedTab value equals this tab's index and in
 * normal weight otherwise, so the bolding follows selection changes.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

internal data class TabTitleContent(
    val title: String,
    val index: Int,
    val selectedTab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = title,
            fontWeight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Normal
        )
    }
}
