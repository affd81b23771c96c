/*
 * Runs a point-of-interest search for a PublishViewModel through its API service and turns every
 * failure into an empty list.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log

import com.dalrorel.ty.data.api.LocationPOI

internal suspend fun PublishViewModel.searchAmapPOIs(
    keyword: String,
    city: String?,
    latitude: Double?,
    longitude: Double?,
    page: Int,
    size: Int,
    localOnly: Boolean,
    radius: Int?
): List<LocationPOI> {
    val kw = keyword.trim()
    // A keyword that is blank after trimming skips the network call entirely.
    if (kw.isBlank()) return emptyList()

    val response = try {
        apiService.searchAmapPOIs(
            keyword = kw,
            city = city,
            latitude = latitude,
            longitude = longitude,
            page = page,
            size = size,
            enableNearbyRankingBoost = if (localOnly) 1 else 0,
            nearbyRadiusMeters = radius
        )
    } catch (e: Exception) {
        Log.e("PublishViewModel", "高德POI搜索失败", e)
        return emptyList()
    }

    return try {
        val body = response.data
        // Results count only when both the outer response and the nested body report success, and
        // a null body also yields no results.
        if (!response.isSuccess || body == null || !body.isSuccess) return emptyList()
        body.data ?: emptyList()
    } catch (e: Exception) {
        Log.e("PublishViewModel", "高德POI搜索失败", e)
        emptyList()
    }
}
