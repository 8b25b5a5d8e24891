/*
 * Builds the order form for one provider and turns its state into a ServiceOrder. The fields live
 * in remembered states inside OrderFormScreen, and the same state objects go to the helper items,
 * the date dialog and the time-slot dialog, which write back into them so the tiles redraw on
 * recomposition. A payment quote is fetched off the main thread when the screen opens. Its base
 * amount feeds both the price preview and the order's payment amount. Pressing the submit button
 * assembles the order and validates it, and only a valid order reaches onSubmit, with the button
 * disabled until the caller answers.
 */
package com.teldedex.app.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.PaymentMethod
import com.teldedex.app.model.PaymentQuote
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.components.Avatar
import com.teldedex.app.ui.components.InfoRow
import com.teldedex.app.ui.components.WhatsAppOrderButton
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The hours a job can start at.
internal val ORDER_TIME_SLOTS = (8..20).map { "%02d.00".format(it) }

/**
 * Ordering a provider (from its page, or from a chat with it when conversationId is set): date and
 * time, a location picked on the map, the need, and the payment method with the quote's breakdown.
 * onSubmit gets a valid order and answers when saving it failed or succeeded.
 */
@Composable
fun OrderFormScreen(
    padding: PaddingValues,
    provider: ServiceProvider,
    conversationId: String,
    consumerProfile: ConsumerProfile,
    userLatitude: Double?,
    userLongitude: Double?,
    onBack: () -> Unit,
    onSubmit: (ServiceOrder, (Result<ServiceOrder>) -> Unit) -> Unit
) {
    // A back press runs onBack, the same action as the header arrow, so both ways of leaving
    // behave alike.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Formats the chosen day for display with Indonesian month names; both formatters are
    // remembered so the same instances are reused across recompositions.
    val dateFormatter = remember { SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID")) }
    // A fixed, locale-independent key for the chosen day, used only to compare it with today's
    // date formatted in the same pattern.
    val dateValueFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    // date holds the display text and dateKey the comparison key; showDatePicker always sets both
    // from the same Calendar, so they name the same day. Empty means no day has been picked yet.
    val date = remember { mutableStateOf("") }
    val dateKey = remember { mutableStateOf("") }
    // Stays empty until the user picks a slot, or until picking today fills in the first slot
    // left.
    val time = remember { mutableStateOf("") }
    val showTimeSlots = remember { mutableStateOf(false) }
    // Null until the map dialog returns a place; the order then carries blank location text and
    // null coordinates.
    val pickedLocation = remember { mutableStateOf<PickedLocation?>(null) }
    val showMapPicker = remember { mutableStateOf(false) }
    val need = remember { mutableStateOf("") }
    val paymentQuote = remember { mutableStateOf<PaymentQuote?>(null) }
    val paymentMethod = remember { mutableStateOf(PaymentMethod.QRIS) }
    // Starts true so the preview shows loading before the first fetch answers; the quote effect
    // sets it false after success and failure alike.
    val isLoadingPaymentQuote = remember { mutableStateOf(true) }
    val paymentQuoteError = remember { mutableStateOf<String?>(null) }
    // The validation message shown above the submit button; each press recomputes it, so a valid
    // press clears an earlier message.
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // Falls back to provider.id when the profile id is blank; the same id goes to the quote
    // request and to the order, so both refer to one provider.
    val providerId = provider.providerProfileId.ifBlank { provider.id }
    // Keyed on provider and conversationId, so the quote is fetched again when either changes, and
    // a running fetch is cancelled when the screen leaves composition.
    LaunchedEffect(provider, conversationId) {
        runCatching {
            withContext(Dispatchers.IO) {
                // The network call runs on the IO dispatcher; runCatching turns any thrown error
                // into the failure branch instead of ending the effect with an exception.
                BackendApi.fetchPaymentQuote(providerId, provider.providerSkillId, conversationId, 0L, consumerProfile.backendToken)
            }
        }.onSuccess { paymentQuote.value = it }.onFailure { paymentQuoteError.value = it.message ?: "Biaya pembayaran gagal dihitung." }
        isLoadingPaymentQuote.value = false
    }
    if (showTimeSlots.value) {
        // Both keys use the same pattern, so the shortened list appears only when the chosen day
        // is today; with no day picked dateKey is empty and the full list from 08.00 to 20.00 is
        // offered.
        val today = dateKey.value == dateValueFormatter.format(Calendar.getInstance(Locale("id", "ID")).time)
        ChatDialog({ showTimeSlots.value = false }) {
            // Picking a slot stores it and closes the dialog in one step; dismissing the dialog
            // leaves time unchanged.
            TimeSlotChoice(if (today) todayTimeSlots() else ORDER_TIME_SLOTS) {
                time.value = it
                showTimeSlots.value = false
            }
        }
    }
    // The map picker starts at the device's last known place; GPS can move it.
    if (showMapPicker.value) {
        ChatLocationDialog(userLatitude, userLongitude, { showMapPicker.value = false }) { lat, lng, label ->
            showMapPicker.value = false
            // The dialog closes before the place is stored. The coordinates are kept as numbers
            // for the order and also as the address text, which the order copies into both
            // addressNote and locationAddress.
            pickedLocation.value = PickedLocation(label, "$lat, $lng", lat, lng)
        }
    }
    // The quoted amount is the agreed price (the chat's last offer, else the provider's lowest).
    val pricedProvider = paymentQuote.value?.let { provider.copy(price = it.baseAmount.toString()) } ?: provider
    // Scaffold padding comes after the background, so the soft background fills the whole screen
    // while the content stays clear of the bars.
    LazyColumn(Modifier.fillMaxSize().background(SoftBackground).padding(padding), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                Avatar(provider.name, 44, provider.photoUri)
                Column(Modifier.padding(start = 10.dp)) {
                    Text("Buat Pesanan", color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text("${provider.name} - ${provider.skill}", color = MutedText)
                }
            }
        }
        // Each item builds a helper object around the form's state objects and calls it with the
        // item scope; the helpers write into the same states this function reads when the button
        // is pressed.
        item { OrderFormItemContent(context, date, dateFormatter, dateKey, dateValueFormatter, time, showTimeSlots)(this) }
        item { OrderLocationItem(pickedLocation, showMapPicker)(this) }
        item { OrderNeedItem(need)(this) }
        item {
            // The preview gets the quote, method, loading and error states as state objects rather
            // than values, and paymentMethod.value at the moment of pressing is what the order
            // carries.
            OrderFormPreviewItem(pricedProvider, paymentQuote, paymentMethod, consumerProfile, conversationId, isLoadingPaymentQuote, paymentQuoteError)(this)
        }
        error?.let { item { Text(it, color = Color(0xFFD14343)) } }
        item {
            // The order is built from the current states only on press: id is left empty, the need
            // text is trimmed, and a missing location gives blank text and null coordinates.
            // validationError then decides whether it is sent.
            Button(
                onClick = {
                    val location = pickedLocation.value
                    val order = ServiceOrder(
                        id = "", providerId = providerId, providerSkillId = provider.providerSkillId, providerName = provider.name,
                        providerSkill = provider.skill, providerPhone = provider.phone, consumerName = consumerProfile.name,
                        consumerPhone = consumerProfile.phone, consumerAddress = consumerProfile.address, need = need.value.trim(),
                        date = date.value, time = time.value, addressNote = location?.address.orEmpty(), locationName = location?.name.orEmpty(),
                        locationAddress = location?.address.orEmpty(), locationLatitude = location?.latitude,
                        locationLongitude = location?.longitude, conversationId = conversationId,
                        paymentAmount = paymentQuote.value?.baseAmount?.toString().orEmpty(), paymentMethod = paymentMethod.value
                    )
                    error = order.validationError()
                    if (error == null) {
                        // Disables the button until onSubmit answers, so the same order cannot be
                        // sent twice meanwhile; the answer clears the flag whether saving failed
                        // or succeeded, and the result itself is not read here.
                        submitting = true
                        onSubmit(order) { submitting = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = LocalGreen),
                shape = RoundedCornerShape(8.dp)
            ) { Text(if (submitting) "Memproses..." else "Pesan & Bayar") }
        }
        // Offers WhatsApp as another way to order, passing the need text as typed, untrimmed.
        item { WhatsAppOrderButton(provider.phone, provider.name, need.value) }
    }
}

// The slots a job can still start at today: an hour from now or later.
internal fun todayTimeSlots(now: Calendar = Calendar.getInstance(Locale("id", "ID"))): List<String> {
    // Minutes since midnight plus one hour: at 14:30 this is 14*60+30+60 = 930.
    val earliest = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 60
    // Compares each slot's hour in minutes with that bound: at 14:30, 15.00 (900) is dropped and
    // 16.00 (960) is the first kept. From 19:01 on the bound passes 1200, so the list is empty.
    return ORDER_TIME_SLOTS.filter { it.take(2).toInt() * 60 >= earliest }
}

// The day's first slot, when none is left today.
private fun defaultOrderTime(): String = ORDER_TIME_SLOTS.first()

/**
 * Lists the slots as buttons, four per row, under a title; an empty list shows only the message
 * asking for another date.
 */
@Composable
private fun TimeSlotChoice(slots: List<String>, onPick: (String) -> Unit) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pilih Jam", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (slots.isEmpty()) Text("Jam hari ini sudah habis. Pilih tanggal lain.", color = MutedText)
        // A full day's 13 slots form rows of 4, 4, 4 and 1.
        slots.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { slot ->
                    OutlinedButton({ onPick(slot) }, Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) { Text(slot) }
                }
                // Fills a short row with weighted spacers, so a lone last button keeps a quarter
                // of the width instead of stretching across.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// A tappable tile with an icon, a label and the chosen value.
@Composable
private fun OrderSchedulePicker(icon: ImageVector, label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // clickable sits between the background and the padding, so a tap anywhere on the tile,
    // padding included, runs onClick.
    Row(
        modifier.background(Color.White, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.padding(end = 8.dp), tint = LocalGreen)
        InfoRow(label, value)
    }
}

/**
 * Shows the place as "name (address)", or a prompt when none is picked; a tap only calls onPick.
 */
@Composable
internal fun OrderLocationPicker(location: PickedLocation?, onPick: () -> Unit) = OrderSchedulePicker(
    Icons.Default.LocationOn, "Lokasi", location?.let { "${it.name} (${it.address})" } ?: "Pilih lokasi di peta", Modifier.fillMaxWidth(), onPick
)

/**
 * Holds the schedule state shared with the rest of the order form; invoke draws the date and time
 * pickers side by side at equal width.
 */
private class OrderFormItemContent(
    private val context: Context,
    private val date: MutableState<String>,
    private val dateFormatter: SimpleDateFormat,
    private val dateKey: MutableState<String>,
    private val dateValueFormatter: SimpleDateFormat,
    private val time: MutableState<String>,
    private val showTimeSlots: MutableState<Boolean>,
) {
    // Both tiles take weight 1f in the full-width row, so each gets half the width less the 10 dp
    // gap; the scope parameter is not read.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The date tile's click lambda is remembered against the states it passes on, so a new
            // lambda is made only when one of them is a different object.
            OrderSchedulePicker(
                icon = Icons.Default.CalendarMonth,
                label = "Tanggal",
                value = date.value.ifBlank { "Pilih tanggal" },
                modifier = Modifier.weight(1f),
                onClick = remember(context, date, dateFormatter, dateKey, dateValueFormatter, time) {
                    {
                        // The dialog writes its result straight into the states, so the tiles
                        // update on the next recomposition without any return value.
                        showDatePicker(
                            context = context,
                            dateFormatter = dateFormatter,
                            dateValueFormatter = dateValueFormatter,
                            date = date,
                            dateKey = dateKey,
                            time = time,
                        )
                    }
                },
            )
            // The click only raises showTimeSlots; the time list itself is shown elsewhere.
            OrderSchedulePicker(
                icon = Icons.Default.AccessTime,
                label = "Jam",
                value = time.value.ifBlank { "Pilih jam" },
                modifier = Modifier.weight(1f),
                onClick = remember { { showTimeSlots.value = true } },
            )
        }
    }
}

