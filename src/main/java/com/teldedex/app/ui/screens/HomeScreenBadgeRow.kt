/*
 * Draws one lazy-list item as a full-width row of three badges: the formatted total balance, which
 * calls onOpenFinance; a reset badge; and a search badge, which calls onOpenSearch. The reset
 * badge writes fixed values into MutableState objects the caller owns, so any composable reading
 * those states recomposes with the cleared filters. Callers build the class with all the states
 * and callbacks, then invoke it inside a LazyItemScope.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.teldedex.app.data.AiServiceIntent
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.theme.LocalGreen

/** Row of quick actions on the home list: balance, reset all filters, search. */
internal class HomeScreenBadgeRow(
    private val totalAvailableBalance: Long,
    private val onOpenFinance: () -> Unit,
    private val cityFilter: MutableState<String>,
    private val districtFilter: MutableState<String>,
    private val villageFilter: MutableState<String>,
    private val onOpenSearch: () -> Unit,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val categoryDetail: MutableState<String>,
    private val radius: MutableState<String>,
    private val aiIntent: MutableState<AiServiceIntent?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Equal weights split the width left after the two 8dp gaps: in a 344dp row each badge
        // gets (344 - 16) / 3, about 109dp.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp),
            Alignment.CenterVertically
        ) {
            HomeActionBadge(
                "${toRupiahText(totalAvailableBalance)}",
                Icons.Default.LocalOffer,
                Color(0xFF087A43),
                Modifier.weight(1.0f),
                onOpenFinance
            )
            // Clears the search text and resets every filter to "Semua".
            val resetFilters = remember(cityFilter, districtFilter, villageFilter) {
                {
                    // remember rebuilds this lambda only when one of the three location state
                    // objects is swapped for another, not when their values change.
                    query.value = ""
                    category.value = "Semua"
                    categoryDetail.value = "Semua"
                    cityFilter.value = "Semua"
                    districtFilter.value = "Semua"
                    villageFilter.value = "Semua"
                    radius.value = "Semua"
                    // The AI intent is nullable, so it is cleared with null rather than "Semua".
                    aiIntent.value = null
                }
            }
            // Its label matches the reset value written into each filter.
            HomeActionBadge(
                "Semua",
                Icons.Default.Verified,
                LocalGreen,
                Modifier.weight(1.0f),
                resetFilters
            )
            HomeActionBadge(
                "Cari",
                Icons.Default.Search,
                Color(0xFF2EAD69),
                Modifier.weight(1.0f),
                onOpenSearch
            )
        }
    }
}
