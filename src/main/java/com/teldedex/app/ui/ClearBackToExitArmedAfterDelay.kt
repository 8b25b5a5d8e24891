/*
 * Waits two seconds, then disarms the back-to-exit flag held in Compose state.
 */
package com.teldedex.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun clearBackToExitArmedAfterDelay(backToExitArmed: MutableState<Boolean>) {
    delay(2_000)
    backToExitArmed.value = false
}
