/*
 * Renders the visual part of a trip plan share card: a static map of the chosen places, with a
 * translucent panel over its lower part that holds the sharer's header and a per-day itinerary.
 * TripPlanShareHeroSectionContent stacks the map section under the foreground panel. The panel
 * composes the header and the itinerary, and the itinerary draws one card per DayPlacesSection
 * with one numbered row per place. The map section adds markers and a route to an AMap view and
 * moves the camera. It then uses requestSnapshot to replace the live view with a bitmap of it,
 * softened by gradient masks. All content comes from the parameters, plus UserSession for the
 * avatar fallback, and onOpenFilter is the only callback.
 */
package com.dalrorel.ty.ui.trip

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.dalrorel.ty.R
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.data.api.TripPlanSharePlace
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import kotlin.math.roundToInt

/**
 * Stacks the map section and the foreground panel in one Box, so the panel covers part of the map
 * instead of following it.
 */
@Composable
internal fun TripPlanShareHeroSectionContent(
    draft: TripPlanShareDraft,
    orderedPlaces: List<TripPlanSharePlace>,
    selectedMapPlaces: List<TripPlanSharePlace>,
    visibleDaySections: List<DayPlacesSection>,
    selectedSharePlaceIds: Set<String>,
    showFilter: Boolean,
    avatarUrl: String?,
    avatarDescription: String?,
    isDark: Boolean,
    onOpenFilter: () -> Unit
) {
    // With a 500dp map and the panel starting at 338dp, the panel's top overlaps the map's bottom
    // 162dp, the same band where the map section fades into its bottom colour.
    val panelTopOffset = 338.dp
    val mapHeight = 500.dp
    Box(modifier = Modifier.fillMaxWidth()) {
        // The map gets selectedMapPlaces while the panel gets orderedPlaces and
        // visibleDaySections, so the map and the list are fed from separate collections.
        TripPlanShareMapSectionContent(
            places = selectedMapPlaces,
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .height(mapHeight)
        )

        // Box draws its children in order, so this column and the panel inside it are drawn on top
        // of the map.
        Column {
            Spacer(Modifier.height(panelTopOffset))
            TripPlanShareForegroundPanelContent(
                draft = draft,
                orderedPlaces = orderedPlaces,
                visibleDaySections = visibleDaySections,
                selectedSharePlaceIds = selectedSharePlaceIds,
                showFilter = showFilter,
                avatarUrl = avatarUrl,
                avatarDescription = avatarDescription,
                isDark = isDark,
                onOpenFilter = onOpenFilter,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }
    }
}

/**
 * Draws a rounded panel in layers: a base gradient with a gradient border, a tint over the lower
 * part and a short white sheen at the top, with the header, a divider and the itinerary above
 * them.
 */
@Composable
internal fun TripPlanShareForegroundPanelContent(
    draft: TripPlanShareDraft,
    orderedPlaces: List<TripPlanSharePlace>,
    visibleDaySections: List<DayPlacesSection>,
    selectedSharePlaceIds: Set<String>,
    showFilter: Boolean,
    avatarUrl: String?,
    avatarDescription: String?,
    isDark: Boolean,
    onOpenFilter: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each stop has one value for dark mode and one for light mode. panelMidColor uses the same
    // values as mapFadeColor in the map section, so the map's faded bottom matches the panel.
    val panelTopColor = Color(if (isDark) 0xFF386194 else 0xFF6EC2F5)
    val panelMidColor = Color(if (isDark) 0xFF1F2E4D else 0xFF698AF2)
    val panelBottomColor = Color(if (isDark) 0xFF141F38 else 0xFF5E80E6)
    // Four colours spread evenly at 0, 1/3, 2/3 and 1 of the height. The first is a faint
    // near-white, so the top of the panel lets the map behind it show through, and the last is
    // fully opaque.
    val panelGradient = listOf(
        Color(0xFFF3F7FF).copy(alpha = if (isDark) 0.12f else 0.18f),
        panelTopColor.copy(alpha = if (isDark) 0.92f else 0.88f),
        panelMidColor.copy(alpha = if (isDark) 1.0f else 0.99f),
        panelBottomColor
    )

    // clip comes before background, so the gradient is cut to the 30dp rounded shape, and the
    // border is given the same shape so it traces that edge.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(30.dp))
            .background(
                brush = Brush.verticalGradient(colors = panelGradient)
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = if (isDark) 0.24f else 0.32f),
                        Color.White.copy(alpha = if (isDark) 0.06f else 0.12f)
                    )
                ),
                shape = RoundedCornerShape(30.dp)
            )
    ) {
        // matchParentSize sizes these overlays to the panel once the Column has been measured,
        // without changing the panel's own size. This overlay stays clear for the top 36% and only
        // tints from 72% down.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.36f to Color.Transparent,
                            0.72f to panelMidColor.copy(alpha = if (isDark) 0.14f else 0.1f),
                            1.0f to panelBottomColor.copy(alpha = if (isDark) 0.1f else 0.08f)
                        )
                    )
                )
        )

        // startY and endY are in pixels, not dp, so the sheen covers a fixed 180px: 60dp at
        // density 3, or 90dp at density 2.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = if (isDark) 0.08f else 0.14f),
                            Color.Transparent
                        ),
                        startY = 0f,
                        endY = 180f
                    )
                )
        )

        Column(
            modifier = Modifier.padding(
                start = 20.dp,
                top = 24.dp,
                end = 20.dp,
                bottom = 22.dp
            )
        ) {
            // The header sits above a divider, and the itinerary follows it in the same padded
            // column.
            TripPlanShareHeaderContent(
                draft = draft,
                avatarUrl = avatarUrl,
                avatarDescription = avatarDescription
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp),
                color = Color.White.copy(alpha = if (isDark) 0.12f else 0.18f)
            )

            TripPlanShareItineraryContent(
                draft = draft,
                orderedPlaces = orderedPlaces,
                visibleDaySections = visibleDaySections,
                selectedSharePlaceIds = selectedSharePlaceIds,
                showFilter = showFilter,
                isDark = isDark,
                onOpenFilter = onOpenFilter
            )
        }
    }
}

