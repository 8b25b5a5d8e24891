package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.teldedex.app.ui.theme.mutedText

/**
 * Free-text reason field plus a helper note that depends on type. "provider_cancellation" gets a
 * trust-score warning, "consumer_no_show" gets a no-show notice with the fee, and any other type
 * gets no note.
 */
internal class ReasonTextContent(
    private val estimatedFee: Long,
    private val reasonText: MutableState<String>,
    private val type: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        it: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        ComposerKt.sourceInformation(`$composer`, "C817@36716L19,817@36686L137,819@37345L10,819@37069L297:OrdersScreen.kt#msk8m1")
        if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1117395390, `$changed`, -1, "com.teldedex.app.ui.screens.OrderComplaintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OrdersScreen.kt:817)")
            }
            val currentText = reasonText.value
            `$composer`.startReplaceGroup(954020141)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):OrdersScreen.kt#9igjgp")
            var onTextChange = `$composer`.rememberedValue()
            if (onTextChange === Composer.Empty) {
                onTextChange = { text: String ->
                    reasonText.value = text
                }
                `$composer`.updateRememberedValue(onTextChange)
            }
            `$composer`.endReplaceGroup()
            OutlinedTextFieldKt.OutlinedTextField(currentText, onTextChange as (String) -> Unit, SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null), false, false, null, `ComposableSingletons$OrdersScreenKt`.INSTANCE.`getLambda_10$app_debug`(), null, null, null, null, null, null, false, null, null, null, false, 0, 3, null, null, null, `$composer`, 1573296, 805306368, 0, 7864248)
            // The replace group wraps the conditional warning so that its appearing or vanishing
            // stays inside its own group.
            `$composer`.startReplaceGroup(954024390)
            ComposerKt.sourceInformation(`$composer`, "818@36995L10,818@36881L135")
            if (type.value == "provider_cancellation") {
                TextKt.Text__4IGK_g("Pembatalan ini memengaruhi cancel rate dan Trust Score penyedia.", null, mutedText, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getBodySmall(), `$composer`, 6, 0, 65530)
            }
            `$composer`.endReplaceGroup()
            if (type.value == "consumer_no_show") {
                // "%,d" groups digits with the default locale's separator, and commas are then
                // swapped for dots. With a comma locale, 150000 becomes "150,000" and then
                // "150.000". estimatedFee is shown as given, and no 30% is computed here.
                val formattedFee = String.format("%,d", estimatedFee)
                TextKt.Text__4IGK_g("Dapat diajukan 30 menit setelah jadwal. Kirim foto langsung dan lokasi GPS melalui Chat terlebih dahulu. Jika disetujui, 30% biaya jasa menjadi kompensasi penyedia (estimasi Rp " + formattedFee.replace(",", ".") + ").", null, mutedText, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).getBodySmall(), `$composer`, 0, 0, 65530)
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
