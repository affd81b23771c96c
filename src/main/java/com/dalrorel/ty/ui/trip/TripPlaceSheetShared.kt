/*
 * Shared helpers and composables for the trip place sheets. Pure functions clean up categories,
 * addresses, image URL lists and distance text, and score POI search candidates by keyword,
 * region, address, distance and category. The navigation helpers find which map apps are installed
 * and launch a deep link, with a generic geo intent as the fallback. The composables draw a
 * place's image strip with a full-screen gallery, a map preview comparing the current and
 * corrected positions, and a picker for navigation apps. The map preview gets its MapView from
 * rememberTripPlaceMapViewWithLifecycle, which creates the view once, passes resume and pause
 * through mapViewLifecycleObserver and destroys the view on dispose.
 */
package com.dalrorel.ty.ui.trip

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.TripPlanPlaceItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import java.util.Locale
import kotlin.math.min

/**
 * Fixed, ordered category labels offered for editing. normalizedEditableTripCategory maps three
 * alternative spellings onto entries of this list.
 */
private val editableTripCategories = listOf("景点", "游玩", "吃喝", "购物", "住宿", "交通", "其它", "自定义")

/**
 * Checks detailAddress, then address, then sourceLine, and returns the first match of 2–12 CJK
 * characters followed by one of 市/区/县/州. The quantifier is greedy, so "浙江省杭州市西湖区" yields the whole
 * run rather than "杭州市". Returns an empty string when no candidate matches.
 */
internal fun inferCityHint(place: TripPlanPlaceItem): String {
    val candidates = listOf(place.detailAddress, place.address, place.sourceLine)
    return candidates.firstNotNullOfOrNull { text ->
        Regex("[\\u4e00-\\u9fa5]{2,12}(市|区|县|州)").find(text)?.value
    }.orEmpty()
}

internal fun getEditableTripCategories(): List<String> = editableTripCategories

/**
 * Trims the input and returns "景点" for blank input. Three synonyms are rewritten to the spellings
 * used in editableTripCategories. Any other text passes through unchanged, even when it is not in
 * that list.
 */
internal fun normalizedEditableTripCategory(raw: String): String {
    val value = raw.trim()
    if (value.isBlank()) return "景点"
    return when (value) {
        "其他" -> "其它"
        "娱乐" -> "游玩"
        "美食" -> "吃喝"
        else -> value
    }
}

/**
 * Zero or negative distances return an empty string, so callers can hide the label. Below 1000,
 * whole metres are shown ("850m"); otherwise one decimal of kilometres (1530 → "1.5km").
 * String.format without a Locale uses the default locale, so the decimal separator can vary.
 */
internal fun formatDistanceText(distanceMeters: Int): String {
    if (distanceMeters <= 0) return ""
    return if (distanceMeters < 1000) "${distanceMeters}m" else String.format("%.1fkm", distanceMeters / 1000f)
}

/**
 * Joins province, city, district and street address with single spaces, dropping null or blank
 * parts. For example, a null city gives "省 区 路1号" rather than a double space.
 */
internal fun composePoiAddress(poi: LocationPOI): String {
    return listOf(
        poi.province.orEmpty().trim(),
        poi.city.orEmpty().trim(),
        poi.district.orEmpty().trim(),
        poi.address.orEmpty().trim()
    )
        .filter { it.isNotBlank() }
        .joinToString(" ")
}

/**
 * Turns the listed separators into spaces, splits on space, newline and tab, and drops tokens
 * shorter than two characters. It then removes duplicates in first-seen order, because toSet keeps
 * insertion order. Example: "杭州市, 西湖区-A" → ["杭州市", "西湖区"], since "A" is too short.
 */
internal fun addressTokens(text: String): List<String> {
    val normalized = text
        .replace(",", " ")
        .replace("，", " ")
        .replace("·", " ")
        .replace("|", " ")
        .replace("/", " ")
        .replace("-", " ")
    return normalized
        .split(" ", "\n", "\t")
        .map { it.trim() }
        .filter { it.length >= 2 }
        .toSet()
        .toList()
}

/**
 * Uses detailAddress unless it is blank or the placeholder "待补充地址". Otherwise it falls back to the
 * trimmed address, which may itself be blank.
 */
