/*
 * Pairs a category name, with an optional id and icon URL, with its detail entries.
 */
package com.teldedex.app.data

data class ServiceCategory(
    val id: String = "",
    val name: String,
    val iconUrl: String = "",
    val details: List<ServiceCategoryDetail>
)
