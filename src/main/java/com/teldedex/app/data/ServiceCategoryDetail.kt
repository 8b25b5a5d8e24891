/*
 * A named detail entry whose id and categoryId default to empty strings.
 */
package com.teldedex.app.data

data class ServiceCategoryDetail(
    val id: String = "",
    val categoryId: String = "",
    val name: String
)
