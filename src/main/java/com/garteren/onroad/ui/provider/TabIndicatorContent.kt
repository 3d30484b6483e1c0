/*
 * Draws the amber indicator line for a tab row, offset beneath whichever tab the shared
 * selectedTab value names.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.garteren.onroad.ui.theme.AmberPrimary

internal data class TabIndicatorContent(
    val selectedTab: MutableIntState,
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        // The positions list is indexed directly, so selectedTab must stay within 0 until the tab
        // count; with three tabs, value 2 places the line under the third.
        TabRowDefaults.SecondaryIndicator(
            modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
            color = AmberPrimary,
        )
    }
}
