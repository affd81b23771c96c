/*
 * Renders a small, non-interactive map preview of a vehicle's position, with optional car icon,
 * dark scrim and address badge layered over it, and a full-size tap target on top. The composable
 * first picks a display coordinate (native coordinates as given, otherwise GPS coordinates
 * converted through CoordinateConverter), then centres a remembered MapView on it. A keyed effect
 * separately reverse-geocodes that coordinate off the main thread into a short "city·place" label
 * for the bottom badge. The MapView is created once per composition and destroyed when the
 * composable leaves.
 */
package com.dalrorel.ty.ui.car

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.ui.theme.ThemeColor
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VehicleMiniMap(
    latitude: Double?,
    longitude: Double?,
    nativeLatitude: Double? = null,
    nativeLongitude: Double? = null,
    onMapClick: () -> Unit,
    modifier: Modifier = Modifier,
    carImageUrl: String? = null,
    scrimAlpha: Float = 0f,
    iconSize: Dp = 36.dp,
    showCarIcon: Boolean = true,
    showLocationBadge: Boolean = true,
    showBadgeBackground: Boolean = true
) {
    val context = LocalContext.current
    // Recomputed only when one of the four input coordinates changes, so the coordinate conversion
    // does not run on every recomposition; null means neither coordinate pair passed
    // isValidLocation.
    val resolvedLocation = remember(latitude, longitude, nativeLatitude, nativeLongitude) {
        resolveAmapDisplayCoordinate(
            context = context,
            latitude = latitude,
            longitude = longitude,
            nativeLatitude = nativeLatitude,
            nativeLongitude = nativeLongitude
        )
    }
    val hasLocation = resolvedLocation != null
    // Without a usable location the map is still centred on a fixed fallback coordinate, but
    // hasLocation stays false, so no icon or badge is drawn over it.
    val displayLatitude = resolvedLocation?.latitude ?: 22.5400
    val displayLongitude = resolvedLocation?.longitude ?: 114.0600
    val locationText = remember { mutableStateOf<String?>(null) }
    val addressLoading = remember { mutableStateOf(false) }

    val mapView = rememberMapViewWithLifecycle()

    // Restarts whenever the raw latitude or longitude or showLocationBadge changes; a restart
    // cancels any geocoding still running from the previous keys.
    LaunchedEffect(latitude, longitude, showLocationBadge) {
        if (!hasLocation || !showLocationBadge) {
            locationText.value = null
            addressLoading.value = false
            return@LaunchedEffect
        }
        // The loading flag is raised before the suspend call, so overlayLabel shows the
        // placeholder text until resolveLocationLabel returns a label or null.
        addressLoading.value = true
        locationText.value = resolveLocationLabel(context, displayLatitude, displayLongitude)
        addressLoading.value = false
    }

    // The badge is hidden when disabled, shows placeholder text while loading, and afterwards
    // shows the geocoded label only if it is non-blank; a failed lookup therefore leaves no badge.
    val overlayLabel = when {
        !showLocationBadge -> null
        addressLoading.value -> "定位中..."
        else -> locationText.value?.takeIf { it.isNotBlank() }
    }

    Box(modifier = modifier) {
        // The update block runs on each recomposition that reaches it, re-applying the settings
        // and snapping the camera back to the display coordinate at zoom 15.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { mapViewInstance ->
                val map = mapViewInstance.map
                map.uiSettings.apply {
                    // All controls and gestures are turned off so the map stays a static preview
                    // and cannot pan, zoom, rotate or tilt.
                    isZoomControlsEnabled = false
                    isMyLocationButtonEnabled = false
                    isScaleControlsEnabled = false
                    isCompassEnabled = false
                    isZoomGesturesEnabled = false
                    isScrollGesturesEnabled = false
                    isRotateGesturesEnabled = false
                    isTiltGesturesEnabled = false
                }
                // 1: standard map type
                map.mapType = 1
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(displayLatitude, displayLongitude),
                        15f
                    )
                )
            }
        )

        // Skipped entirely at the default alpha of 0, so no transparent layer is added.
        if (scrimAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
            )
        }

        // The overlay is drawn only for a real location and only when it has something to show,
        // either the car icon or a non-null label.
        if (hasLocation && (showCarIcon || overlayLabel != null)) {
            VehicleMapOverlay(
                marker = carImageUrl,
                iconSize = iconSize,
                label = overlayLabel,
                showCarIcon = showCarIcon,
                showBadgeBackground = showBadgeBackground,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Drawn last, so it sits above the map and overlay and takes every tap in the area for
        // onMapClick.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onMapClick)
        )
    }
}

/**
 * Native coordinates take priority over raw ones. For example, native (0.0, 114.1) fails
 * validation, so the raw pair is converted instead, and if the raw pair also fails, the result is
 * null.
 */
