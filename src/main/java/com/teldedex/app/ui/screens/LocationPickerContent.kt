package com.teldedex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground

/**
 * Renders the location picker from state holders the caller owns. Each one is read and written
 * through its MutableState, so the caller sees every change and a new instance is built for a new
 * map URL.
 */
internal class LocationPickerContent(
    private val onSend: (Double, Double, String) -> Unit,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val isLocating: MutableState<Boolean>,
    private val locationMessage: MutableState<String>,
    private val selectedLatitude: MutableState<Double?>,
    private val selectedLongitude: MutableState<Double?>,
    private val query: MutableState<String>,
    private val mapUrl: String?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Kirim lokasi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Hands the permission launcher and every state holder to readCurrentLocation, so
                // a location lookup can update the busy flag, message, coordinates and query shown
                // here.
                IconButton(
                    onClick = {
                        readCurrentLocation(
                            context,
                            permissionLauncher,
                            fusedLocationClient,
                            isLocating,
                            locationMessage,
                            selectedLatitude,
                            selectedLongitude,
                            query
                        )
                    }
                ) {
                    Icon(Icons.Default.MyLocation, contentDescription = "Lokasi saat ini", tint = localGreen)
                }
            }
            // Shared by the search field and the send button so their corners match.
            val chatLocationShape = RoundedCornerShape(8.dp)
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cari Lokasi Admin") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = chatLocationShape
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .background(softBackground, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A map preview appears only when a URL is supplied. Otherwise a placeholder shows
                // the lookup status.
                if (mapUrl != null) {
                    AsyncImage(
                        model = mapUrl,
                        contentDescription = "Preview peta lokasi",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, tint = localGreen, modifier = Modifier.size(34.dp))
                        // Switches to the in-progress text while isLocating is true.
                        Text(
                            if (isLocating.value) "Membaca GPS..." else "Lokasi belum tersedia",
                            color = darkText,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            locationMessage.value,
                            color = mutedText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // Always shown under the preview and capped at two lines.
            Text(
                locationMessage.value,
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Sending needs both selected coordinates, and is enabled only with them. A blank query
            // falls back to a default label.
            Button(
                onClick = {
                    selectedLatitude.value?.let { lat ->
                        selectedLongitude.value?.let { lng ->
                            onSend(lat, lng, query.value.ifBlank { "Lokasi Anda saat ini" })
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedLatitude.value != null && selectedLongitude.value != null && !isLocating.value,
                shape = chatLocationShape,
                colors = ButtonDefaults.buttonColors(containerColor = localGreen)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Kirim Lokasi")
            }
        }
    }
}

/**
 * Reads the device's current GPS fix into the selected coordinates, asking for the location
 * permission first when it is missing. A fix clears the admin-location search, so the place goes
 * out as the current location.
 */
private fun readCurrentLocation(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    fusedLocationClient: FusedLocationProviderClient,
    isLocating: MutableState<Boolean>,
    locationMessage: MutableState<String>,
    selectedLatitude: MutableState<Double?>,
    selectedLongitude: MutableState<Double?>,
    query: MutableState<String>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        locationMessage.value = "Izinkan akses lokasi, lalu ketuk lagi."
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        return
    }
    isLocating.value = true
    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        .addOnSuccessListener { location ->
            if (location == null) {
                locationMessage.value = "GPS belum mendapat lokasi. Coba lagi."
            } else {
                selectedLatitude.value = location.latitude
                selectedLongitude.value = location.longitude
                query.value = ""
                locationMessage.value = "Lokasi GPS: ${location.latitude}, ${location.longitude}"
            }
        }
        .addOnFailureListener { locationMessage.value = it.message ?: "GPS gagal dibaca." }
        .addOnCompleteListener { isLocating.value = false }
}
