/*
 * Loads a bordered avatar icon for a user marker, caches it under the avatar URL, then applies it
 * to the marker if there is one.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.ui.nearby.loadAvatarMarkerIcon
import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.Marker

/** 加载用户头像图标，写入缓存并更新标记 */
internal suspend fun loadAndApplyAvatarMarkerIcon(
    context: Context,
    optimizedAvatarUrl: String,
    userMarkerSizePx: Int,
    userMarkerBorderPx: Float,
    surfaceColor: Color,
    avatarIconCache: SnapshotStateMap<String, BitmapDescriptor>,
    marker: Marker?
) {
    // A null result returns early, so nothing is cached and the marker keeps its current icon.
    val icon = loadAvatarMarkerIcon(
        context = context,
        avatarUrl = optimizedAvatarUrl,
        sizePx = userMarkerSizePx,
        borderPx = userMarkerBorderPx,
        borderColor = surfaceColor,
        placeholderColor = Color.White.copy(alpha = 0.9f)
    ) ?: return
    avatarIconCache[optimizedAvatarUrl] = icon
    // The cache is still written when marker is null.
    marker?.setIcon(icon)
}
