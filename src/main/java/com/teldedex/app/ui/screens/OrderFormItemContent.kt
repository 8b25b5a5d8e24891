package com.teldedex.app.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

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
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OrderSchedulePicker(
                icon = Icons.Default.CalendarMonth,
                label = "Tanggal",
                value = date.value.ifBlank { "Pilih tanggal" },
                modifier = Modifier.weight(1f),
                onClick = remember(context, date, dateFormatter, dateKey, dateValueFormatter, time) {
                    {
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
    dialog.show()
}
