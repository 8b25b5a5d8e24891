/*
 * Shows the affiliate summary that the caller passes in and, below it, the users referred under
 * the given token, split into sections by a period that filter chips select. The summary's loading
 * flag and error belong to the caller. The referred users are fetched here, once for each token,
 * on the IO dispatcher, and they keep a separate error text. The sections are rebuilt from the
 * fetched list and the chosen period on every recomposition, so changing the period never fetches
 * again.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.AffiliateSummary
import com.teldedex.app.model.ReferralUser
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.SectionTitle
import com.teldedex.app.ui.components.TitledList
import com.teldedex.app.ui.theme.MutedText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each label is the display text for one of the three history periods.
 */
private enum class ReferralHistoryPeriod(val label: String) {
    /**
     * The order of the entries matters: each ordinal picks the prefix length 10, 7 or 4 in the
     * grouping below, so reordering the entries would mix up the periods, and a fourth entry would
     * index past that list and throw.
     */
    DAILY("Harian"), MONTHLY("Bulanan"), YEARLY("Tahunan")
}

/**
 * The affiliate summary over the users who joined with the account's code, grouped by the day,
 * month or year of their last transaction.
 */
@Composable
fun ReferralUsersScreen(
    padding: PaddingValues,
    token: String,
    summary: AffiliateSummary?,
    isLoading: Boolean,
    error: String,
    onBack: () -> Unit
) {
    // Null means no successful fetch yet, which is different from an empty list. Only an empty
    // list shows the "no users yet" line.
    var users by remember { mutableStateOf<List<ReferralUser>?>(null) }
    // An empty string means no error. The screen only tests whether it is blank.
    var usersError by remember { mutableStateOf("") }
    // Held with plain remember, so the chosen period is kept only while this screen stays in
    // composition.
    var period by remember { mutableStateOf(ReferralHistoryPeriod.DAILY) }
    // Keyed on the token, so a new token cancels the running fetch and starts another. The
    // previous list stays on screen until the new result replaces it.
    LaunchedEffect(token) {
        // A failure is stored as text instead of being thrown. An exception without a message
        // falls back to the fixed Indonesian text.
        runCatching { withContext(Dispatchers.IO) { BackendApi.fetchReferralUsers(token) } }
            .onSuccess { users = it }
            .onFailure { usersError = it.message ?: "Pengguna referral gagal dimuat." }
    }
    // An ISO date's first 10, 7 or 4 characters name its day, month or year.
    val groups = users.orEmpty().groupBy { it.lastTransactionAt.take(listOf(10, 7, 4)[period.ordinal]).ifBlank { "Belum ada transaksi" } }
    // The groups computed above keep their keys in the order each key first appears in the fetched
    // list, not in date order. For example, MONTHLY has ordinal 1 and so takes 7 characters; a
    // user whose last transaction is blank lands in the "Belum ada transaksi" section. A string
    // shorter than the prefix is kept whole.
    TitledList(padding, "Pengguna Referral", onBack) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionTitle("Ringkasan Afiliasi")
                // The loading text, the summary rows and the error are tested separately, so more
                // than one of them can show at once.
                if (isLoading) Text("Memuat ringkasan...", color = MutedText)
                // With no summary, only the title and whatever loading or error text applies are
                // shown.
                summary?.let {
                    Text("Kode referral: ${it.referralCode}")
                    Text("Referral langsung: ${it.directCount} dari ${it.maxDirect}")
                    Text("Jaringan: ${it.downlines.size} pengguna, sampai ${it.maxDepth} level")
                    Text("Total komisi: ${it.totalCommission.toRupiahText()}", fontWeight = FontWeight.Bold)
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The arguments are passed by position: selected, onClick, then label. A tap only
                // writes the period, which regroups the users already loaded.
                ReferralHistoryPeriod.entries.forEach { FilterChip(period == it, { period = it }, { Text(it.label) }) }
            }
        }
        // Evaluates to false while users is still null, whether loading or after a failure, so
        // this line shows only after a successful fetch that returned nobody.
        if (users?.isEmpty() == true) item { Text("Belum ada pengguna yang memakai kode Anda.", color = MutedText) }
        if (usersError.isNotBlank()) item { Text(usersError, color = MaterialTheme.colorScheme.error) }
        // Each group adds a header item followed by one item per user, all in the same lazy list.
        groups.forEach { (key, group) ->
            item { SectionTitle(key) }
            items(group) { user ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative, so it has no content description; the name next to
                    // it carries the meaning.
                    Icon(Icons.Default.Person, contentDescription = null, tint = MutedText)
                    Column {
                        Text(user.name, fontWeight = FontWeight.SemiBold)
                        Text("${user.status} · ${user.orderCount} pesanan", color = MutedText, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
