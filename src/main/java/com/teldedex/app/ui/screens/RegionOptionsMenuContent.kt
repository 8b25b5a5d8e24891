package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldedex.app.data.RegionOption

// Dropdown content for the region field: one item per option; picking one reports it and closes the menu.
private class RegionOptionsMenuContent(
    private val options: List<RegionOption>,
    private val onSelected: (RegionOption) -> Unit,
    private val expanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        for (option in options) {
            // Keyed on the callback and option, so each item keeps one click lambda across
            // recompositions and gets a new one only when either changes.
            val onClick = remember(onSelected, option) {
                {
                    onSelected(option)
                    // Runs after the selection is reported, so the menu closes only once the
                    // choice is passed on.
                    expanded.value = false
                }
            }
            DropdownMenuItem(
                text = {
                    RegionOptionLabel(option)
                },
                onClick = onClick,
            )
        }
    }
}
