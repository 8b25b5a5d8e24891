/*
 * Holds a banner record in which only imageUrl must be given; id, slotNumber and targetUrl default
 * to empty or zero.
 */
package com.teldedex.app.data

data class HomeBanner(
    val id: String = "",
    val slotNumber: Int = 0,
    val imageUrl: String,
    val targetUrl: String = ""
)
