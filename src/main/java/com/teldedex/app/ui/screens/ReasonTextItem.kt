package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy list item that wraps ReasonTextContent in a SectionBlock.
 */
internal class ReasonTextItem(
    private val type: MutableState<String>,
    private val estimatedFee: Long,
    private val reasonText: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The title is "Alasan pembatalan" only for "provider_cancellation". Every other type,
        // including "consumer_no_show", gets "Keterangan kendala".
        SectionBlock(if (type.value == "provider_cancellation") "Alasan pembatalan" else "Keterangan kendala") {
            ReasonTextContent(estimatedFee, reasonText, type)(this)
        }
    }
}
