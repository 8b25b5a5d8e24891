/*
 * Collects a job request in a dialog: the four region levels of the job location, a work date and
 * time, and a free-text description. These are checked and then sent to onProcess as one formatted
 * message. FirstChatJobDialog owns every piece of state and passes the MutableState holders
 * themselves into FirstChatJobForm, so the form, the pickers and submitJobRequest all read and
 * write the same values. Each region list comes from rememberRegionOptions, which reloads whenever
 * the chosen parent id changes. All times are shown and edited in the Asia/Jakarta zone, whatever
 * the device zone is.
 */
package com.teldedex.app.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldedex.app.data.BackendApi
import com.teldedex.app.data.RegionOption
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "Detail Pekerjaan" form in a dialog, holding its state. Each region list loads once the level
 * above is chosen; the work time starts two hours ahead on the hour, in Jakarta time.
 */
@Composable
internal fun FirstChatJobDialog(provider: ServiceProvider, onDismiss: () -> Unit, onProcess: (String) -> Unit) {
    // One zone feeds the start time, both pickers and every formatter, so a time picked in a
    // dialog is shown and sent with the same clock reading.
    val jakartaTimeZone = TimeZone.getTimeZone("Asia/Jakarta")
    // Each call builds a new formatter. The Indonesian locale makes the "MMM", "MMMM" and "EEEE"
    // patterns print Indonesian month and day names.
    fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale("id", "ID")).apply { timeZone = jakartaTimeZone }
    val province = remember { mutableStateOf(RegionOption("", "")) }
    val city = remember { mutableStateOf(RegionOption("", "")) }
    val district = remember { mutableStateOf(RegionOption("", "")) }
    val village = remember { mutableStateOf(RegionOption("", "")) }
    // Adding two hours and then zeroing the minutes starts the time one to two hours ahead. For
    // example, at 13:47 WIB it gives 15:00, which is 73 minutes away and so passes the one-hour
    // check in submitJobRequest when the dialog opens.
    val workAtMillis = remember {
        mutableStateOf(Calendar.getInstance(jakartaTimeZone).apply {
            add(Calendar.HOUR_OF_DAY, 2)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis)
    }
    val description = remember { mutableStateOf("") }
    // Null means no message is shown. Only submitJobRequest sets this value.
    val error = remember { mutableStateOf<String?>(null) }
    ChatDialog(onDismiss) {
        // The province list is keyed on the fixed "ID", so it loads once. Each lower list is keyed
        // on the id chosen one level up, so it reloads when that choice changes and empties when
        // the choice is cleared back to a blank id.
        FirstChatJobForm(
            provider, province, rememberRegionOptions("ID") { BackendApi.fetchProvinces() }, city, district, village,
            rememberRegionOptions(province.value.id, BackendApi::fetchCities),
            rememberRegionOptions(city.value.id, BackendApi::fetchDistricts),
            rememberRegionOptions(district.value.id, BackendApi::fetchVillages),
            formatter("dd MMM yyyy"), jakartaTimeZone, LocalContext.current, workAtMillis, formatter("HH:mm"),
            description, error, onDismiss, onProcess, formatter("EEEE, dd MMMM yyyy HH:mm 'WIB'")
        )
    }
}

// The regions under the chosen parent ("ID", the country, for the provinces); none while it is
// unchosen or when they fail to load.
@Composable
private fun rememberRegionOptions(parentId: String, fetch: (String) -> List<RegionOption>): MutableState<List<RegionOption>> {
    val options = remember { mutableStateOf(emptyList<RegionOption>()) }
    // A new parentId restarts the effect and cancels a load still running for the old one. The
    // fetch runs on Dispatchers.IO, and any exception it throws leaves the list empty instead of
    // crashing the dialog.
    LaunchedEffect(parentId) {
        options.value = if (parentId.isBlank()) emptyList() else runCatching { withContext(Dispatchers.IO) { fetch(parentId) } }.getOrDefault(emptyList())
    }
    return options
}

