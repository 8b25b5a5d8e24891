package com.teldedex.app.ui.screens

import com.teldedex.app.data.RegionOption

/**
 * Option lists for city, district and village are kept alongside the chosen values.
 */
internal data class ResolvedProviderRegions(
    val province: RegionOption = RegionOption("", ""),
    val city: RegionOption = RegionOption("", ""),
    val district: RegionOption = RegionOption("", ""),
    val village: RegionOption = RegionOption("", ""),
    val cities: List<RegionOption> = emptyList(),
    val districts: List<RegionOption> = emptyList(),
    val villages: List<RegionOption> = emptyList(),
) {
    /**
     * True only when all four levels have an id that is not blank. The default RegionOption("",
     * "") and whitespace-only ids count as unresolved.
     */
    val isComplete: Boolean
        get() = province.id.isNotBlank() &&
            city.id.isNotBlank() &&
            district.id.isNotBlank() &&
            village.id.isNotBlank()
}
