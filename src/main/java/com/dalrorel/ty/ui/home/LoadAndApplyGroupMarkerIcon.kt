/*
 * Builds a group-chat marker icon from a team's avatar, title and member count, caches it under a
 * key the caller supplies, and applies it to the marker. The avatar bitmap must load before the
 * icon can be composed.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.Marker
import com.dalrorel.ty.data.api.NearbyTeam
import kotlin.math.roundToInt

/** 加载群聊头像，生成群聊标记图标后写入缓存并更新标记 */
internal suspend fun loadAndApplyGroupMarkerIcon(
    context: Context,
    optimizedAvatarUrl: String,
    markerDensityScale: Float,
    team: NearbyTeam,
    memberCount: Int,
    isSelected: Boolean,
    surfaceColor: Color,
    fontColor: Color,
    secondaryFontColor: Color,
    groupIconCache: SnapshotStateMap<String, BitmapDescriptor>,
    loadedKey: String,
    marker: Marker?
) {
    // Both sizes are 42 times the density scale, rounded, so scale 2.5 gives 105 for each and the
    // avatar is requested square.
    val imageSizePx = (42f * markerDensityScale).roundToInt()
    val heightDp = (42f * markerDensityScale).roundToInt()
    val bitmap = loadMarkerBitmap(context, optimizedAvatarUrl, imageSizePx, heightDp)
    // A failed avatar load skips icon creation, caching and the marker update.
    if (bitmap == null) return
    val icon = createGroupChatMarkerIcon(
        title = team.title,
        memberCount = memberCount,
        selected = isSelected,
        scale = markerDensityScale,
        surfaceColor = surfaceColor,
        fontColor = fontColor,
        secondaryFontColor = secondaryFontColor,
        avatar = bitmap
    )
    // The entry is keyed by loadedKey rather than the URL.
    groupIconCache[loadedKey] = icon
    marker?.setIcon(icon)
}