/**
 * Shows the subtitle and title on the left and a 60dp round avatar on the right, or a person icon
 * when no avatar URL is available.
 */
@Composable
internal fun TripPlanShareHeaderContent(
    draft: TripPlanShareDraft,
    avatarUrl: String?,
    avatarDescription: String?
) {
    // Falls back to the signed-in user's avatar when none is given
    val sessionAvatarUrl = avatarUrl?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: UserSession.userInfo?.avatar?.trim()?.takeIf { it.isNotEmpty() }

    // The title and subtitle both come from helpers that take the draft, and this composable does
    // no formatting of its own.
    val title = cleanedShareTitle(draft.title)
    val subtitle = shareDaySubtitle(draft)

    // Bottom alignment lines the avatar up with the bottom of the title block rather than its
    // centre.
    Row(verticalAlignment = Alignment.Bottom) {
        // weight(1f) gives the text whatever width the avatar and spacer leave, and the title
        // wraps to at most two lines before ending in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = subtitle,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(12.dp))
        // sessionAvatarUrl is already trimmed and non-empty whenever it is not null, so this check
        // in effect only tests for null. Both branches draw a 60dp circle with the same shadow and
        // border.
        if (!sessionAvatarUrl.isNullOrBlank()) {
            // shadow comes before clip, so the shadow is drawn around the circle rather than cut
            // off by it. border comes after clip, so it outlines the cropped image.
            AsyncImage(
                model = sessionAvatarUrl.asAvatarUrl(),
                contentDescription = avatarDescription ?: "头像",
                modifier = Modifier
                    .size(60.dp)
                    .shadow(10.dp, CircleShape)
                    .clip(CircleShape)
                    .border(
                        width = 2.dp,
                        color = Color.White.copy(alpha = 0.38f),
                        shape = CircleShape
                    ),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder keeps the same size, shadow and border as the image, so the header
            // layout does not shift between the two cases.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .shadow(10.dp, CircleShape)
                    .clip(CircleShape)
                    .background(ThemeColor.font.copy(alpha = 0.14f))
                    .border(
                        width = 2.dp,
                        color = Color.White.copy(alpha = 0.38f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = ThemeColor.font.copy(alpha = 0.6f)
                )
            }
        }
    }
}

/**
 * Draws the list heading, an optional filter pill, and then either a placeholder text or one card
 * per visible day section.
 */
@Composable
internal fun TripPlanShareItineraryContent(
    draft: TripPlanShareDraft,
    orderedPlaces: List<TripPlanSharePlace>,
    visibleDaySections: List<DayPlacesSection>,
    selectedSharePlaceIds: Set<String>,
    showFilter: Boolean,
    isDark: Boolean,
    onOpenFilter: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "行程列表",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )
            // The weighted spacer pushes the filter pill to the far end of the heading row.
            Spacer(Modifier.weight(1f))
            if (showFilter) {
                // remember keeps one interaction source across recompositions while showFilter
                // stays true. With indication = null below, taps run onOpenFilter without a
                // ripple.
                val filterInteraction = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = if (isDark) 0.14f else 0.22f))
                        .clickable(
                            interactionSource = filterInteraction,
                            indication = null,
                            onClick = onOpenFilter
                        )
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.trip_share_edit),
                        contentDescription = "筛选",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
        }

        // An empty visibleDaySections shows a single placeholder line instead of cards, whatever
        // orderedPlaces contains.
        if (visibleDaySections.isEmpty()) {
            Text(
                text = "未选择展示地点",
                color = Color.White.copy(alpha = 0.76f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            // Cards appear in the order of visibleDaySections, and each card gets its own day
            // number and places.
            visibleDaySections.forEach { section ->
                TripPlanShareDaySectionContent(
                    draft = draft,
                    day = section.day,
                    places = section.places,
                    isDark = isDark
                )
            }
        }
    }
}

