package com.teldedex.app.ui.screens

/**
 * Every part defaults to an empty string, so a missing part is blank rather than null.
 */
internal data class ProviderLocationParts(
    val provinceName: String = "",
    val cityName: String = "",
    val districtName: String = "",
    val villageName: String = "",
    val streetAddress: String = "",
    val fullAddress: String = "",
)