@Composable
internal fun ColumnScope.FirstChatJobForm(
        provider: ServiceProvider,
        provinceState: MutableState<RegionOption>,
        provinceOptionsState: MutableState<List<RegionOption>>,
        cityState: MutableState<RegionOption>,
        districtState: MutableState<RegionOption>,
        villageState: MutableState<RegionOption>,
        cityOptionsState: MutableState<List<RegionOption>>,
        districtOptionsState: MutableState<List<RegionOption>>,
        villageOptionsState: MutableState<List<RegionOption>>,
        dateFormatter: SimpleDateFormat,
        jakartaTimeZone: TimeZone,
        context: Context,
        workAtMillisState: MutableState<Long>,
        timeFormatter: SimpleDateFormat,
        descriptionState: MutableState<String>,
        errorState: MutableState<String?>,
        onDismiss: () -> Unit,
        onProcess: (String) -> Unit,
        messageFormatter: SimpleDateFormat,
) {
    // Delegating to the passed-in holders means each assignment below writes the dialog's shared
    // state. The parent then recomposes, and the rememberRegionOptions keys pick up the new ids.
    var provinceOption by provinceState
    val provinceOptions by provinceOptionsState
    var cityOption by cityState
    var districtOption by districtState
    var villageOption by villageState
    val cityOptions by cityOptionsState
    val districtOptions by districtOptionsState
    val villageOptions by villageOptionsState
    val workAtMillis by workAtMillisState
    var description by descriptionState
    val error by errorState

    Column(
        modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Detail Pekerjaan", color = DarkText, fontSize = 21.sp, fontWeight = FontWeight.Black)
        Text(
            "Lengkapi kebutuhan Anda sebelum memulai chat dengan ${provider.name}.",
            color = MutedText,
            fontSize = 13.sp
        )
        Text("Lokasi Pekerjaan", color = DarkText, fontWeight = FontWeight.Bold)

        // Choosing a higher region level clears every level below it.
        FirstChatRegionField("Provinsi", provinceOption, provinceOptions) {
            provinceOption = it
            cityOption = RegionOption("", "")
            districtOption = RegionOption("", "")
            villageOption = RegionOption("", "")
        }
        // The fourth argument is true only once the level above has a non-blank id. The same
        // pattern repeats for district and village.
        FirstChatRegionField("Kota / Kabupaten", cityOption, cityOptions, provinceOption.id.isNotBlank()) {
            cityOption = it
            districtOption = RegionOption("", "")
            villageOption = RegionOption("", "")
        }
        FirstChatRegionField("Kecamatan", districtOption, districtOptions, cityOption.id.isNotBlank()) {
            districtOption = it
            villageOption = RegionOption("", "")
        }
        FirstChatRegionField("Kelurahan / Desa", villageOption, villageOptions, districtOption.id.isNotBlank()) {
            villageOption = it
        }

        Text("Waktu Pekerjaan", color = DarkText, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weights 1.35 and 0.8 give the date field about 63% and the time field about 37%
            // of the row width left after the 8 dp gap.
            Box(modifier = Modifier.weight(1.35f).height(64.dp)) {
                OutlinedTextField(
                    value = dateFormatter.format(Date(workAtMillis)),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Tanggal") }
                )
                // Transparent overlay so a tap on the read-only field opens the picker.
                Box(modifier = Modifier.fillMaxSize().clickable {
                    // The picker writes straight into workAtMillisState. Both read-only fields
                    // recompose from it, so no text is ever typed into them.
                    showJobDatePicker(jakartaTimeZone, context, workAtMillisState)
                })
            }
            Box(modifier = Modifier.weight(0.8f).height(64.dp)) {
                OutlinedTextField(
                    value = timeFormatter.format(Date(workAtMillis)),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Jam") }
                )
                Box(modifier = Modifier.fillMaxSize().clickable {
                    showJobTimePicker(jakartaTimeZone, context, workAtMillisState)
                })
            }
        }

        // The description is stored exactly as typed. Surrounding whitespace is trimmed only when
        // the message is built.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Deskripsi Pekerjaan") },
            placeholder = { Text("Jelaskan kebutuhan pekerjaan Anda") },
            minLines = 3
        )

        // The message stays on screen after the user edits the fields. It changes only when Proses
        // is pressed again and the checks rerun.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) {
                Text("Batal")
            }
            // The holders are passed instead of their values, so the checks see the state as it
            // stands at the moment of the click.
            Button(
                onClick = {
                    submitJobRequest(
                        onProcess,
                        messageFormatter,
                        provinceState,
                        cityState,
                        districtState,
                        villageState,
                        workAtMillisState,
                        descriptionState,
                        errorState
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = LocalGreen)
            ) {
                Text("Proses")
            }
        }
    }
}