/**
 * Opens the platform date dialog on today. When a day is chosen it writes the display text and the
 * key, and for today also a time; cancelling leaves every state as it was.
 */
private fun showDatePicker(
    context: Context,
    dateFormatter: SimpleDateFormat,
    dateValueFormatter: SimpleDateFormat,
    date: MutableState<String>,
    dateKey: MutableState<String>,
    time: MutableState<String>,
) {
    // Starts at the current moment, so the dialog opens on today.
    val pickerCalendar = Calendar.getInstance(Locale("id", "ID"))
    // The last three arguments are read from pickerCalendar before the listener ever clears it, so
    // the dialog opens on today's year, month and day.
    val dialog = DatePickerDialog(
        /* context = */ context,
        /* listener = */ { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            pickerCalendar.clear()
            // clear() runs first so the current time of day is dropped and both formatted values
            // come from midnight of the chosen day. Month is zero-based in both DatePicker and
            // Calendar, so it passes straight through.
            pickerCalendar.set(year, month, dayOfMonth)
            date.value = dateFormatter.format(pickerCalendar.time)
            // dateKey is compared with today below, so it must use the same formatter as that
            // check.
            dateKey.value = dateValueFormatter.format(pickerCalendar.time)
            // Picking today resets the time to the first slot still available today
            if (dateKey.value == dateValueFormatter.format(
                    Calendar.getInstance(Locale("id", "ID")).time,
                )
            ) {
                // Computed at the moment of picking, not when the dialog opened.
                val firstSlot = todayTimeSlots().firstOrNull()
                // Falls back to defaultOrderTime() when no slot is left today. Any other date
                // keeps the time already chosen.
                time.value = firstSlot ?: defaultOrderTime()
            }
        },
        /* year = */ pickerCalendar.get(Calendar.YEAR),
        /* month = */ pickerCalendar.get(Calendar.MONTH),
        /* dayOfMonth = */ pickerCalendar.get(Calendar.DAY_OF_MONTH),
    )
    // Blocks past days while keeping today selectable.
    dialog.datePicker.minDate = Calendar.getInstance(Locale("id", "ID")).timeInMillis
    // Shows the dialog without waiting; the listener runs later, when a day is set.
    dialog.show()
}
