/*
 * A named place with its address and coordinates in degrees.
 */
package com.teldedex.app.ui.screens

data class PickedLocation(
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double
)
