/*
 * Shared Compose pieces for showing service providers. A clickable provider card is built from
 * Avatar, VerifiedBadge and RatingRow, and two buttons open a WhatsApp chat with a prefilled
 * message. The image helpers first try to decode an inline base64 data URI on the device and
 * otherwise hand the string to Coil to load. The rest are small text, chip, empty-state and
 * titled-list layouts. Click lambdas and decoded bitmaps are kept with remember, keyed on their
 * inputs, so they are rebuilt only when those inputs change.
 */
package com.teldedex.app.ui.components

import android.content.Intent
import android.net.Uri
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.toRupiahDisplay
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.gold
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground
import com.teldedex.app.ui.theme.trustBlue

@Composable
fun ProviderCard(provider: ServiceProvider, displayDistance: String = provider.distance, onOpenProvider: (ServiceProvider) -> Unit) {
    // Keying on both the callback and the provider gives a stable lambda across recompositions. A
    // new one is made only when either key changes, so the click never reports an old provider.
    val openProvider = remember(onOpenProvider, provider) { { onOpenProvider(provider) } }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = openProvider),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(provider.name, photoUri = provider.photoUri)
                Spacer(Modifier.width(12.dp))
                // The weight lets the name and skill column take whatever width is left after the
                // avatar and the distance, so the distance text keeps its full single line.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            provider.name,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        // When the provider is not verified this adds nothing, not even the
                        // spacer, so the name uses the whole row.
                        VerifiedBadge(provider.verified)
                    }
                    Text(
                        provider.skill,
                        color = mutedText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Shows displayDistance, which defaults to provider.distance. A caller can pass a
                // distance computed some other way without changing the provider.
                Text(
                    displayDistance,
                    color = localGreen,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
            RatingRow(provider)
            Text(provider.schedule, color = mutedText, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun WhatsAppButton(provider: ServiceProvider, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The message and link are built only when the button is tapped. The remembered lambda is
    // rebuilt when the provider or context changes.
    val onClick: () -> Unit = remember(provider, context) {
        {
            val message = "Halo ${provider.name}, saya menemukan profil Anda di HOREHERO."
            // Only the message is percent-encoded for the query string. The phone number goes into
            // the path exactly as stored.
            val url = "https://wa.me/${provider.phone}?text=${Uri.encode(message)}"
            // ACTION_VIEW on the chat link lets the system pick the app that handles it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = localGreen),
        shape = RoundedCornerShape(8.dp)
    ) {
        Text("Chat WhatsApp")
    }
}

@Composable
fun WhatsAppOrderButton(phone: String, providerName: String, need: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val onClick: () -> Unit =
        remember(phone, providerName, need, context) {
            {
                // Same as WhatsAppButton, except the caller's need text is added after the
                // greeting. That lets the chat carry the order details, and the remember keys
                // include need so edited text is picked up.
                val message = "Halo $providerName, saya sudah membuat pesanan di HOREHERO: $need"
                val url = "https://wa.me/$phone?text=${Uri.encode(message)}"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = localGreen),
        shape = RoundedCornerShape(8.dp)
    ) {
        Text("Kirim pesanan via WhatsApp")
    }
}

@Composable
fun RatingRow(provider: ServiceProvider) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Star, null, Modifier.size(18.dp), tint = gold)
        // Rating and completedJobs are printed with Kotlin's default toString, with no rounding or
        // formatting.
        Text(" ${provider.rating} - ${provider.completedJobs} pekerjaan")
        // The weighted spacer pushes the price, formatted by toRupiahDisplay, to the right edge.
        Spacer(Modifier.weight(1f))
        Text(toRupiahDisplay(provider.price), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Avatar(seed: String, size: Int = 48, photoUri: String? = null) {
    // Keyed only on photoUri, so a large base64 string is decoded once per distinct URI and not on
    // every recomposition.
    val bitmap = remember(photoUri) { photoUri?.toImageBitmapOrNull() }
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(localGreen.copy(alpha = .14f)),
        contentAlignment = Alignment.Center
    ) {
        // The order matters: an inline image that decoded wins. Any other non-blank URI, including
        // a data URI that failed to decode, goes to AsyncImage. Only a null or blank URI falls
        // back to the first character of seed, so "Budi" shows "B" and an empty seed shows an
        // empty text.
        when {
            bitmap != null -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Foto profil",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
            !photoUri.isNullOrBlank() -> {
                AsyncImage(
                    model = photoUri,
                    contentDescription = "Foto profil",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
            else -> Text(seed.take(1), color = localGreen, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun DataImage(
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Same decode-first rule as Avatar. There is no initial-letter fallback here, so a null
    // imageUrl is passed straight to AsyncImage as its model.
    val bitmap = remember(imageUrl) { imageUrl?.toImageBitmapOrNull() }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    } else {
        AsyncImage(model = imageUrl, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    }
}

// Decodes a "data:image/...;base64," URI into a bitmap; anything else yields null.
fun String.toImageBitmapOrNull(): ImageBitmap? = runCatching {
    // The marker can sit anywhere in the string. For "data:image/png;base64,…" it is found at
    // index 15, and the payload starts at 15 + 7 = 22.
    val marker = "base64,"
    val index = indexOf(marker)
    if (!startsWith("data:image") || index < 0) null
    else {
        val base64 = substring(index + marker.length)
        // runCatching turns a malformed payload, which makes Base64.decode throw, into a null
        // result and not a crash.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // BitmapFactory returns null for bytes that are not a known image format. The safe call
        // carries that null through.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
}.getOrNull()

@Composable
fun VerifiedBadge(verified: Boolean) {
    if (verified) {
        // The spacer is inside the check so unverified providers get no stray gap after the name.
        Spacer(Modifier.width(4.dp))
        Icon(
            Icons.Default.Verified,
            contentDescription = "Terverifikasi",
            modifier = Modifier.size(18.dp),
            tint = trustBlue
        )
    }
}

@Composable
fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
fun FilterChipText(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state swaps the colours: green with white text when selected, white with dark
    // text when not. Elevation is zero so the chips lie flat.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = if (selected) localGreen else Color.White, contentColor = if (selected) Color.White else darkText),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        elevation = ButtonDefaults.buttonElevation(0.dp)
    ) { Text(text) }
}

@Composable
fun InfoRow(label: String, value: String) {
    Column {
        Text(label, color = mutedText, style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun EmptyState(message: String = "Belum ada penyedia di radius ini. Coba perluas radius atau pilih kategori lain.") {
    // The default message covers the common case of no providers inside the chosen radius, and
    // callers can pass their own.
    Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Text(message, Modifier.padding(18.dp), color = mutedText)
    }
}

/** A page of its own: Back and the title over a list of the content's items. */
@Composable
fun TitledList(padding: PaddingValues, title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // Background comes before padding in the chain, so the soft colour also fills the area of the
    // passed padding. The list itself is inset by that padding, plus 16 dp of content padding.
    LazyColumn(
        Modifier.fillMaxSize().background(softBackground).padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The back button and title are the first lazy item, so they scroll away with the list and
        // do not stay pinned.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        }
        // The caller's items are added after the header item, so they always appear below it.
        content()
    }
}