fun resolveAmapDisplayCoordinate(
    context: Context,
    latitude: Double?,
    longitude: Double?,
    nativeLatitude: Double?,
    nativeLongitude: Double?
): LatLng? {
    // Native coordinates are used as they are
    if (isValidLocation(nativeLatitude, nativeLongitude)) {
        val natLat = nativeLatitude!!
        val natLng = nativeLongitude!!
        return LatLng(natLat, natLng)
    }

    // Otherwise the GPS coordinates are converted, falling back to the raw ones on failure
    if (!isValidLocation(latitude, longitude)) return null
    
    val rawLat = latitude!!
    val rawLng = longitude!!
    val sourceLatLng = LatLng(rawLat, rawLng)

    // Any Throwable from the converter, not only exceptions, falls back to the unconverted GPS
    // point, so the caller always gets a coordinate once the raw pair is valid.
    return try {
        CoordinateConverter(context)
            .from(CoordinateConverter.CoordType.GPS)
            .coord(sourceLatLng)
            .convert()
    } catch (_: Throwable) {
        sourceLatLng
    }
}

@Composable
private fun rememberMapViewWithLifecycle(): MapView {
    // Built with the application instance rather than the composition's context and created once
    // per composition; onCreate is called with an empty Bundle, so no saved map state is restored.
    val mapView = remember {
        MapView(DalrorelApplication.instance).apply {
            onCreate(Bundle())
        }
    }
    // Keyed on Unit, so disposal happens only when this composable leaves the composition,
    // destroying the single remembered MapView.
    DisposableEffect(Unit) {
        onDispose {
            mapView.onDestroy()
        }
    }
    return mapView
}

@Composable
private fun VehicleMapOverlay(
    marker: String?,
    iconSize: Dp,
    label: String?,
    showCarIcon: Boolean,
    showBadgeBackground: Boolean,
    modifier: Modifier = Modifier
) {
    // The icon and label are independent: either one can be drawn without the other, and the
    // parent only calls this when at least one is present.
    Box(modifier = modifier) {
        if (showCarIcon) {
            // With a background, the icon sits in a centred rounded surface-coloured card with 6dp
            // padding; without one, the icon itself is centred.
            if (showBadgeBackground) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(
                            color = ThemeColor.surface.copy(alpha = 0.92f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(6.dp)
                ) {
                    // A non-blank URL is loaded remotely through Coil; a null or blank marker
                    // falls back to the bundled car drawable tinted with the theme font colour.
                    if (!marker.isNullOrBlank()) {
                        AsyncImage(
                            model = marker,
                            contentDescription = "车辆图标",
                            modifier = Modifier.size(iconSize),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_car),
                            contentDescription = "车辆图标",
                            tint = ThemeColor.font,
                            modifier = Modifier.size(iconSize)
                        )
                    }
                }
            } else {
                if (!marker.isNullOrBlank()) {
                    AsyncImage(
                        model = marker,
                        contentDescription = "车辆图标",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(iconSize),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_car),
                        contentDescription = "车辆图标",
                        tint = ThemeColor.font,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(iconSize)
                    )
                }
            }
        }

        // Blank labels are skipped here as well, even though the caller already filters them out.
        if (!label.isNullOrBlank()) {
            // Pill-shaped badge anchored 10dp above the bottom edge; the text is limited to one
            // line and ellipsized so long addresses cannot grow the badge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp)
                    .background(
                        color = ThemeColor.surface.copy(alpha = 0.92f),
                        shape = RoundedCornerShape(50)
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = null,
                        tint = ThemeColor.font,
                        modifier = Modifier.size(12.dp)
                    )
                    Text(
                        text = label,
                        color = ThemeColor.font,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * Both parts must be non-null, and an exact 0.0 in either one counts as missing, so (0.0, 114.0)
 * is rejected even though it is a real point.
 */
private fun isValidLocation(latitude: Double?, longitude: Double?): Boolean {
    return latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0
}

/**
 * Runs on the IO dispatcher because the Geocoder lookup blocks. Only the first of at most one
 * result is used, and any failure, including an unavailable geocoder, becomes null through
 * runCatching.
 */
internal suspend fun resolveLocationLabel(
    context: Context,
    latitude: Double,
    longitude: Double
): String? = withContext(Dispatchers.IO) {
    runCatching {
        val geocoder = Geocoder(context, Locale.CHINA)
        val address = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        address?.let { formatAddress(it) }
    }.getOrNull()
}

private fun formatAddress(address: Address): String? {
    // The city falls back from locality to subAdminArea to adminArea, and the place from
    // subLocality to thoroughfare to featureName; the first non-null value in each chain wins.
    val city = address.locality ?: address.subAdminArea ?: address.adminArea
    val place = address.subLocality ?: address.thoroughfare ?: address.featureName
    // Values are trimmed, blanks are dropped and duplicates merged. For example, city "A" and
    // place "A" collapse to the single label "A", while "A" and "B" give "A·B"; if both are
    // missing, the result is null.
    val parts = listOfNotNull(city, place)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (parts.isEmpty()) return null
    return if (parts.size == 1) parts.first() else parts.take(2).joinToString("·")
}
