package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * As a Function0 it can be passed straight as a click handler; the write triggers recomposition of
 * readers.
 */
internal class SelectIndexAction(
    private val index: Int,
    private val selectedIndexDelegate: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        selectedIndexDelegate.value = index
    }

}
