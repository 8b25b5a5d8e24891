/*
 * Returns a new list in ascending slotNumber order; equal slots keep input order.
 */
package com.teldedex.app.data

internal fun List<HomeBanner>.sortHomeBannersBySlotNumber(): List<HomeBanner> = sortedBy { banner -> banner.slotNumber }
