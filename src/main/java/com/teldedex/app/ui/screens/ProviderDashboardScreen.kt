package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.model.ProviderProfileForm
import com.teldedex.app.ui.components.EmptyState
import com.teldedex.app.ui.components.TitledList
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText

/** The provider's own services, reloaded on opening: add, edit, delete, and switch each on or off. */
@Composable
fun ProviderDashboardScreen(
    padding: PaddingValues,
    services: List<ProviderProfileForm>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onAddService: () -> Unit,
    onEditService: (ProviderProfileForm) -> Unit,
    onDeleteService: (ProviderProfileForm) -> Unit,
    onSetActive: (ProviderProfileForm, Boolean) -> Unit
) {
    LaunchedEffect(Unit) { onRefresh() }
    TitledList(padding, "Layanan Saya", onBack) {
        item {
            Button(onAddService, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)) {
                Text("Tambah Layanan")
            }
        }
        if (services.isEmpty()) item { EmptyState("Belum ada layanan. Tambahkan layanan pertamamu.") }
        items(services, key = { it.id }) { service ->
            Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(service.skill.ifBlank { service.productName }, fontWeight = FontWeight.Bold)
                    Text("${service.category} · ${service.price}", color = MutedText)
                    Text("Verifikasi: ${service.verificationStatus.ifBlank { "-" }}", color = MutedText)
                    Row(
                        Modifier.fillMaxWidth().toggleable(service.isProviderActive, onValueChange = { onSetActive(service, it) }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (service.isProviderActive) "Aktif" else "Nonaktif", Modifier.weight(1f))
                        Switch(service.isProviderActive, null)
                    }
                    Row {
                        TextButton({ onEditService(service) }) { Text("Ubah") }
                        TextButton({ onDeleteService(service) }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
}