internal fun preferredPlaceAddressText(place: TripPlanPlaceItem): String {
    val detail = place.detailAddress.trim()
    if (detail.isNotBlank() && detail != "待补充地址") return detail
    return place.address.trim()
}

/**
 * Keeps the first occurrence of each image and preserves input order. A later URL is dropped if
 * its normalized path or its bare file name was already seen. The trimmed original URL is added,
 * not the normalized key.
 */
internal fun dedupeTripImageUrls(urls: List<String>): List<String> {
    return buildList {
        val seenKeys = linkedSetOf<String>()
        val seenFileNames = linkedSetOf<String>()
        urls.forEach { raw ->
            val clean = raw.trim()
            if (clean.isBlank()) return@forEach
            // Normalizes to a comparison key: relative form, query removed, leading slashes
            // removed, lowercased. If that leaves nothing, the lowercased raw text is used
            // instead.
            val key = MediaUrlHelper.toRelativeUrl(clean)
                .substringBefore("?")
                .trim()
                .trimStart('/')
                .lowercase()
                .ifBlank { clean.lowercase() }
            // Takes the text after the last slash, or an empty string if there is no slash. Keys
            // without a folder are therefore compared only by path. Keys "a/img.jpg" and
            // "b/IMG.jpg" share the file name "img.jpg", so the second is dropped.
            val fileName = key.substringAfterLast('/', "").trim().lowercase()
            val duplicatedByPath = key.isNotBlank() && key in seenKeys
            val duplicatedByFileName = fileName.isNotBlank() && fileName in seenFileNames
            if (duplicatedByPath || duplicatedByFileName) return@forEach
            seenKeys += key
            if (fileName.isNotBlank()) seenFileNames += fileName
            add(clean)
        }
    }
}

/**
 * Adds up independent integer signals for a POI; a higher score means a better candidate. Worked
 * example: exact name (+80), region token found (+80) and an anchor 500 m away (+32) gives 192.
 * The same candidate with no region match gives 80 − 160 + 32 = −48.
 */
internal fun candidateScore(
    item: LocationPOI,
    keyword: String,
    cityHint: String,
    selectedCategory: String,
    preferredAddress: String,
    preferredAddressTokens: List<String>,
    regionTokens: List<String>,
    anchorLatitude: Double? = null,
    anchorLongitude: Double? = null
): Int {
    val normalizedKeyword = keyword.trim()
    val fullAddress = composePoiAddress(item)
    var score = 0

    // An exact name match earns 80 points. Otherwise, containment in either direction earns 36,
    // but only for a non-blank keyword.
    if (item.name == normalizedKeyword) {
        score += 80
    } else if (normalizedKeyword.isNotBlank() && (item.name.contains(normalizedKeyword) || normalizedKeyword.contains(item.name))) {
        score += 36
    }

    // The two checks add up independently: a hint found in city or address gives +24, and a hint
    // also found in district gives another +12.
    if (cityHint.isNotBlank()) {
        if (item.city.orEmpty().contains(cityHint) || item.address.orEmpty().contains(cityHint)) score += 24
        if (item.district.orEmpty().contains(cityHint)) score += 12
    }

    if (regionTokens.isNotEmpty()) {
        val matchedRegion = regionTokens.any { token ->
            token.isNotBlank() && (
                fullAddress.contains(token) ||
                    item.city.orEmpty().contains(token) ||
                    item.district.orEmpty().contains(token) ||
                    item.province.orEmpty().contains(token)
                )
        }
        // When region tokens are supplied, missing all of them costs 160 points while a hit gains
        // 80. This 240-point swing outweighs most other signals. An empty token list leaves the
        // score unchanged.
        score += if (matchedRegion) 80 else -160
    }

    // Containment of the whole address in either direction gives +80. Each token found anywhere in
    // the POI's address fields adds 10, capped at 50, so five or more hits score the same.
    if (preferredAddress.isNotBlank()) {
        if (fullAddress.contains(preferredAddress) || preferredAddress.contains(fullAddress)) {
            score += 80
        }
        val addressHits = preferredAddressTokens.count { token ->
            token.isNotBlank() && (
                fullAddress.contains(token) ||
                    item.city.orEmpty().contains(token) ||
                    item.district.orEmpty().contains(token) ||
                    item.province.orEmpty().contains(token)
                )
        }
        score += min(50, addressHits * 10)
    }

    // Coordinates of exactly 0.0 count as missing. Location.distanceBetween writes the distance in
    // metres into result[0]: under 1 km gives +32, under 3 km +20, under 8 km +8, and anything
    // farther costs 6.
    if (anchorLatitude != null && anchorLongitude != null && item.latitude != 0.0 && item.longitude != 0.0) {
        val result = FloatArray(1)
        Location.distanceBetween(anchorLatitude, anchorLongitude, item.latitude, item.longitude, result)
        val distance = result[0]
        score += when {
            distance < 1000f -> 32
            distance < 3000f -> 20
            distance < 8000f -> 8
            else -> -6
        }
    } else if (item.distance > 0) {
        // Without a usable anchor or POI coordinates, the search-supplied distance is used when it
        // is positive. Under 1000 gives +20, under 3000 gives +12, and anything farther adds
        // nothing.
        score += when {
            item.distance < 1000 -> 20
            item.distance < 3000 -> 12
            else -> 0
        }
    }

    // Each category rule adds 16 when the POI type and the selected category agree; at most one of
    // these three rules can apply to a single category string.
    if (item.type.orEmpty().contains("餐饮") && (selectedCategory.contains("吃喝") || selectedCategory.contains("美食"))) score += 16
    if ((item.type.orEmpty().contains("住宿") || item.type.orEmpty().contains("酒店")) && selectedCategory.contains("住")) score += 16
    if (item.type.orEmpty().contains("交通") && selectedCategory.contains("交通")) score += 16
    return score
}

