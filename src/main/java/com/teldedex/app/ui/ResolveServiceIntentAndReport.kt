/*
 * Runs the backend service-intent lookup on the IO dispatcher and hands onResult either the intent
 * or the exception thrown.
 */
package com.teldedex.app.ui

import com.teldedex.app.data.AiServiceIntent
import com.teldedex.app.data.BackendApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolveServiceIntentAndReport(text: String, onResult: (Result<AiServiceIntent>) -> Unit) {
    onResult(runCatching { withContext(Dispatchers.IO) { BackendApi.resolveServiceIntent(text) } })
}
