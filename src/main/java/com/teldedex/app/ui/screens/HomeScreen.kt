package com.teldedex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldedex.app.R
import com.teldedex.app.data.AiServiceIntent
import com.teldedex.app.data.HomeBanner
import com.teldedex.app.data.MarketplaceRepository
import com.teldedex.app.data.ServiceCategory
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.components.DataImage
import com.teldedex.app.ui.components.EmptyState
import com.teldedex.app.ui.components.ProviderCard
import com.teldedex.app.ui.components.SectionTitle
import com.teldedex.app.ui.displayDistance
import com.teldedex.app.ui.filterAndSortProviders
import com.teldedex.app.ui.matchesServiceCategory
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground

// One placeholder icon per shortcut, in the order of MarketplaceRepository.categories after "Semua".
private val SHORTCUT_ICONS = listOf(
    R.drawable.shortcut_rumah_tangga,
    R.drawable.shortcut_perbaikan,
    R.drawable.shortcut_tenaga,
    R.drawable.shortcut_pendamping,
    R.drawable.shortcut_transportasi,
    R.drawable.shortcut_belajar_umkm
)

/**
 * The dashboard: place, quick actions, banners, category shortcuts and the providers that match
 * the filters, nearest first.
 */
@Composable
fun HomeScreen(
    padding: PaddingValues,
    providers: List<ServiceProvider>,
    banners: List<HomeBanner>,
    categories: List<ServiceCategory>,
    locationLabel: String,
    userLatitude: Double?,
    userLongitude: Double?,
    userDistrictName: String,
    totalAvailableBalance: Long,
    query: MutableState<String>,
    category: MutableState<String>,
    categoryDetail: MutableState<String>,
    cityFilter: MutableState<String>,
    districtFilter: MutableState<String>,
    villageFilter: MutableState<String>,
    radius: MutableState<String>,
    aiIntent: MutableState<AiServiceIntent?>,
    onOpenFinance: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProvider: (ServiceProvider) -> Unit
) {
    val context = LocalContext.current
    // A shortcut takes the fetched category's icon when the backend names one.
    val shortcuts = remember(categories) {
        MarketplaceRepository.categories.drop(1).zip(SHORTCUT_ICONS) { label, icon ->
            DashboardShortcut(label, icon, categories.firstOrNull { it.name.matchesServiceCategory(label) }?.iconUrl.orEmpty(), label)
        }
    }
    val visibleProviders = filterAndSortProviders(
        providers, query.value, category.value, radius.value, userLatitude, userLongitude, userDistrictName
    ).filter { provider ->
        (categoryDetail.value == "Semua" || provider.categoryDetails.any { it.equals(categoryDetail.value, ignoreCase = true) }) &&
            (cityFilter.value == "Semua" || provider.cityName.equals(cityFilter.value, ignoreCase = true)) &&
            (districtFilter.value == "Semua" || provider.districtName.equals(districtFilter.value, ignoreCase = true)) &&
            (villageFilter.value == "Semua" || provider.villageName.equals(villageFilter.value, ignoreCase = true))
    }
    LazyColumn(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Column {
                Text("HoreHero", color = LocalGreen, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.LocationOn, null, Modifier.size(16.dp), tint = MutedText)
                    Text(locationLabel.ifBlank { "Lokasi belum tersedia" }, color = MutedText)
                }
            }
        }
        item {
            HomeScreenBadgeRow(
                totalAvailableBalance, onOpenFinance, cityFilter, districtFilter, villageFilter,
                onOpenSearch, query, category, categoryDetail, radius, aiIntent
            )(this)
        }
        if (banners.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(banners, key = { it.id.ifBlank { it.imageUrl } }) { banner ->
                        DataImage(
                            banner.imageUrl,
                            "Banner",
                            Modifier.width(280.dp).height(120.dp).clip(RoundedCornerShape(12.dp)).clickable(enabled = banner.targetUrl.isNotBlank()) {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.targetUrl)))
                            }
                        )
                    }
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(shortcuts, key = { it.label }) { shortcut ->
                    DashboardShortcutTile(shortcut, selected = category.value.matchesServiceCategory(shortcut.filterCategory)) {
                        // A second tap on the chosen category shows every category again.
                        category.value = if (category.value.matchesServiceCategory(shortcut.filterCategory)) "Semua" else shortcut.filterCategory
                        categoryDetail.value = "Semua"
                    }
                }
            }
        }
        item { SectionTitle(if (category.value == "Semua") "Penyedia di sekitarmu" else category.value) }
        if (visibleProviders.isEmpty()) {
            item { EmptyState() }
        } else {
            items(
                visibleProviders.size,
                key = HomeScreenIndexedKey({ provider: ServiceProvider -> "${provider.id}-${provider.providerSkillId}" }, visibleProviders),
                contentType = HomeScreenIndexedContentType(HomeScreenDefaultContentType, visibleProviders)
            ) { index ->
                val provider = visibleProviders[index]
                ProviderCard(provider, provider.displayDistance(userLatitude, userLongitude), onOpenProvider)
            }
        }
    }
}

@Composable
private fun DashboardShortcutTile(shortcut: DashboardShortcut, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(76.dp).clip(RoundedCornerShape(12.dp))
            .background(if (selected) LocalGreen.copy(alpha = .14f) else Color.Transparent)
            .clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (shortcut.iconUrl.isNotBlank()) {
            DataImage(shortcut.iconUrl, shortcut.label, Modifier.size(48.dp))
        } else {
            Image(painterResource(shortcut.drawableRes), shortcut.label, Modifier.size(48.dp))
        }
        Text(
            shortcut.label,
            color = if (selected) LocalGreen else DarkText,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

@Composable
internal fun HomeActionBadge(text: String, icon: ImageVector, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(10.dp), color = color) {
        Row(
            Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = Color.White)
            Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * Dashboard shortcut holding both a drawable resource id and an icon URL.
 */
private data class DashboardShortcut(
    val label: String,
    val drawableRes: Int,
    val iconUrl: String,
    val filterCategory: String
)