private fun showJobDatePicker(jakartaTimeZone: TimeZone, context: Context, workAtMillisState: MutableState<Long>) {
    val selected = Calendar.getInstance(
        jakartaTimeZone
    )
    // Starting from the current selection opens the picker on the chosen day and keeps its hour
    // and minute for the listener below.
    selected.timeInMillis = workAtMillisState.value
    DatePickerDialog(
        context,
        DatePickerDialog.OnDateSetListener { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            selected.set(
                year,
                monthOfYear,
                dayOfMonth
            )
            // set(year, month, day) leaves the time of day untouched, so moving the date keeps a
            // chosen 15:00. DatePicker and Calendar both count months from zero, so monthOfYear
            // passes through unchanged.
            workAtMillisState.value = selected.timeInMillis
        },
        selected.get(Calendar.YEAR),
        selected.get(Calendar.MONTH),
        selected.get(Calendar.DAY_OF_MONTH)
    ).apply {
        // Days before today cannot be picked.
        datePicker.minDate = Calendar.getInstance(jakartaTimeZone).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }.show()
}

private fun showJobTimePicker(jakartaTimeZone: TimeZone, context: Context, workAtMillisState: MutableState<Long>) {
    val selected = Calendar.getInstance(
        jakartaTimeZone
    )
    selected.timeInMillis = workAtMillisState.value
    // The final true asks for a 24-hour clock, matching the "HH:mm" field. Unlike the date picker,
    // there is no lower bound here, so a past hour today can be picked. The one-hour check in
    // submitJobRequest is what rejects it.
    TimePickerDialog(
        context,
        TimePickerDialog.OnTimeSetListener { view: TimePicker?, hourOfDay: Int, minute: Int ->
            selected.set(Calendar.HOUR_OF_DAY, hourOfDay)
            // The date part of the selection is kept, and seconds are zeroed so the stored time
            // sits on the chosen minute.
            selected.set(Calendar.MINUTE, minute)
            selected.set(Calendar.SECOND, 0)
            workAtMillisState.value = selected.timeInMillis
        },
        selected.get(Calendar.HOUR_OF_DAY),
        selected.get(Calendar.MINUTE),
        true
    ).show()
}

private fun submitJobRequest(
        onProcess: (String) -> Unit,
        messageFormatter: SimpleDateFormat,
        provinceState: MutableState<RegionOption>,
        cityState: MutableState<RegionOption>,
        districtState: MutableState<RegionOption>,
        villageState: MutableState<RegionOption>,
        workAtMillisState: MutableState<Long>,
        descriptionState: MutableState<String>,
        errorState: MutableState<String?>,
) {
    // The checks run top to bottom and only the first failure is reported. For example, with a
    // province chosen but a blank city and a blank description, only the city message appears.
    // When every check passes, the error is cleared to null.
    errorState.value = when {
        provinceState.value.id.isBlank() -> "Provinsi wajib dipilih."
        cityState.value.id.isBlank() -> "Kota/Kabupaten wajib dipilih."
        districtState.value.id.isBlank() -> "Kecamatan wajib dipilih."
        villageState.value.id.isBlank() -> "Kelurahan/Desa wajib dipilih."
        // 60 × 60 × 1000 = 3,600,000 ms, one hour. At 14:10 a chosen 15:00 is 50 minutes away and
        // fails, while 15:30 passes. The comparison uses the current clock at the moment of
        // submit.
        workAtMillisState.value < System.currentTimeMillis() + 60L * 60L * 1000L -> "Waktu pekerjaan minimal 1 jam dari sekarang."
        descriptionState.value.isBlank() -> "Deskripsi pekerjaan wajib diisi."
        else -> null
    }
    // onProcess is called only when every check above passed. A failed submit only updates the
    // error shown in the form.
    if (errorState.value == null) {
        // The names run from smallest to largest region, joined with ", ". The result reads
        // village, district, city, province.
        val location = listOf(
            villageState.value.name,
            districtState.value.name,
            cityState.value.name,
            provinceState.value.name
        ).joinToString(", ")
        // The message has a heading, a blank line, then one labelled line each for location, time
        // and description. The time is printed as weekday, day, full month, year, hour:minute and
        // a literal "WIB", all in Jakarta time.
        onProcess("Detail permintaan pekerjaan\n\nLokasi Pekerjaan: $location\nWaktu Pekerjaan: ${messageFormatter.format(Date(workAtMillisState.value))}\nDeskripsi Pekerjaan: ${descriptionState.value.trim()}")
    }
}
