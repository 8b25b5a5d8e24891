package com.teldedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground

@Composable
fun SponsorTermsScreen(
    padding: PaddingValues,
    onBack: () -> Unit,
    onAgree: () -> Unit
) {
    // Background is applied before the padding so it also fills the inset area. The inset padding
    // then keeps the list clear of the surrounding bars. The 20dp contentPadding sits inside the
    // scroll area, so it scrolls with the items instead of clipping them.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(softBackground)
            .padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            sponsorTermsItem1(onBack)
        }

        item {
            sponsorTermsItem2()
        }

        item {
            sponsorTermsItem3(onAgree)
        }

        item {
            sponsorTermsItem4()
        }
    }
}

@Composable
fun ProviderTermsScreen(
    padding: PaddingValues,
    onBack: () -> Unit,
    onAgree: () -> Unit
) {
    // Uses the same layout values as SponsorTermsScreen, so change both together to keep the two
    // terms screens matching.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(softBackground)
            .padding(padding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            providerTermsItem1(onBack)
        }

        item {
            providerTermsItem2()
        }

        item {
            providerTermsItem3(onAgree)
        }

        item {
            providerTermsItem4()
        }
    }
}

@Composable
internal fun ProviderTermSection(
    title: String,
    body: String
) {
    // The 5dp gap between title and body is tighter than the 14dp gap between list items, so each
    // heading reads as part of its own section.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = darkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(body, color = mutedText, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun SponsorTermSection(
    title: String,
    body: String
) {
    // Identical to ProviderTermSection, so keep the two in step.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = darkText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(body, color = mutedText, style = MaterialTheme.typography.bodyMedium)
    }
}
