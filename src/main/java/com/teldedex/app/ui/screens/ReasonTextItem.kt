package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt

/**
 * Lazy list item that wraps ReasonTextContent in a SectionBlock.
 */
internal class ReasonTextItem(
    private val type: MutableState<String>,
    private val estimatedFee: Long,
    private val reasonText: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        ComposerKt.sourceInformation(`$composer`, "C816@36664L720,816@36567L817:OrdersScreen.kt#msk8m1")
        if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1818331784, `$changed`, -1, "com.teldedex.app.ui.screens.OrderComplaintScreen.<anonymous>.<anonymous>.<anonymous> (OrdersScreen.kt:816)")
            }
            // The title is "Alasan pembatalan" only for "provider_cancellation". Every other type,
            // including "consumer_no_show", gets "Keterangan kendala". The lambda key matches
            // ReasonTextContent's trace key.
            OrdersScreenKt.SectionBlock(if (type.value == "provider_cancellation") "Alasan pembatalan" else "Keterangan kendala", ComposableLambdaKt.rememberComposableLambda(-1117395390, true, ReasonTextContent(estimatedFee, reasonText, type), `$composer`, 54), `$composer`, 48)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
