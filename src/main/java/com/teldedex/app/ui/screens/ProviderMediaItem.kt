package com.teldedex.app.ui.screens

/**
 * isVideo is stored next to url, so the media kind is not worked out from the url.
 */
internal data class ProviderMediaItem(val url: String, val isVideo: Boolean)
