/*
 * Renders one Tab per title, using each title's list index as its identity in the shared
 * selectedTab state.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal data class TabRowContent(
    val tabs: List<String>,
    val selectedTab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A click writes that index into selectedTab, which recomposes this row, each title's font
        // weight and any other composable reading the same state.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTab.intValue == index,
                onClick = { selectedTab.intValue = index },
                text = {
                    TabTitleContent(
                        title = title,
                        index = index,
                        selectedTab = selectedTab
                    )()
                },
            )
        }
    }
}
