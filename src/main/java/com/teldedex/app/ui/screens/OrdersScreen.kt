/*
 * Shows the order lists for consumers and providers and the screens reached from them.
 * OrdersScreen keeps the selection, complaint target, filters and finance range in remembered
 * states, and each composition looks up the selected order, the complaint order and the visible
 * list again by id from the orders passed in. A complaint target replaces the whole screen with
 * the complaint form, and a selected order replaces the list with its detail. Otherwise PROVIDER
 * mode adds the balance card and finance summary above the filter chips and cards. The shared
 * filter matcher, the finance date window and the helpers that turn picked photos into JPEG data
 * URLs sit here too.
 */
package com.teldedex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldedex.app.model.OrderComplaintDraft
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.finance
import com.teldedex.app.model.providerNetRevenue
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.DataImage
import com.teldedex.app.ui.components.EmptyState
import com.teldedex.app.ui.components.InfoRow
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import java.io.ByteArrayOutputStream
import java.util.Calendar

/**
 * The consumer's orders, or in PROVIDER mode the incoming orders under the balance and the finance
 * summary: a filtered list, and the detail of the order tapped.
 */
@Composable
fun OrdersScreen(
    padding: PaddingValues,
    orders: List<ServiceOrder>,
    mode: OrdersMode,
    onBack: () -> Unit,
    onUpdateOrder: (ServiceOrder) -> Unit,
    onPayOrder: (ServiceOrder) -> Unit,
    onSendOrderWorkOtp: (ServiceOrder, String, (Result<String>) -> Unit) -> Unit,
    onVerifyOrderWorkOtp: (ServiceOrder, String, String, (Result<ServiceOrder>) -> Unit) -> Unit,
    onUploadOrderCompletionPhoto: (ServiceOrder, String, Int, (Result<String>) -> Unit) -> Unit,
    onDeleteOrder: (String) -> Unit,
    onOpenChat: (ServiceOrder) -> Unit,
    onOpenSupportChat: (ServiceOrder) -> Unit,
    providerBalance: ProviderBalance,
    providerBalanceMessage: String,
    onWithdraw: () -> Unit,
    onSubmitComplaint: (ServiceOrder, OrderComplaintDraft, (Result<String>) -> Unit) -> Unit
) {
    // Null shows the list. The id is kept rather than the order, so the detail follows updated
    // copies of the order and falls back to the list once the id is gone from orders.
    val selectedOrderId = remember { mutableStateOf<String?>(null) }
    // The order an issue is being reported for.
    val complaintOrderId = remember { mutableStateOf<String?>(null) }
    // Each mode keeps its own filter, and the finance summary keeps its own range; all survive
    // recomposition but start over when the screen leaves composition.
    val consumerFilter = remember { mutableStateOf(ConsumerOrderFilter.ALL) }
    val providerFilter = remember { mutableStateOf(ProviderOrderFilter.ALL) }
    val financeRange = remember { mutableStateOf(FinanceRange.DAY) }
    val selectedOrder = orders.firstOrNull { it.id == selectedOrderId.value }
    // Passing the enum name lets one matcher serve both filter enums.
    val filter = if (mode == OrdersMode.CONSUMER) consumerFilter.value.name else providerFilter.value.name
    val visibleOrders = orders.filter { it.matchesFilter(filter) }
    // Checked before anything else is drawn: while the id matches an order, only the complaint
    // form is shown, and the early return skips the list.
    val complaintOrder = orders.firstOrNull { it.id == complaintOrderId.value }
    if (complaintOrder != null) {
        OrderComplaintScreen(padding, complaintOrder, mode == OrdersMode.PROVIDER, { complaintOrderId.value = null }) { draft, onResult ->
            onSubmitComplaint(complaintOrder, draft) { result ->
                onResult(result)
                // Only a successful submission closes the form; on failure it stays open with its
                // fields, and onResult gives the form the outcome either way.
                if (result.isSuccess) complaintOrderId.value = null
            }
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            OrdersHeaderItem(
                mode, orders, orders.count { it.matchesFilter("DONE") }, orders.count { it.matchesFilter("ACTIVE") },
                onBack, selectedOrder, selectedOrderId
            )
        }
        // With an order selected, only the header, the detail and the item that clears the
        // selection are emitted; return@LazyColumn ends the builder, so balance, filters and cards
        // are skipped.
        if (selectedOrder != null) {
            item {
                OrdersItemContent(
                    mode, selectedOrder, onUpdateOrder, onPayOrder, onDeleteOrder, selectedOrderId, onOpenChat,
                    complaintOrderId, onSendOrderWorkOtp, onVerifyOrderWorkOtp, onUploadOrderCompletionPhoto, onOpenSupportChat
                )(this)
            }
            item { ClearSelectedOrderItem(selectedOrderId) }
            return@LazyColumn
        }
        if (mode == OrdersMode.PROVIDER) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AmountPairCard(
                        "Saldo Tersedia", "Bisa ditarik", providerBalance.availableBalance,
                        "Saldo Ditahan", "Pesanan belum selesai", providerBalance.heldBalance
                    )
                    Button(onWithdraw, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)) {
                        Text("Tarik Dana")
                    }
                    // A message from the caller about the balance, hidden while blank.
                    if (providerBalanceMessage.isNotBlank()) Text(providerBalanceMessage, color = MutedText)
                }
            }
            item {
                // Recomputed on every composition from createdAt, so switching the range refilters
                // at once; WEEK, for example, keeps orders from midnight six days back onward.
                val rangeOrders = orders.inFinanceRange(financeRange.value)
                // Revenue is providerNetRevenue over all orders in range; the three counts split
                // that same range by status, and the DONE orders are passed on as a list.
                FinanceSummary(
                    "Ringkasan Keuangan", rangeOrders.providerNetRevenue().toRupiahText(),
                    rangeOrders.count { it.matchesFilter("DONE") }, rangeOrders.count { it.matchesFilter("ACTIVE") },
                    rangeOrders.count { it.matchesFilter("CANCELED") }, rangeOrders.filter { it.matchesFilter("DONE") },
                    financeRange.value
                ) { financeRange.value = it }
            }
        }
        item {
            if (mode == OrdersMode.CONSUMER) ConsumerFilterSection(consumerFilter)(this) else ProviderFilterSection(providerFilter)(this)
        }
        // An empty filtered list adds the placeholder, and the items call below then adds nothing.
        if (visibleOrders.isEmpty()) item { EmptyState("Belum ada pesanan.") }
        // Items are keyed by order id, so ids must be unique within the visible list for the lazy
        // list to accept them.
        items(
            visibleOrders.size,
            key = ItemKeyAt({ order: ServiceOrder -> order.id }, visibleOrders),
            contentType = ItemContentTypeAt(NoContentType, visibleOrders)
        ) { index ->
            val order = visibleOrders[index]
            // Card taps write into selectedOrderId or complaintOrderId through the action objects,
            // which switches this screen to the detail or to the complaint form on the next
            // composition.
            OrderCard(
                order, mode, SelectOrderAction(order, selectedOrderId), onUpdateOrder, onPayOrder, onDeleteOrder,
                onOpenChat, SetComplaintOrderAction(complaintOrderId)
            )
        }
    }
}

