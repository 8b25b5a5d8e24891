/*
 * Holds a described service request as strings; every field defaults to empty except category,
 * which defaults to "Semua".
 */
package com.teldedex.app.data

data class AiServiceIntent(
    val category: String = "Semua",
    val categoryDetail: String = "",
    val serviceKeyword: String = "",
    val needSummary: String = "",
    val urgency: String = "",
    val preferredTime: String = "",
    val locationHint: String = "",
    val followUpQuestion: String = ""
)
