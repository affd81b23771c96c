/*
 * Loads a marker icon for an avatar URL, caches it under that URL and applies it to the user
 * marker.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.Marker

internal suspend fun updateAvatarMarker(
    context: Context,
    optimizedAvatarUrl: String,
    userMarkerSizePx: Int,
    userMarkerBorderPx: Float,
    surfaceColor: Color,
    fontColor: Color,
    avatarIconCache: MutableMap<String, BitmapDescriptor>,
    marker: Marker?
) {
    // When no icon is returned, nothing changes, and a null marker still has its icon cached.
    loadAvatarMarkerIcon(context, optimizedAvatarUrl, userMarkerSizePx, userMarkerBorderPx, surfaceColor, fontColor)?.let { descriptor ->
        avatarIconCache[optimizedAvatarUrl] = descriptor
        marker?.setIcon(descriptor)
    }
}
