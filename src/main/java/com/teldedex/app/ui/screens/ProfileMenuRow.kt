/*
 * Draws one rounded, light-grey menu row that the profile screens reuse: a leading icon, a title
 * with an optional subtitle, and a trailing chevron, with the whole row tappable. The danger flag
 * swaps the green accent for the theme error colour on both the icon and the title.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

/** One tappable row of the profile screen: icon, title, subtitle and a chevron; danger paints it red. */
@Composable
fun ProfileMenuRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    // One tint drives the leading icon and, for danger rows, the title, so the two always match.
    val tint = if (danger) MaterialTheme.colorScheme.error else LocalGreen
    // Clip comes before background and clickable, so the fill and the press ripple follow the
    // rounded corners. Padding comes after clickable, so the padded area is tappable too. enabled
    // = false only blocks clicks and leaves the colours unchanged.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF4F8F5))
            .clickable(enabled = enabled, onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, color = if (danger) tint else DarkText, fontWeight = FontWeight.SemiBold)
            // A blank subtitle drops the second line entirely.
            if (subtitle.isNotBlank()) Text(subtitle, color = MutedText, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MutedText)
    }
}