/**
 * Both coordinates must be present; a value of 0.0 still counts as present here.
 */
internal fun canOpenNavigation(place: TripPlanPlaceItem): Boolean = place.latitude != null && place.longitude != null

/**
 * Returns an empty list when the place has no coordinates. Otherwise each installed map app is
 * listed in a fixed order, and SYSTEM is always added last.
 */
internal fun availableTripNavigationApps(context: Context, place: TripPlanPlaceItem): List<TripNavigationApp> {
    if (!canOpenNavigation(place)) return emptyList()
    val installedApps = mutableListOf<TripNavigationApp>()
    listOf(
        TripNavigationApp.AMAP to "com.autonavi.minimap",
        TripNavigationApp.BAIDU to "com.baidu.BaiduMap",
        TripNavigationApp.TENCENT to "com.tencent.map",
        TripNavigationApp.GOOGLE to "com.google.android.apps.maps"
    ).forEach { (app, packageName) ->
        val installed = runCatching {
            // getPackageInfo throws when the package is absent, and runCatching turns that into
            // false. On Android 11 and later, only packages that the manifest makes visible can be
            // detected this way.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        }.getOrDefault(false)
        if (installed) installedApps += app
    }
    installedApps += TripNavigationApp.SYSTEM
    return installedApps
}

/**
 * Does nothing if either coordinate is missing. A blank place name becomes "目的地", and the label is
 * URI-encoded before it goes into the link.
 */
internal fun openTripPlaceNavigation(context: Context, place: TripPlanPlaceItem, app: TripNavigationApp) {
    val latitude = place.latitude ?: return
    val longitude = place.longitude ?: return
    val label = place.name.ifBlank { "目的地" }
    val uri = when (app) {
        TripNavigationApp.AMAP -> Uri.parse(
            "androidamap://navi?sourceApplication=tyapp&lat=$latitude&lon=$longitude&dev=0&style=2&poiname=${Uri.encode(label)}"
        )
        TripNavigationApp.BAIDU -> Uri.parse(
            "baidumap://map/direction?destination=$latitude,$longitude|${Uri.encode(label)}&mode=driving"
        )
        TripNavigationApp.TENCENT -> Uri.parse(
            "qqmap://map/routeplan?type=drive&to=${Uri.encode(label)}&tocoord=$latitude,$longitude"
        )
        TripNavigationApp.GOOGLE -> Uri.parse("google.navigation:q=$latitude,$longitude")
        TripNavigationApp.SYSTEM -> Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})")
    }
    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context. setPackage pins the
    // intent to the chosen app. SYSTEM leaves the geo: intent open to any handler.
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        when (app) {
            TripNavigationApp.AMAP -> setPackage("com.autonavi.minimap")
            TripNavigationApp.BAIDU -> setPackage("com.baidu.BaiduMap")
            TripNavigationApp.TENCENT -> setPackage("com.tencent.map")
            TripNavigationApp.GOOGLE -> setPackage("com.google.android.apps.maps")
            TripNavigationApp.SYSTEM -> Unit
        }
    }
    // Launch failures such as ActivityNotFoundException are swallowed, so a failed launch shows
    // nothing to the user.
    runCatching { context.startActivity(intent) }
}

