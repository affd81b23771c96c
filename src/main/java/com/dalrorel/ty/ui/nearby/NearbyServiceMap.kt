/*
 * Embeds an AMap view in Compose and keeps it in step with two view models. NearbyViewModel
 * supplies user positions and the reported location, and EVServiceMapViewModel supplies the
 * service places, selected types, auto-search flag and radius. Camera and marker listeners feed
 * the remembered centre, radius and selected card. An effect rebuilds every marker whenever users
 * or places change and loads avatar icons in the background through a URL cache. Type toggles, a
 * search-nearby button, a place search and the information cards sit below the map.
 */
package com.dalrorel.ty.ui.nearby

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.dalrorel.ty.data.model.EVServicePlace
import com.dalrorel.ty.data.model.EVServiceType
import com.dalrorel.ty.data.model.MapSearchResult
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel
import com.dalrorel.ty.viewmodel.NearbyViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import com.dalrorel.ty.ui.trip.mapViewLifecycleObserver

/**
 * The map on top of the nearby page: the nearby users' avatars around the reported location and the EV service
 * places of the selected types, searched again when the camera stops (auto search) or around its centre; a
 * place search; a tapped place shows its information card.
 */
@Composable
internal fun NearbyServiceMap(nearby: NearbyViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    val lifecycleOwner = LocalLifecycleOwner.current
    val serviceViewModel: EVServiceMapViewModel = viewModel()
    val mapUsers by nearby.mapUsers.collectAsState()
    val currentLocation by nearby.currentLocation.collectAsState()
    val places by serviceViewModel.searchResults.collectAsState()
    val selectedTypes by serviceViewModel.selectedServiceTypes.collectAsState()
    val isAutoSearchEnabled = serviceViewModel.isAutoSearchEnabled.collectAsState()
    val searchRadius = serviceViewModel.searchRadius.collectAsState()
    val surfaceColor = ThemeColor.surface
    val fontColor = ThemeColor.font
    val accent = ThemeColor.accent

    // The MapView is created and given onCreate once for the life of this composition. Its other
    // lifecycle calls are left to the observer registered below.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    val aMap = remember(mapView) { mapView.map }
    // Starts at the camera target when first composed. These state objects are handed to listeners
    // and helpers as holders rather than values, so those listeners and helpers read the latest
    // centre and radius.
    val currentMapCenter = remember { mutableStateOf(aMap.cameraPosition.target) }
    val currentVisibleRadiusKm = remember { mutableStateOf(5.0) }
    val searchQuery = remember { mutableStateOf("") }
    val isGlobalSearching = remember { mutableStateOf(false) }
    val globalSearchResults = remember { mutableStateOf<List<MapSearchResult>>(emptyList()) }
    val selectedCard = remember { mutableStateOf<MapLocationInfoCard?>(null) }
    // Maps each marker to its card for the click listener. Only place markers are added, so
    // tapping a user marker sets the selected card to null and the card list falls back to the
    // first three places.
    val markerCards = remember { HashMap<Marker, MapLocationInfoCard>() }
    // Caches avatar icons by sized URL for as long as this composition lives, so a marker rebuild
    // reuses icons already drawn instead of loading them again.
    val avatarIconCache = remember { HashMap<String, BitmapDescriptor>() }

    // Keyed on both the owner and the view: if either changes, the old disposal runs before a new
    // observer is added.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewLifecycleDisposable(lifecycleOwner, observer, mapView)
    }
    DisposableEffect(aMap) {
        // The listener gets the application context, which outlives this screen, along with the
        // state holders and the view model.
        aMap.setOnCameraChangeListener(
            CameraChangeListener(aMap, scope, currentMapCenter, currentVisibleRadiusKm, isAutoSearchEnabled, serviceViewModel, context.applicationContext)
        )
        // Returning true marks the click as handled, so AMap does not run its own default marker
        // handling.
        aMap.setOnMarkerClickListener { marker ->
            selectedCard.value = markerCards[marker]
            true
        }
        NearbyMapDisposable(aMap)
    }
    // Recentres at zoom 14 each time the reported location changes. A null location leaves the
    // camera where it is.
    LaunchedEffect(currentLocation) {
        val (lat, lng) = currentLocation ?: return@LaunchedEffect
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 14f))
    }
    // Every change of the text restarts this effect and cancels the previous run, so only the
    // latest query can finish. A blank query just clears the results.
    LaunchedEffect(searchQuery.value) {
        if (searchQuery.value.isBlank()) {
            globalSearchResults.value = emptyList()
        } else {
            searchGlobalPlacesWithDelay(context, isGlobalSearching, searchQuery, currentMapCenter, currentVisibleRadiusKm, globalSearchResults)
        }
    }
    LaunchedEffect(mapUsers, places) {
        // Clearing the map removes every marker, so the card map is cleared with it and never
        // holds markers that no longer exist.
        aMap.clear()
        markerCards.clear()
        // The avatar is 36 dp converted to pixels. At density 3 that is 108 px, with a 6 px ring
        // from 2 * density.
        val sizePx = (36 * density).roundToInt()
        mapUsers.forEach { user ->
            val url = user.avatar.asAvatarUrl(sizePx)
            val marker = aMap.addMarker(
                MarkerOptions().position(LatLng(user.latitude, user.longitude)).title(user.uname)
                    .icon(avatarIconCache[url] ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
            )
            // A user with a blank avatar URL keeps the azure default pin. An uncached URL starts a
            // load as a child of this effect, so a newer rebuild cancels any load still running
            // for markers it has just removed.
            if (url.isNotBlank() && avatarIconCache[url] == null) {
                launch { updateAvatarMarker(context, url, sizePx, 2 * density, surfaceColor, fontColor, avatarIconCache, marker) }
            }
        }
        places.forEach { place ->
            val marker = aMap.addMarker(
                MarkerOptions().position(LatLng(place.latitude, place.longitude)).title(place.name)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            )
            // Each place marker is red and gets its card here, which the click listener looks up
            // later.
            markerCards[marker] = placeCard(place, accent)
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The factory returns the remembered view, so the same MapView is attached instead of a
        // new one.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxWidth().height(220.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each chip shows membership in the set the view model publishes and toggles the type
            // through the view model.
            EVServiceType.entries.forEach { type ->
                val selected = type in selectedTypes
                Text(
                    type.label,
                    color = if (selected) ThemeColor.fonts else ThemeColor.font,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 6.dp).background(if (selected) ThemeColor.primary else ThemeColor.bgs, RoundedCornerShape(12.dp))
                        .clickable { serviceViewModel.toggleServiceType(type) }.padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            // Searches around the current camera centre with the view model's radius, both passed
            // as state holders so the latest values are read.
            TextButton(onClick = { scope.launch { searchNearbyAroundCenter(serviceViewModel, context, currentMapCenter, searchRadius) } }) {
                Text("搜索附近", color = ThemeColor.primary, fontSize = 13.sp)
            }
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { Text("搜索地点", fontSize = 13.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            colors = themeFieldColors(),
        )
        if (isGlobalSearching.value) Text("搜索中...", color = ThemeColor.fontSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        // At most five hits are listed. Choosing one moves the camera to zoom 15 and empties the
        // query, and the query effect then clears the hits.
        globalSearchResults.value.take(5).forEach { result ->
            Text(
                "${result.name} · ${result.address}",
                color = ThemeColor.font,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(result.latitude, result.longitude), 15f))
                    searchQuery.value = ""
                }.padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        (selectedCard.value?.let { listOf(it) } ?: places.take(3).map { placeCard(it, accent) }).forEach { card ->
            MapLocationInfoCardView(card) { selectedCard.value = card }
        }
    }
}

/**
 * The type tag is always present. The phone tag is added only for a non-blank number, because
 * listOfNotNull drops the null.
 */
private fun placeCard(place: EVServicePlace, tint: Color) = MapLocationInfoCard(
    title = place.name,
    subtitle = place.type.label,
    locationText = place.address,
    latitude = place.latitude,
    longitude = place.longitude,
    distanceText = place.displayDistance,
    tags = listOfNotNull(
        MapLocationInfoTag(Icons.Filled.EvStation, place.type.label, tint),
        place.phone?.takeIf { it.isNotBlank() }?.let { MapLocationInfoTag(Icons.Filled.Phone, it, tint) },
    ),
)

@Composable
private fun MapLocationInfoCardView(card: MapLocationInfoCard, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).background(ThemeColor.bgs, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(card.title, color = ThemeColor.font, fontSize = 14.sp)
        // Blank parts are left out of the joined line. With no distance the address shows alone,
        // and with both blank the line is empty.
        Text(listOf(card.distanceText, card.locationText).filter { it.isNotBlank() }.joinToString(" · "), color = ThemeColor.fontSecondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            card.tags.forEach { tag ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(tag.icon, contentDescription = null, tint = tag.tint, modifier = Modifier.size(12.dp))
                    Text(tag.text, color = tag.tint, fontSize = 11.sp)
                }
            }
        }
    }
}