// The reasons a consumer can give for cancelling, as (code, label).
private val CANCELLATION_REASONS = listOf(
    "schedule_changed" to "Jadwal saya berubah", "found_other" to "Sudah dapat penyedia lain",
    "price" to "Harga tidak sesuai", "other" to "Alasan lain"
)

/**
 * Reports an issue with an order (consumer) or asks the consumer about it (provider): the order,
 * the form, the reason and the submit button. A reschedule needs no refund account; the other side
 * answers in the order's chat.
 */
@Composable
private fun OrderComplaintScreen(
    padding: PaddingValues,
    order: ServiceOrder,
    providerInitiated: Boolean,
    onBack: () -> Unit,
    onSubmit: (OrderComplaintDraft, (Result<String>) -> Unit) -> Unit
) {
    // Back leaves the form without submitting; what was typed is lost when the form leaves
    // composition.
    BackHandler(onBack = onBack)
    // Provider reports start as a provider reschedule and consumer reports as a reschedule; type
    // is handed to the card below as a mutable state.
    val type = remember { mutableStateOf(if (providerInitiated) "provider_reschedule" else "reschedule") }
    // Four text states are created once and destructured from the list; the refund account fields
    // start empty.
    val (bankName, holderName, accountNumber, accountConfirmation) = remember { List(4) { mutableStateOf("") } }
    val (requestedDate, requestedTime, reasonCode, reasonText) = remember { List(4) { mutableStateOf("") } }
    val showConfirmation = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val reasonExpanded = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().background(SoftBackground).padding(padding),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { OrdersTitleBar("Laporkan Kendala", onBack) }
        item { with(OrderComplaintItem(order, providerInitiated)) { Content() } }
        item {
            // onSubmit goes to this card item, not to the submit item below; both share
            // submitting, showConfirmation and feedback.
            OrderComplaintCardItem(
                providerInitiated, type, bankName, holderName, accountNumber, onSubmit, showConfirmation, submitting,
                requestedDate, requestedTime, reasonCode, reasonText, feedback
            )
        }
        // The account confirmation field appears only for a consumer and only for a type other
        // than reschedule.
        if (!providerInitiated && type.value != "reschedule") item { ComplaintField("Ulangi nomor rekening", accountConfirmation, KeyboardType.Number) }
        item {
            // A user cancellation picks one of the listed reasons; every other type gets a
            // free-text reason with an amount passed alongside.
            if (type.value == "user_cancellation") ReasonSectionItem(reasonExpanded, CANCELLATION_REASONS, reasonCode, reasonText)(this)
            else ReasonTextItem(type, order.finance().grossAmount * 3 / 10, reasonText)(this)
        }
        item {
            // The submit item receives every field state, so it reads the whole draft as it stands
            // at the moment of pressing.
            OrderComplaintSubmitItem(
                type, providerInitiated, submitting, requestedDate, requestedTime, reasonText, reasonCode, bankName, holderName,
                accountNumber, accountConfirmation, feedback, showConfirmation
            )
        }
        // Feedback, when set, is shown in the theme's error colour below the submit button.
        feedback.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    }
}