/**
 * Draws one translucent rounded card with the day heading and the numbered place rows, with a
 * divider between rows.
 */
@Composable
internal fun TripPlanShareDaySectionContent(
    draft: TripPlanShareDraft,
    day: Int,
    places: List<TripPlanSharePlace>,
    isDark: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = if (isDark) 0.16f else 0.22f),
                        Color.White.copy(alpha = if (isDark) 0.10f else 0.16f)
                    )
                ),
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = if (isDark) 0.18f else 0.24f),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heading text is built by shareDayTitle from both the draft and the day number.
            Text(
                text = shareDayTitle(draft, day),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        // Numbering restarts at 1 in every day, because index is zero-based and 1 is added: the
        // third place of any day shows 3.
        places.forEachIndexed { index, place ->
            TripPlanSharePlaceRowContent(
                place = place,
                index = index + 1,
                isDark = isDark
            )
            // Dividers go only between rows. With three places, dividers follow rows 0 and 1 but
            // not row 2, which is lastIndex. An empty list has lastIndex -1 and draws nothing.
            if (index < places.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 6.dp),
                    color = Color.White.copy(alpha = 0.25f)
                )
            }
        }
    }
}

/**
 * Lays out one place as a numbered badge, the name with an optional category line, and a 52dp
 * preview image or a camera placeholder.
 */
@Composable
internal fun TripPlanSharePlaceRowContent(
    place: TripPlanSharePlace,
    index: Int,
    isDark: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(ThemeColor.accent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The badge shows the number passed in, not one derived from place.
            Text(
                text = "$index",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = sharePlaceDisplayName(place),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The category is tested after trimming but shown as stored. A category of only
            // whitespace hides the line, while a real category keeps any surrounding spaces.
            if (place.category.trim().isNotEmpty()) {
                Text(
                    text = place.category,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Both the image and the placeholder are 52dp with 10dp corners, so every row keeps the
        // same height whether or not a preview URL exists.
        val previewUrl = placePreviewUrl(place)
        if (!previewUrl.isNullOrBlank()) {
            AsyncImage(
                model = previewUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = if (isDark) 0.10f else 0.18f),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = if (isDark) 0.12f else 0.70f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_camera),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = ThemeColor.fontt
                )
            }
        }
    }
}

/**
 * Draws the places on an AMap view that is locked against gestures, frames them with the camera,
 * and then shows a faded bitmap snapshot of the map in place of the live view once one arrives.
 */