@Composable
internal fun TripPlaceDetailMediaBlock(images: List<String>) {
    // −1 means the gallery is closed. The state is keyed on images, so a new list closes any open
    // gallery.
    var selectedImageIndex by remember(images) { mutableIntStateOf(-1) }
    // One image fills a 220 dp box, several images scroll horizontally as 268×206 dp cards, and an
    // empty list shows a placeholder icon. Tapping any image opens the gallery at that image.
    if (images.size == 1) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(ThemeColor.surface),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = images.first(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { selectedImageIndex = 0 },
                contentScale = ContentScale.Crop
            )
        }
    } else if (images.size > 1) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 1.dp)
        ) {
            items(images.size) { index ->
                AsyncImage(
                    model = images[index],
                    contentDescription = null,
                    modifier = Modifier
                        .width(268.dp)
                        .height(206.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable { selectedImageIndex = index },
                    contentScale = ContentScale.Crop
                )
            }
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(ThemeColor.surface),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Image,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeColor.font.copy(alpha = 0.24f)
            )
        }
    }

    // The isNotEmpty check matters because coerceIn(0, −1) would throw on an empty list.
    if (selectedImageIndex >= 0 && images.isNotEmpty()) {
        TripPlaceImageGallerySheet(
            images = images,
            initialIndex = selectedImageIndex.coerceIn(0, images.lastIndex)
        ) {
            // Dismissing resets the index to −1, which removes the sheet from composition.
            selectedImageIndex = -1
        }
    }
}

/**
 * Full-screen gallery that opens fully expanded. images must not be empty, because the index is
 * clamped to lastIndex. The selection is keyed on images and initialIndex and changes only when a
 * thumbnail is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripPlaceImageGallerySheet(
    images: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var selectedIndex by remember(images, initialIndex) { mutableIntStateOf(initialIndex.coerceIn(0, images.lastIndex)) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Black
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The counter is 1-based, so index 0 of 3 reads "1/3".
                Text(
                    text = "${selectedIndex + 1}/${images.size}",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "关闭",
                        tint = Color.White
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Fit scaling shows the whole image inside the 420 dp frame, whereas the
                // thumbnails and inline cards crop.
                AsyncImage(
                    model = images[selectedIndex],
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            if (images.size > 1) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp)
                ) {
                    // The selected thumbnail gets a thicker, fully white border; the others get a
                    // faint thin border.
                    itemsIndexed(images) { index, image ->
                        AsyncImage(
                            model = image,
                            contentDescription = null,
                            modifier = Modifier
                                .width(72.dp)
                                .height(72.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.White.copy(alpha = 0.08f))
                                .border(
                                    width = if (index == selectedIndex) 1.2.dp else 0.6.dp,
                                    color = if (index == selectedIndex) Color.White else Color.White.copy(alpha = 0.24f),
                                    shape = RoundedCornerShape(14.dp)
                                )
                                .clickable { selectedIndex = index },
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    }
}

/**
 * Transparent, unpadded Material button with the text "关闭", so it looks like a plain text link.
 */
@Composable
internal fun TextButtonLikeClose(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = ThemeColor.font
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text("关闭")
    }
}