/** A titled white card around a part of a form. */
@Composable
internal fun SectionBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The inner fillMaxWidth widens the card to its parent; the content runs in a column spaced 8
    // dp below the bold title.
    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = DarkText, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

// The filter entries of both modes share their names: ALL, ACTIVE, DONE and CANCELED.
private fun ServiceOrder.matchesFilter(filterName: String) = when (filterName) {
    "ACTIVE" -> status.isInProgress
    "DONE" -> status == OrderStatus.DONE
    "CANCELED" -> status == OrderStatus.CANCELLED
    else -> true
}

/** The orders made from the start of today (DAY), of the last 7 days (WEEK) or of the last 30 days (MONTH) on. */
internal fun List<ServiceOrder>.inFinanceRange(range: FinanceRange, now: Long = System.currentTimeMillis()): List<ServiceOrder> {
    // The window starts at local midnight today in the default time zone and then steps back 0, 6
    // or 29 days, so WEEK covers today plus the six days before it.
    val start = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Stepping back by DAY_OF_YEAR crosses month and year ends, since Calendar.add adjusts the
        // larger fields too.
        add(Calendar.DAY_OF_YEAR, -when (range) { FinanceRange.DAY -> 0; FinanceRange.WEEK -> 6; FinanceRange.MONTH -> 29 })
    }.timeInMillis
    // createdAt is compared as epoch milliseconds, and an order made exactly at the start instant
    // is included.
    return filter { it.createdAt >= start }
}

/**
 * These helpers only read or write the given state; a write recomposes whatever reads that state.
 */
