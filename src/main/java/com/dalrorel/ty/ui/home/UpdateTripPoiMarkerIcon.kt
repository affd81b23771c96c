/*
 * Loads a place image, wraps it in a bubble marker icon with the item's name, caches the icon
 * under a key the caller supplies, and applies it to the marker.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.Marker
import com.dalrorel.ty.data.model.TripPOILibraryMapItem
import kotlin.math.roundToInt

/** 加载地点图片，生成气泡图标后写入缓存并更新标记 */
internal suspend fun updateTripPoiMarkerIcon(
    context: Context,
    primaryImageUrl: String,
    markerDensityScale: Float,
    item: TripPOILibraryMapItem,
    isSelected: Boolean,
    tripPOIIconCache: SnapshotStateMap<String, BitmapDescriptor>,
    loadedKey: String,
    marker: Marker?
) {
    // Both sizes are 44 times the density scale, rounded, so scale 3.0 gives 132 for each.
    val imageSizePx = (44f * markerDensityScale).roundToInt()
    val heightDp = (44f * markerDensityScale).roundToInt()
    val bitmap = loadMarkerBitmap(context, primaryImageUrl, imageSizePx, heightDp)
    // A failed image load returns before any icon is built or cached.
    if (bitmap == null) return
    val icon = createTripPOIBubbleMarkerIcon(
        title = item.name.ifBlank { "地点库" },
        image = bitmap,
        selected = isSelected,
        scale = markerDensityScale
    )
    tripPOIIconCache[loadedKey] = icon
    marker?.setIcon(icon)
}
