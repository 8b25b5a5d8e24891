/*
 * Shows the order location picker as a lazy list entry; it displays pickedLocation and sets
 * showMapPicker to true on pick, for a map picker to react to.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OrderLocationItem(
    private val pickedLocation: MutableState<PickedLocation?>,
    private val showMapPicker: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        OrderLocationPicker(
            location = pickedLocation.value,
            onPick = { showMapPicker.value = true },
        )
    }
}
