package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt

/**
 * Lazy list item that puts the reason section in a SectionBlock titled "Alasan pembatalan". It
 * forwards the four state holders unchanged.
 */
internal class ReasonSectionItem(
    private val reasonExpanded: MutableState<Boolean>,
    private val cancellationReasons: List<Pair<String, String>>,
    private val reasonCode: MutableState<String>,
    private val reasonText: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        ComposerKt.sourceInformation(`$composer`, "C793@35315L1138,793@35281L1172:OrdersScreen.kt#msk8m1")
        if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(107680937, `$changed`, -1, "com.teldedex.app.ui.screens.OrderComplaintScreen.<anonymous>.<anonymous>.<anonymous> (OrdersScreen.kt:793)")
            }
            // This key matches the one ReasonSectionContent passes to traceEventStart.
            OrdersScreenKt.SectionBlock("Alasan pembatalan", ComposableLambdaKt.rememberComposableLambda(1466921059, true, ReasonSectionContent(reasonExpanded, cancellationReasons, reasonCode, reasonText), `$composer`, 54), `$composer`, 54)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
