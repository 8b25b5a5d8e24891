package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class OrderNeedItem(private val need: MutableState<String>) :
    @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The text lives in the caller's state; each edit writes straight back to it.
        Field("Kebutuhan / Keluhan", need.value, 3) { need.value = it }
    }
}
