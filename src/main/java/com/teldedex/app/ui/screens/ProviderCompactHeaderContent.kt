package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.Gold
import com.teldedex.app.ui.theme.MutedText

// Rating summary of the compact provider header: star, rating text and review count.
internal class ProviderCompactHeaderContent(
    private val provider: ServiceProvider,
    private val ratingText: String
) {
    /**
     * Operator invoke lets an instance be called like a composable function, e.g.
     * ProviderCompactHeaderContent(provider, ratingText)().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Null content description keeps screen readers from announcing the star; the
                // rating text beside it carries the meaning.
                Icon(Icons.Default.Star, null, Modifier.size(22.dp), Gold)
                // ratingText arrives already formatted; this class does no rounding or number
                // formatting.
                Text(
                    ratingText,
                    color = DarkText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // The count comes from completedJobs and is printed as is, so zero shows as "0
            // ulasan".
            Text(
                provider.completedJobs.toString() + " ulasan",
                color = MutedText,
                fontSize = 10.sp
            )
        }
    }

}
