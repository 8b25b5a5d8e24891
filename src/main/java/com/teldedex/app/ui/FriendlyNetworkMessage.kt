package com.teldedex.app.ui

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** A message for the user: a connection hint for network failures, else the error's own message or the fallback. */
fun friendlyNetworkMessage(error: Throwable, fallback: String): String = when (error) {
    is UnknownHostException, is ConnectException -> "Tidak dapat terhubung ke server. Periksa koneksi internet Anda."
    is SocketTimeoutException -> "Server terlalu lama merespons. Coba lagi."
    else -> error.message?.takeIf { it.isNotBlank() } ?: fallback
}