internal fun setSelectedOrderId(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setComplaintOrderId(state: MutableState<String?>, id: String) {
    state.value = id
}

internal fun readConsumerFilter(state: MutableState<ConsumerOrderFilter>) = state.value

internal fun setConsumerFilter(state: MutableState<ConsumerOrderFilter>, value: ConsumerOrderFilter) {
    state.value = value
}

internal fun readProviderFilter(state: MutableState<ProviderOrderFilter>) = state.value

internal fun setProviderFilter(state: MutableState<ProviderOrderFilter>, value: ProviderOrderFilter) {
    state.value = value
}

@Composable
internal fun ConsumerOrdersHeader(total: Int, completed: Int, active: Int, onBack: () -> Unit, showingList: Boolean) {
    Column {
        OrdersTitleBar("Pesanan Saya", onBack)
        if (showingList) Text("$total pesanan · $completed selesai · $active aktif", color = MutedText)
    }
}

@Composable
internal fun ProviderOrdersHeader(onBack: () -> Unit) = OrdersTitleBar("Pesanan Masuk", onBack)

@Composable
private fun OrdersTitleBar(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = DarkText) }
        Text(title, color = DarkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun ConsumerOrderFilters(selected: ConsumerOrderFilter, onSelected: (ConsumerOrderFilter) -> Unit) {
    // One chip per entry in declaration order, keyed by its name; a chip is selected when its
    // entry equals the selected one.
    val filters = ConsumerOrderFilter.entries
    FilterChipRow(
        filters.size,
        consumerOrderFilterKeyAt({ filter: ConsumerOrderFilter -> filter.name }, filters),
        consumerOrderFilterContentTypeAt(consumerOrderFiltersDefaultContentType, filters)
    ) { index ->
        val filter = filters[index]
        OrderFilterChip(filter.label, filter.icon, filter == selected, consumerOrderFilterSelect(onSelected, filter))
    }
}

@Composable
internal fun ProviderOrderFilters(selected: ProviderOrderFilter, onSelected: (ProviderOrderFilter) -> Unit) {
    // Works like the consumer row, but over the provider entries.
    val filters = ProviderOrderFilter.entries
    FilterChipRow(
        filters.size,
        ProviderOrderFiltersKeyLookup({ (it as ProviderOrderFilter).name }, filters),
        ProviderOrderFiltersContentTypeLookup(ProviderOrderFiltersDefaultContentType, filters)
    ) { index ->
        val filter = filters[index]
        OrderFilterChip(filter.label, filter.icon, filter == selected, ProviderOrderFilterSelect(onSelected, filter))
    }
}

@Composable
private fun FilterChipRow(count: Int, key: (Int) -> Any?, contentType: (Int) -> Any?, chip: @Composable (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(count, { key(it)!! }, contentType) { chip(it) }
    }
}

@Composable
private fun OrderFilterChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The leading icon is 16 dp and has no content description; the label carries the meaning.
    FilterChip(selected, onClick, { Text(label) }, leadingIcon = { Icon(icon, null, Modifier.size(16.dp)) })
}

/** Schedule, price and payment of an order, the consumer's total or the provider's net, and where the work is. */
@Composable
internal fun OrderDetailInfo(order: ServiceOrder, mode: OrdersMode) {
    // finance() is computed once and feeds the second tile: the consumer sees customerTotal and
    // the provider sees providerNet, highlighted green.
    val finance = order.finance()
    val consumer = mode == OrdersMode.CONSUMER
    OrderInfoTiles(Icons.Default.CalendarToday, "Tanggal", order.date, Icons.Default.Schedule, "Jam", order.time)
    // The service price is the stored paymentAmount text, shown as a dash when blank.
    OrderInfoTiles(
        Icons.Default.Payments, "Harga Jasa", order.paymentAmount, Icons.Default.AccountBalanceWallet,
        if (consumer) "Total Bayar" else "Pendapatan Bersih",
        (if (consumer) finance.customerTotal else finance.providerNet).toRupiahText(), secondHighlighted = true
    )
    InfoRow("Nomor Pesanan", order.orderNumber.ifBlank { "-" })
    InfoRow("Pembayaran", order.status.paymentLabel)
    // Falls back from the map address to the address note, then to a dash.
    InfoRow("Lokasi", order.locationAddress.ifBlank { order.addressNote }.ifBlank { "-" })
}

/** A titled row of photo thumbnails (data URLs or links). */
@Composable
internal fun OrderPhotoRow(title: String, photos: List<String>) {
    Text(title, color = DarkText, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each photo is a 72 dp thumbnail clipped to rounded corners, with the title as its
        // description.
        photos.forEach { DataImage(it, title, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))) }
    }
}

/** A picked or shot photo as a JPEG data URL, at most 1280 px on its longer side. */
internal fun Bitmap.toJpegDataUrl(): String {
    // The scale only shrinks: a 4000 by 3000 bitmap gets 0.32 and becomes 1280 by 960, while an
    // 800 by 600 one keeps scale 1.
    val scale = minOf(1f, 1280f / maxOf(width, height))
    val out = ByteArrayOutputStream()
    // maxOf(1, ...) keeps each side at least one pixel; 4000 by 2 would otherwise get a height of
    // 0.
    Bitmap.createScaledBitmap(this, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
        .compress(Bitmap.CompressFormat.JPEG, 85, out)
    // NO_WRAP keeps the Base64 text free of line breaks, so the data URL is one continuous string.
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The image behind a picked content URI as a data URL, or null when it can't be read. */
internal fun Context.imageDataUrl(uri: Uri): String? =
    runCatching { contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)?.toJpegDataUrl() }.getOrNull()
