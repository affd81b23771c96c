/*
 * Helpers for the nearby map. The first turns the camera's visible region into a search radius,
 * the second runs an AMap POI search inside that radius and maps the hits to MapSearchResult, and
 * the third draws a ringed round avatar bitmap for user markers.
 */
package com.dalrorel.ty.ui.nearby

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.location.Location
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiSearch
import com.dalrorel.ty.data.model.MapSearchResult
import com.dalrorel.ty.ui.home.loadMarkerBitmap
import com.dalrorel.ty.ui.publish.searchPoiAsync

/**
 * The distance in km from [target] to the farthest corner of what the map view shows; 5 km before the view has
 * a size.
 */
internal fun calculateVisibleRadiusKm(aMap: AMap, target: LatLng): Double {
    // Only the northeast corner of the visible bounds is measured against the target.
    val bounds = aMap.projection.visibleRegion.latLngBounds
    val results = FloatArray(1)
    Location.distanceBetween(target.latitude, target.longitude, bounds.northeast.latitude, bounds.northeast.longitude, results)
    // distanceBetween writes metres into results[0], so 2500 m becomes 2.5 km. When the distance
    // comes out as 0, as before layout gives the view a size, the 5 km fallback is used.
    return if (results[0] > 0f) results[0] / 1000.0 else 5.0
}

/** Places matching [query] within [radiusKm] of [center], nearest first (AMap place search). */
internal suspend fun searchGlobalPlaces(context: Context, query: String, center: LatLng, radiusKm: Double): List<MapSearchResult> {
    // A blank query returns at once without building a search.
    if (query.isBlank()) return emptyList()
    val search = PoiSearch(context, PoiSearch.Query(query, "", "").apply { pageSize = 20 })
    // The radius is passed in whole metres, truncated: 2.75 km becomes 2750 m, and 0.0004 km
    // becomes 0.
    search.bound = PoiSearch.SearchBound(LatLonPoint(center.latitude, center.longitude), (radiusKm * 1000).toInt(), true)
    // A null result becomes an empty list, and hits without coordinates are dropped. A hit without
    // a poiId gets an id built from its coordinates, such as "31.2_121.5".
    return searchPoiAsync(search)?.pois.orEmpty().mapNotNull { poi ->
        val point = poi.latLonPoint ?: return@mapNotNull null
        MapSearchResult(
            id = poi.poiId ?: "${point.latitude}_${point.longitude}",
            name = poi.title.orEmpty(),
            address = poi.snippet.orEmpty(),
            latitude = point.latitude,
            longitude = point.longitude,
            distanceMeters = poi.distance,
        )
    }
}

/**
 * A round avatar marker with a [borderColor] ring; null when the avatar cannot be loaded. [placeholderColor]
 * fills the circle behind a transparent avatar.
 */
internal suspend fun loadAvatarMarkerIcon(
    context: Context,
    avatarUrl: String,
    sizePx: Int,
    borderPx: Float,
    borderColor: Color,
    placeholderColor: Color,
): BitmapDescriptor? {
    // The avatar is requested at the marker's own size, so the shader, anchored at the canvas
    // origin, lines up with the circle without scaling.
    val avatar = loadMarkerBitmap(context, avatarUrl, sizePx, sizePx) ?: return null
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val radius = sizePx / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = borderColor.toArgb()
    // The drawing order matters: first the full circle in the border colour, then the inner circle
    // in the placeholder colour, then the avatar clipped to that same inner circle. With sizePx
    // 108 and borderPx 6, the radius is 54 and a 6 px ring surrounds a 48 px avatar disc.
    canvas.drawCircle(radius, radius, radius, paint)
    paint.color = placeholderColor.toArgb()
    canvas.drawCircle(radius, radius, radius - borderPx, paint)
    // The paint is reused, so the shader replaces the fill colour for the last circle only. CLAMP
    // repeats the edge pixels if the image is smaller than the canvas.
    paint.shader = BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    canvas.drawCircle(radius, radius, radius - borderPx, paint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}
