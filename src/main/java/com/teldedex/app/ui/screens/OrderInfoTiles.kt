/*
 * Draws two order facts side by side as white rounded tiles of equal width, each with an icon next
 * to its label and value. OrderInfoTiles only splits the row and hands each fact with its
 * highlight flag to InfoTile, which chooses the colours.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

/** Two facts of an order side by side, each an icon over its label and value; a highlighted one is green. */
@Composable
internal fun OrderInfoTiles(
    firstIcon: ImageVector,
    firstLabel: String,
    firstValue: String,
    secondIcon: ImageVector,
    secondLabel: String,
    secondValue: String,
    firstHighlighted: Boolean = false,
    secondHighlighted: Boolean = false
) {
    // Both tiles take weight 1f, so they share the width equally after the 10 dp gap, whatever the
    // length of their text.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        InfoTile(firstIcon, firstLabel, firstValue, firstHighlighted, Modifier.weight(1f))
        InfoTile(secondIcon, secondLabel, secondValue, secondHighlighted, Modifier.weight(1f))
    }
}

@Composable
private fun InfoTile(icon: ImageVector, label: String, value: String, highlighted: Boolean, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = Color.White) {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The highlight flag turns the icon and the value green; otherwise the icon is muted
            // and the value dark. The label is muted either way.
            Icon(icon, null, Modifier.size(18.dp), tint = if (highlighted) LocalGreen else MutedText)
            Column {
                Text(label, color = MutedText, style = MaterialTheme.typography.bodySmall)
                // A blank value is shown as a dash, so a tile never appears empty.
                Text(value.ifBlank { "-" }, color = if (highlighted) LocalGreen else DarkText, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
