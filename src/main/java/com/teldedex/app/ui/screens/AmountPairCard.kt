/*
 * Draws two amounts in one white card. Each amount gets an equal-width column holding its label,
 * the rupiah figure and its note, and one column layout is run over a two-item list to draw both.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

/** A card with two amounts side by side, each with its label and a note; the first is green when highlighted. */
@Composable
internal fun AmountPairCard(
    firstLabel: String,
    firstNote: String,
    firstAmount: Long,
    secondLabel: String,
    secondNote: String,
    secondAmount: Long,
    highlightFirst: Boolean = true
) {
    // A white card with 12dp rounded corners and a 2dp shadow.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        // The two columns sit 12dp apart inside 14dp of padding, and each takes half the width
        // through weight(1f).
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each amount's three values are packed into a Triple and destructured, so one block
            // draws both columns; the index tells the first column from the second.
            listOf(Triple(firstLabel, firstNote, firstAmount), Triple(secondLabel, secondNote, secondAmount)).forEachIndexed { index, (label, note, amount) ->
                Column(Modifier.weight(1f)) {
                    // The label sits above the amount, in small muted text.
                    Text(label, color = MutedText, style = MaterialTheme.typography.bodySmall)
                    // Only index 0 can turn green, and only while highlightFirst is true; with
                    // highlightFirst false both amounts are dark, and the second is dark in every
                    // case.
                    Text(
                        amount.toRupiahText(),
                        color = if (index == 0 && highlightFirst) LocalGreen else DarkText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The note goes under the amount, in the same small muted style as the label.
                    Text(note, color = MutedText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
