/*
 * Holds a partner's claim for one skill; every field has a default, so it builds with no
 * arguments.
 */
package com.teldedex.app.model

data class PartnerSkillDetail(
    val categoryId: String = "",
    val skillId: String = "",
    val skillLevelClaim: String = "new",
    val experienceBucket: String = "lt_1_year",
    val previousWork: String = "",
    val selfDescription: String = "",
    val tools: List<String> = emptyList(),
    val portfolioUrls: List<String> = emptyList(),
    val priceMin: Long = 0L,
    val priceMax: Long = 0L
)