@Composable
internal fun TripPlanShareMapSectionContent(
    places: List<TripPlanSharePlace>,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The map is read from mapView and remembered per mapView instance. It can be null, which
    // every effect below checks before using it.
    val mapView = rememberTripPlaceMapViewWithLifecycle()
    val map = remember(mapView) { mapView.map }
    // Survives recomposition and holds the markers added by the latest effect run. It is cleared
    // together with the map at the start of each run.
    val markerRefs = remember { mutableListOf<Marker>() }
    val polylineColor = Color(0xFF29B0F0)
    val mapFadeColor = if (isDark) Color(0xFF1F2E4D) else Color(0xFF698AF2)
    // Keyed on places, so a list that is not equal to the previous one starts with no snapshot,
    // and the live map is shown until a new shot arrives.
    var mapSnapshot by remember(places) { mutableStateOf<Bitmap?>(null) }

    // Turns off the zoom controls and every gesture, so the map is a fixed picture. The effect
    // runs again only when map changes, and onDispose has nothing to undo.
    DisposableEffect(map) {
        map?.uiSettings?.apply {
            isZoomControlsEnabled = false
            isScrollGesturesEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
            isZoomGesturesEnabled = false
        }
        map?.showBuildings(true)
        onDispose { }
    }

    // Runs again whenever map, places or density changes. density is a key because the marker and
    // line sizes below are converted to pixels with it.
    LaunchedEffect(map, places, density) {
        val activeMap = map ?: return@LaunchedEffect
        // Clearing the snapshot brings back the live view while it is redrawn, and clear() removes
        // the old overlays so markers and lines from an earlier list do not pile up.
        mapSnapshot = null
        activeMap.clear()
        markerRefs.clear()

        // Places whose placeLatLng() is null are left out of the route and the camera framing.
        val coordinates = places.mapNotNull { place -> place.placeLatLng() }
        val markerSizePx = with(density) { 26.dp.toPx() }
        val markerPaddingPx = with(density) { 2.dp.toPx() }
        val markerTextSizePx = with(density) { 12.sp.toPx() }

        // A polyline needs at least two points, so a single place gets only its marker.
        if (coordinates.size >= 2) {
            activeMap.addPolyline(
                PolylineOptions()
                    .addAll(coordinates)
                    .color(polylineColor.toArgb())
                    .width(with(density) { 4.dp.toPx() })
            )
        }

        // Labels use the index in places, not in coordinates, so a place without coordinates still
        // uses up a number: for [A without coordinates, B], B's marker reads 2.
        places.forEachIndexed { index, place ->
            val latLng = place.placeLatLng() ?: return@forEachIndexed
            val icon = createShareMarkerIcon(
                (index + 1).toString(),
                markerSizePx,
                markerPaddingPx,
                markerTextSizePx
            )
            // An anchor of (0.5, 0.5) centres the icon on the coordinate instead of placing its
            // bottom edge there.
            val marker = activeMap.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(icon)
                    .anchor(0.5f, 0.5f)
            )
            if (marker != null) {
                markerRefs.add(marker)
            }
        }

        when {
            // A single point has no bounds to fit, so the camera centres on it at a fixed zoom of
            // 10.6.
            coordinates.size == 1 -> {
                val center = coordinates.first()
                // post runs the move later on the view's thread, after work already queued there,
                // such as layout. runCatching swallows any failure of moveCamera, and the snapshot
                // is requested either way.
                mapView.post {
                    runCatching {
                        activeMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(center, 10.6f)
                        )
                    }
                    requestSnapshot(mapView, activeMap) { mapSnapshot = it }
                }
            }
            coordinates.isNotEmpty() -> {
                // The bounds include every coordinate, and the 56dp padding is rounded to whole
                // pixels: 168px at density 3.
                val bounds = LatLngBounds.builder().apply {
                    coordinates.forEach { include(it) }
                }.build()
                val paddingPx = with(density) { 56.dp.toPx() }.roundToInt()
                mapView.post {
                    runCatching {
                        activeMap.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(bounds, paddingPx)
                        )
                    }
                    requestSnapshot(mapView, activeMap) { mapSnapshot = it }
                }
            }
            else -> {
                // With no coordinates at all, the camera goes to the fixed point beiJing at zoom
                // 8.4, so the section still shows a map.
                val beiJing = LatLng(39.9042, 116.4074)
                mapView.post {
                    runCatching {
                        activeMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(beiJing, 8.4f)
                        )
                    }
                    requestSnapshot(mapView, activeMap) { mapSnapshot = it }
                }
            }
        }
    }

    // BoxWithConstraints exposes maxWidth and maxHeight, which the bloom image uses to size itself
    // relative to the section.
    BoxWithConstraints(modifier = modifier) {
        val bloomHeightExtra = 132.dp
        val mistOffsetY = 44.dp
        // Image returns Unit, so let yields a non-null value and the elvis branch, which hosts
        // mapView in an AndroidView, runs only when there is no snapshot.
        mapSnapshot?.let { snapshot ->
            Image(
                bitmap = snapshot.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(alpha = 0.99f)
                    .drawWithCache {
                        // The mask keeps the sharp map fully visible for the top 38% and fades it
                        // out by 78%: on a 500dp map, fully visible until 190dp and gone from
                        // 390dp. DstIn keeps existing pixels only where the mask is opaque. The
                        // 0.99f graphicsLayer gives the image its own offscreen layer, so the mask
                        // cuts only this image and not what lies beneath it.
                        val fadeBrush = Brush.verticalGradient(
                            colorStops = arrayOf(
                                0.0f to Color.White,
                                0.38f to Color.White,
                                0.48f to Color.White.copy(alpha = 0.58f),
                                0.58f to Color.White.copy(alpha = 0.16f),
                                0.68f to Color.White.copy(alpha = 0.04f),
                                0.78f to Color.Transparent
                            )
                        )
                        // The content must be drawn before the mask rectangle, because DstIn acts
                        // on pixels that are already in the layer.
                        onDrawWithContent {
                            drawContent()
                            drawRect(
                                brush = fadeBrush,
                                blendMode = BlendMode.DstIn
                            )
                        }
                    },
                contentScale = ContentScale.Crop
            )

            // A second, blurred copy of the same bitmap gives a soft glow. Its requested size is
            // 20dp wider and 132dp taller than the box, it is shifted 24dp down and drawn at 36%
            // alpha.
            Image(
                bitmap = snapshot.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .width(maxWidth + 20.dp)
                    .height(maxHeight + bloomHeightExtra)
                    .align(Alignment.TopCenter)
                    .offset(y = 24.dp)
                    .blur(26.dp)
                    .graphicsLayer(alpha = 0.99f)
                    .drawWithCache {
                        // The glow mask is transparent for the top 42%, rises to 0.20 alpha at 76%
                        // and returns to transparent at the bottom, so the glow shows only in a
                        // band across the lower part.
                        val bloomMask = Brush.verticalGradient(
                            colorStops = arrayOf(
                                0.0f to Color.Transparent,
                                0.42f to Color.Transparent,
                                0.54f to Color.White.copy(alpha = 0.04f),
                                0.66f to Color.White.copy(alpha = 0.12f),
                                0.76f to Color.White.copy(alpha = 0.20f),
                                1.0f to Color.Transparent
                            )
                        )
                        onDrawWithContent {
                            drawContent()
                            drawRect(
                                brush = bloomMask,
                                blendMode = BlendMode.DstIn
                            )
                        }
                    },
                contentScale = ContentScale.Crop,
                alpha = 0.36f
            )
        } ?: AndroidView(
            factory = { mapView },
            modifier = Modifier.matchParentSize()
        )

        // While there is no snapshot, this fully opaque gradient fills the whole section on top of
        // the map layer as a placeholder.
        if (mapSnapshot == null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFDCEEFF),
                                Color(0xFFC5E0FA)
                            )
                        )
                    )
            )
        }

        // Adds a faint white wash that grows toward the bottom, stronger in light mode, reaching
        // 0.08 alpha against 0.03 in dark mode.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.56f to Color.White.copy(alpha = if (isDark) 0.01f else 0.03f),
                            0.78f to Color.White.copy(alpha = if (isDark) 0.02f else 0.06f),
                            1.0f to Color.White.copy(alpha = if (isDark) 0.03f else 0.08f)
                        )
                    )
                )
                .blur(18.dp)
                .offset(y = mistOffsetY)
        )

        // This overlay stays clear for the top 52% and is solid mapFadeColor at the bottom. On a
        // 500dp map it starts at 260dp, reaches 92% at 430dp, and is fully opaque at 500dp.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.52f to Color.Transparent,
                            0.72f to mapFadeColor.copy(alpha = 0.58f),
                            0.86f to mapFadeColor.copy(alpha = 0.92f),
                            1.0f to mapFadeColor
                        )
                    )
                )
        )
    }
}

// Captures the map into a bitmap shortly after the camera has been moved
private fun requestSnapshot(
    mapView: MapView,
    map: AMap,
    onSnapshotReady: (Bitmap?) -> Unit
) {
    // Waits 260ms so that the camera move posted earlier has had time to render. The delay is
    // fixed and is not tied to any render callback.
    mapView.postDelayed(
        {
            // If starting the screenshot throws, runCatching swallows the error, onSnapshotReady
            // is never called, and mapSnapshot stays null, leaving the live map in place.
            runCatching {
                map.getMapScreenShot(
                    object : AMap.OnMapScreenShotListener {
                        // Both listener overloads forward the bitmap and ignore status. A null
                        // bitmap sets mapSnapshot to null, so the live view stays on screen.
                        override fun onMapScreenShot(bitmap: Bitmap?) {
                            onSnapshotReady(bitmap)
                        }

                        @Suppress("OVERRIDE_DEPRECATION")
                        override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                            onSnapshotReady(bitmap)
                        }
                    }
                )
            }
        },
        260L
    )
}
