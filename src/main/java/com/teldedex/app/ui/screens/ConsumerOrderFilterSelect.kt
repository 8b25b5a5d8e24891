/*
 * Binds one filter into a no-argument callback that passes it to onSelected.
 */
package com.teldedex.app.ui.screens

internal fun consumerOrderFilterSelect(
    onSelected: (ConsumerOrderFilter) -> Unit,
    filter: ConsumerOrderFilter
): () -> Unit = { onSelected(filter) }
