/*
 * Wraps the reason picker in a titled section for a lazy list item, passing the shared menu flag,
 * reason list, chosen code and free text straight through.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReasonSectionItem(
    private val reasonExpanded: MutableState<Boolean>,
    private val cancellationReasons: List<Pair<String, String>>,
    private val reasonCode: MutableState<String>,
    private val reasonText: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The content object is rebuilt on each recomposition and invoked with the block's
        // receiver as its column scope.
        SectionBlock("Alasan pembatalan") { ReasonSectionContent(reasonExpanded, cancellationReasons, reasonCode, reasonText)(this) }
    }
}
