package com.teldedex.app.ui.screens

// Default content type for a filter item: none.
internal val consumerOrderFiltersDefaultContentType: (Any?) -> Any? = { null }
