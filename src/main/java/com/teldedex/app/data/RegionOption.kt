package com.teldedex.app.data

/**
 * One entry of a region list (province, city, district or village): its id and its name.
 */
data class RegionOption(val id: String, val name: String)