@Composable
internal fun PoiMeta(text: String) {
    // A blank text renders nothing, so callers can pass optional fields straight in.
    if (text.isBlank()) return
    Text(
        text = text,
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(999.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color = ThemeColor.fontt,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
internal fun TripPlaceCorrectionMapPreview(
    currentPlace: TripPlanPlaceItem,
    targetPoi: LocationPOI?,
    currentPoi: LocationPOI? = null
) {
    // Uses the place's own coordinates first, then the current POI's. A POI coordinate of 0.0
    // counts as missing.
    val currentLat = currentPlace.latitude ?: currentPoi?.latitude?.takeIf { it != 0.0 }
    val currentLng = currentPlace.longitude ?: currentPoi?.longitude?.takeIf { it != 0.0 }
    val targetLat = targetPoi?.latitude?.takeIf { it != 0.0 }
    val targetLng = targetPoi?.longitude?.takeIf { it != 0.0 }
    // Both POIs count as the same only if their ids match and the current id is not null.
    val isSamePoi = currentPoi?.id != null && currentPoi.id == targetPoi?.id
    // When the target is the same POI and the place has no coordinates of its own, the current
    // marker already comes from that POI. The red target marker is then skipped so two markers do
    // not sit on the same spot.
    val mapHasOnlyCurrentPoi = isSamePoi && currentPlace.latitude == null && currentPlace.longitude == null
    val mapView = rememberTripPlaceMapViewWithLifecycle()
    val map = remember(mapView) { mapView.map }
    AndroidView(
        factory = { mapView },
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(22.dp)),
        update = { }
    )
    // Runs again whenever the map or any coordinate changes. clear() removes the previous markers
    // first so they do not pile up.
    LaunchedEffect(map, currentLat, currentLng, targetLat, targetLng) {
        if (map == null) return@LaunchedEffect
        map.clear()
        val points = buildList {
            if (currentLat != null && currentLng != null) {
                val currentPoint = LatLng(currentLat, currentLng)
                add(currentPoint)
                map.addMarker(
                    MarkerOptions()
                        .position(currentPoint)
                        .title("当前")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )
            }
            if (!mapHasOnlyCurrentPoi && targetLat != null && targetLng != null) {
                val targetPoint = LatLng(targetLat, targetLng)
                add(targetPoint)
                map.addMarker(
                    MarkerOptions()
                        .position(targetPoint)
                        .title("修正")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                )
            }
        }
        // Centers on the last point added, which is the target when there is one, otherwise the
        // current position. LatLng(20.0, 0.0) is used only when there are no points. Zoom is 11
        // with two markers and 13 otherwise.
        val center = points.lastOrNull() ?: LatLng(20.0, 0.0)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, if (points.size > 1) 11f else 13f))
    }
}

/**
 * Creates the MapView once and calls onCreate with an empty Bundle, so no saved map state is
 * restored.
 */
@Composable
internal fun rememberTripPlaceMapViewWithLifecycle(): MapView {
    val context = LocalContext.current
    val mapView = remember {
        MapView(context).apply {
            onCreate(Bundle())
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // When added, a lifecycle observer is brought up to the owner's current state, so an
    // already-resumed screen calls onResume right away. On dispose, the observer is removed and
    // the view is paused and destroyed, in that order.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onDestroy()
        }
    }

    return mapView
}

/**
 * Lists the detected apps and reports a tap through onSelectApp. It neither launches navigation
 * nor dismisses itself; the caller handles both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripPlaceNavigationAppPickerSheet(
    place: TripPlanPlaceItem,
    onDismiss: () -> Unit,
    onSelectApp: (TripNavigationApp) -> Unit
) {
    val sheetState = rememberModalBottomSheetState()
    val context = LocalContext.current
    // Caching by place id and coordinates avoids probing packages again on every recomposition.
    // Without coordinates, the list is empty and only the title shows.
    val apps = remember(place.id, place.latitude, place.longitude) { availableTripNavigationApps(context, place) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.shopBg
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("选择导航应用", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            apps.forEach { app ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(ThemeColor.surface)
                        .clickable { onSelectApp(app) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(app.title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/** Forwards the lifecycle's resume and pause to [mapView], as AMap's MapView needs. */
internal fun mapViewLifecycleObserver(mapView: MapView) = LifecycleEventObserver { _, event ->
    when (event) {
        // Only resume and pause are forwarded here. Creation happens when the view is built, and
        // destruction happens in the dispose block of rememberTripPlaceMapViewWithLifecycle.
        Lifecycle.Event.ON_RESUME -> mapView.onResume()
        Lifecycle.Event.ON_PAUSE -> mapView.onPause()
        else -> Unit
    }
}
