package com.dalrorel.ty.data.api

/**
 * 将公里数格式化为友好显示文字
 * < 1 km → "250米"
 * < 10 km → "3.5公里"
 * ≥ 10 km → "15公里"
 */
internal fun formatDistance(distanceKm: Double): String {
    return when {
        // toInt truncates, so 0.9996 km shows as "999米".
        distanceKm < 1.0  -> "${(distanceKm * 1000).toInt()}米"
        // Rounds to one decimal, so 9.96 km shows as "10.0公里".
        distanceKm < 10.0 -> "%.1f公里".format(distanceKm)
        else              -> "${distanceKm.toInt()}公里"
    }
}
