/*
 * Runs the home map: one AMap MapView kept across recompositions, whose camera listener is handed
 * the shared state holders (center, visible radius, trip POI items and query key, initial-camera
 * flag). One effect clears the map and adds every marker again whenever users, teams, trip POIs,
 * stations or the filter settings change. Each new marker is recorded in markerTargets so that a
 * tap can show its card. Place search, the filter sheet and the create-team sheet are plain
 * MutableState flags toggled by chips, fields and the incoming request keys. The helpers below
 * convert between map views and VehicleMapRegion, load the trip POI library per visible box, and
 * draw labelled bitmap markers.
 */
package com.dalrorel.ty.ui.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.NearbyTeam
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.EVServicePlace
import com.dalrorel.ty.data.model.EVServiceType
import com.dalrorel.ty.data.model.MapFilterSettings
import com.dalrorel.ty.data.model.MapSearchResult
import com.dalrorel.ty.data.model.TripPOILibraryMapItem
import com.dalrorel.ty.data.model.VehicleMapUser
import com.dalrorel.ty.ui.nearby.CreateTeamSheet
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.EVServiceMapViewModel
import com.dalrorel.ty.viewmodel.NearbyViewModel
import com.dalrorel.ty.viewmodel.VehicleMapRegion
import com.dalrorel.ty.viewmodel.VehicleMapUserViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import com.dalrorel.ty.ui.trip.mapViewLifecycleObserver

/** What a marker of the vehicle map stands for. */
private sealed class VehicleMapMarkerTarget {
    /**
     * Each marker on the map maps to one of these four cases in markerTargets. The case picks the
     * card's title and subtitle, and whether a join button shows.
     */
    data class User(val user: VehicleMapUser) : VehicleMapMarkerTarget()
    data class Team(val team: NearbyTeam) : VehicleMapMarkerTarget()
    data class TripPOI(val item: TripPOILibraryMapItem) : VehicleMapMarkerTarget()
    data class Station(val place: EVServicePlace) : VehicleMapMarkerTarget()
}

/**
 * The home tab's map page: vehicle owners in the visible region, nearby teams, the trip POI library and service
 * stations as markers; the current location, the global place search ([searchRequestKey], the top bar's search
 * button), the layer filters ([filterRequestKey], the top bar's filter button) and creating a team here.
 * [focusToken] moves the camera to the owner of [focusVehicleId] once that owner is shown.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VehicleMapHomeScreen(
    nearby: NearbyViewModel,
    onOpenMessage: (UnifiedMessageItem) -> Unit,
    focusVehicleId: Long?,
    focusToken: Int,
    filterRequestKey: Long = 0L,
    searchRequestKey: Long = 0L,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pixels per dp, used to size avatar markers and to scale the drawn marker bitmaps.
    val density = LocalDensity.current.density
    val lifecycleOwner = LocalLifecycleOwner.current
    val serviceViewModel: EVServiceMapViewModel = viewModel()
    val userLayerViewModel: VehicleMapUserViewModel = viewModel()
    // Collected flows: every emission recomposes, and for users, teams and stations it also reruns
    // the marker effect, since they are its keys.
    val users by userLayerViewModel.users.collectAsState()
    val teams by nearby.nearbyTeams.collectAsState()
    val stations by serviceViewModel.searchResults.collectAsState()
    val isLocationEnabled by nearby.isLocationEnabled.collectAsState()
    // Captured as plain values for the marker icons that are drawn inside the effect's coroutines.
    val surfaceColor = ThemeColor.surface
    val fontColor = ThemeColor.font
    val secondaryFontColor = ThemeColor.fontSecondary

    // Built once and kept by remember; onCreate runs at construction, and the later lifecycle
    // calls come from the observer registered below.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // Keyed on mapView, so the AMap handle is read once from that view.
    val aMap = remember(mapView) { mapView.map }
    val mapFilterSettings = remember { mutableStateOf(MapFilterSettings()) }
    // Starts at the camera target the fresh map reports, before any location fix.
    val currentMapCenter = remember { mutableStateOf(aMap.cameraPosition.target) }
    // A radius of 5.0 km is used by the searches below until something writes a new value.
    val currentVisibleRadiusKm = remember { mutableStateOf(5.0) }
    val currentDominantSpan = remember { mutableStateOf(0.0) }
    val tripPOIItems = remember { mutableStateOf<List<TripPOILibraryMapItem>>(emptyList()) }
    // Text key of the last requested trip POI box; loadTripPOILibrary compares against it to skip
    // repeated loads.
    val tripPOIQueryKey = remember { mutableStateOf("") }
    val isLoadingTripPOI = remember { mutableStateOf(false) }
    // Set to true at the end of locateHere, once the camera has moved to the user's location; also
    // handed to the camera listener.
    val hasInitialCamera = remember { mutableStateOf(false) }
    val showCreateTeamSheet = remember { mutableStateOf(false) }
    val showFilterSheet = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val isGlobalSearching = remember { mutableStateOf(false) }
    val globalSearchResults = remember { mutableStateOf<List<MapSearchResult>>(emptyList()) }
    // The target whose card shows at the bottom; null shows no card.
    val selectedTarget = remember { mutableStateOf<VehicleMapMarkerTarget?>(null) }
    // A plain HashMap, not state. It is rebuilt together with the markers and only read in the
    // click listener, so its changes need not recompose anything.
    val markerTargets = remember { HashMap<Marker, VehicleMapMarkerTarget>() }
    // Drawn icons, keyed by avatar URL for users and by id plus selection flag for teams and trip
    // POIs. A hit lets a redraw use the finished icon straight away instead of a default pin.
    val avatarIconCache = remember { mutableStateMapOf<String, BitmapDescriptor>() }
    val groupIconCache = remember { mutableStateMapOf<String, BitmapDescriptor>() }
    val tripPOIIconCache = remember { mutableStateMapOf<String, BitmapDescriptor>() }

    // Registers the MapView lifecycle observer with the screen's lifecycle. The disposer gets the
    // owner, the observer and the view, for when the effect leaves or its keys change.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewLifecycleDisposer(lifecycleOwner, observer, mapView)
    }
    // Listeners are installed once per AMap. The camera listener receives every state holder it
    // updates, plus the scope and both view models.
    DisposableEffect(aMap) {
        aMap.setOnCameraChangeListener(
            VehicleMapCameraChangeListener(
                aMap, context.applicationContext, scope, serviceViewModel, userLayerViewModel, mapFilterSettings,
                currentMapCenter, currentVisibleRadiusKm, currentDominantSpan, tripPOIItems, tripPOIQueryKey,
                isLoadingTripPOI, hasInitialCamera,
            )
        )
        // A marker not found in markerTargets yields null, which hides the card.
        aMap.setOnMarkerClickListener { marker ->
            selectedTarget.value = markerTargets[marker]
            // Returning true consumes the tap, so the map's default marker-click handling does not
            // run.
            true
        }
        MapDisposeResult(aMap)
    }

    // Moves to the user's location, then marks the initial camera as set. Services around the new
    // camera are searched only when at least one service type is selected.
    val locateHere: () -> Unit = {
        scope.launch {
            moveMapToCurrentLocation(context, nearby, aMap)
            hasInitialCamera.value = true
            if (mapFilterSettings.value.selectedServiceTypes.isNotEmpty()) {
                autoSearchNearbyServicesFromCamera(serviceViewModel, context, aMap.cameraPosition, currentVisibleRadiusKm)
            }
        }
    }
    // Either fine or coarse location counts as granted; a denial turns location off in the view
    // model.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it }
        nearby.setLocationEnabled(granted)
        if (granted) locateHere()
    }
    // With permission already held, the map locates at once. Otherwise the system dialog asks for
    // fine and coarse location, and the launcher callback continues from there.
    val requestLocation: () -> Unit = {
        if (hasLocationPermission(context)) {
            nearby.setLocationEnabled(true)
            locateHere()
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // On first composition the map locates only when permission is already held, so the dialog
    // never opens without a tap.
    LaunchedEffect(Unit) {
        if (hasLocationPermission(context)) requestLocation()
    }
    // Request keys start at 0 and the caller raises them to open a sheet. A key of 0 opens
    // nothing, and each new positive value opens the sheet again.
    LaunchedEffect(filterRequestKey) { if (filterRequestKey > 0) showFilterSheet.value = true }
    LaunchedEffect(searchRequestKey) { if (searchRequestKey > 0) showSearch.value = true }
    // Keyed on the query text, so each change cancels the previous search coroutine and starts a
    // new one; blank text empties the results.
    LaunchedEffect(searchQuery.value) {
        if (searchQuery.value.isBlank()) {
            globalSearchResults.value = emptyList()
        } else {
            performGlobalSearch(context, isGlobalSearching, searchQuery, currentMapCenter, currentVisibleRadiusKm, globalSearchResults)
        }
    }
    // Remembers which focusToken has already moved the camera, so a later users update with the
    // same token does not pull the camera back.
    val handledFocusToken = remember { mutableStateOf<Int?>(null) }
    // A focus request waits for its owner: if token 2 arrives before users contain that vehicleId,
    // the effect returns without marking it, and the camera moves on the users update that
    // contains it.
    LaunchedEffect(focusToken, users) {
        if (handledFocusToken.value == focusToken) return@LaunchedEffect
        val focused = users.firstOrNull { focusVehicleId != null && it.vehicleId == focusVehicleId } ?: return@LaunchedEffect
        handledFocusToken.value = focusToken
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(focused.latitude, focused.longitude), 15f))
    }

    // The markers are drawn again whenever a layer or the filters change.
    val settings = mapFilterSettings.value
    // Keys cover every layer and the settings, so any change redraws the whole map; coroutines
    // launched by an earlier pass are cancelled when it restarts.
    LaunchedEffect(users, teams, tripPOIItems.value, stations, settings) {
        // aMap.clear removes every marker, so markerTargets is cleared too; otherwise it would
        // keep stale Marker keys.
        aMap.clear()
        markerTargets.clear()
        // User markers are 40 dp: at density 2.75 that is 110 px, used for both the avatar URL
        // size and the loaded icon.
        val userMarkerSizePx = (40 * density).roundToInt()
        val markerDensityScale = density
        if (settings.showUsers) {
            users.forEach { user ->
                val url = user.avatar.asAvatarUrl(userMarkerSizePx)
                // Without a cached icon the user gets an azure default pin first, which the
                // launched load may replace.
                val marker = aMap.addMarker(
                    MarkerOptions().position(LatLng(user.latitude, user.longitude)).title(user.uname)
                        .icon(avatarIconCache[url] ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )
                markerTargets[marker] = VehicleMapMarkerTarget.User(user)
                // Blank URLs never load and keep the default pin; cached URLs need no load.
                if (url.isNotBlank() && avatarIconCache[url] == null) {
                    launch { loadAndApplyAvatarMarkerIcon(context, url, userMarkerSizePx, 3 * density, surfaceColor, avatarIconCache, marker) }
                }
            }
        }
        // Teams are drawn whatever the filter settings. Their cache key adds the selection flag,
        // so a selected and an unselected team have separate icons: team 7 selected gives
        // "7_true".
        teams.forEach { team ->
            val selected = (selectedTarget.value as? VehicleMapMarkerTarget.Team)?.team?.id == team.id
            val loadedKey = "${team.id}_$selected"
            val marker = aMap.addMarker(
                MarkerOptions().position(LatLng(team.latitude, team.longitude)).title(team.title)
                    .icon(groupIconCache[loadedKey] ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            )
            markerTargets[marker] = VehicleMapMarkerTarget.Team(team)
            if (team.avatar.isNotBlank() && groupIconCache[loadedKey] == null) {
                launch {
                    // The member count falls back from memberCount to the size of members, then to
                    // 1.
                    loadAndApplyGroupMarkerIcon(
                        context, team.avatar.asAvatarUrl(), markerDensityScale, team, team.memberCount ?: team.members?.size ?: 1,
                        selected, surfaceColor, fontColor, secondaryFontColor, groupIconCache, loadedKey, marker,
                    )
                }
            }
        }
        // Trip POI markers are always drawn unselected, hence the fixed "_false" key suffix.
        if (settings.showTripPOI) {
            tripPOIItems.value.forEach { item ->
                val loadedKey = "${item.id}_false"
                val marker = aMap.addMarker(
                    MarkerOptions().position(LatLng(item.latitude, item.longitude)).title(item.name)
                        .icon(tripPOIIconCache[loadedKey] ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )
                markerTargets[marker] = VehicleMapMarkerTarget.TripPOI(item)
                if (item.image.isNotBlank() && tripPOIIconCache[loadedKey] == null) {
                    launch { updateTripPoiMarkerIcon(context, item.image, markerDensityScale, item, false, tripPOIIconCache, loadedKey, marker) }
                }
            }
        }
        // Stations get a red default pin with no custom icon and are drawn whenever the list has
        // entries.
        stations.forEach { place ->
            val marker = aMap.addMarker(
                MarkerOptions().position(LatLng(place.latitude, place.longitude)).title(place.name)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            )
            markerTargets[marker] = VehicleMapMarkerTarget.Station(place)
        }
    }

    // The map fills the box. The search panel, action chips and bottom card are drawn over it in
    // that order.
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Column(modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(12.dp)) {
            if (showSearch.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = { Text("搜索地点", fontSize = 14.sp) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        colors = themeFieldColors(),
                    )
                    // Cancel also clears the query, which through the query effect empties the
                    // result list.
                    TextButton(onClick = { showSearch.value = false; searchQuery.value = "" }) { Text("取消", color = ThemeColor.font) }
                }
                if (isGlobalSearching.value) Text("搜索中...", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp).background(ThemeColor.bg)) {
                    // Keyed by result id, so ids must be unique among the results.
                    items(globalSearchResults.value, key = { it.id }) { result ->
                        Column(
                            Modifier.fillMaxWidth().clickable {
                                // Jumps without animation to zoom 15 on the chosen place, then
                                // closes and clears the search.
                                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(result.latitude, result.longitude), 15f))
                                showSearch.value = false
                                searchQuery.value = ""
                            }.padding(12.dp)
                        ) {
                            Text(result.name, color = ThemeColor.font, fontSize = 14.sp)
                            // The distance is shown as given with an "m" suffix, e.g. 850 reads
                            // "850m", after the address.
                            Text("${result.address} · ${result.distanceMeters}m", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The same requestLocation runs for both labels; the label follows the view model's
            // location flag.
            MapActionChip(if (isLocationEnabled) "定位" else "开启定位", requestLocation)
            MapActionChip("发起组队") { setCreateTeamSheetVisible(showCreateTeamSheet, true) }
            // The nearby-service chip appears only with at least one service type selected, and
            // searches around the current center and radius.
            if (settings.selectedServiceTypes.isNotEmpty()) {
                MapActionChip("搜索附近服务") {
                    scope.launch { searchNearbyServicesFromMap(serviceViewModel, context, currentMapCenter, currentVisibleRadiusKm) }
                }
            }
        }
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The card's close button clears selectedTarget, hiding the card again.
            selectedTarget.value?.let { target ->
                MarkerTargetCard(target, nearby, onOpenMessage) { selectedTarget.value = null }
            }
            // The station list shows only when service types are selected and results exist.
            // Tapping a row opens the station's card without moving the camera.
            if (settings.selectedServiceTypes.isNotEmpty() && stations.isNotEmpty()) {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).background(ThemeColor.bg)) {
                    items(stations, key = { it.id }) { place ->
                        Column(
                            Modifier.fillMaxWidth().clickable { selectedTarget.value = VehicleMapMarkerTarget.Station(place) }.padding(12.dp)
                        ) {
                            Text(place.name, color = ThemeColor.font, fontSize = 14.sp)
                            Text("${place.type.label} · ${place.displayDistance} · ${place.address}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // Switches and chips copy the settings read at composition. Each change writes a new
    // MapFilterSettings, which recomposes the screen and reruns the marker effect, since settings
    // is one of its keys.
    if (showFilterSheet.value) {
        ModalBottomSheet(onDismissRequest = { showFilterSheet.value = false }, containerColor = ThemeColor.bg) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("地图筛选", color = ThemeColor.font, fontSize = 18.sp)
                FilterSwitchRow("显示车友", settings.showUsers) { mapFilterSettings.value = settings.copy(showUsers = it) }
                FilterSwitchRow("行程地点库", settings.showTripPOI) { mapFilterSettings.value = settings.copy(showTripPOI = it) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EVServiceType.entries.forEach { type ->
                        val selected = type in settings.selectedServiceTypes
                        Text(
                            type.label,
                            color = if (selected) ThemeColor.fonts else ThemeColor.font,
                            fontSize = 13.sp,
                            modifier = Modifier.background(if (selected) ThemeColor.primary else ThemeColor.bgs, RoundedCornerShape(14.dp))
                                .clickable {
                                    // Toggles the type in the set: with {A} selected, tapping A
                                    // gives the empty set and tapping B gives {A, B}.
                                    val types = if (selected) settings.selectedServiceTypes - type else settings.selectedServiceTypes + type
                                    mapFilterSettings.value = settings.copy(selectedServiceTypes = types)
                                    // The view model gets the new set before the search starts,
                                    // and the search then uses the current center and radius.
                                    serviceViewModel.setSelectedServiceTypes(types)
                                    scope.launch { searchNearbyServicesFromMap(serviceViewModel, context, currentMapCenter, currentVisibleRadiusKm) }
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                Spacer(Modifier.padding(8.dp))
            }
        }
    }
    if (showCreateTeamSheet.value) {
        // Submitting launches the creation in the screen scope and hands it the sheet flag,
        // leaving the sheet's visibility to createTeamAtCurrentLocation.
        CreateTeamSheet(
            onDismiss = { setCreateTeamSheetVisible(showCreateTeamSheet, false) },
            onSubmit = { title, description, hours ->
                scope.launch { createTeamAtCurrentLocation(context, nearby, title, description, hours, showCreateTeamSheet) }
            },
        )
    }
}

/**
 * Rounded text chip over the map; the whole chip, padding included, takes the click.
 */
@Composable
private fun MapActionChip(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = ThemeColor.font,
        fontSize = 13.sp,
        modifier = Modifier.background(ThemeColor.bg, RoundedCornerShape(16.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun FilterSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ThemeColor.font, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** The card of a tapped marker: a team can be joined, which opens its group chat. */
@Composable
private fun MarkerTargetCard(
    target: VehicleMapMarkerTarget,
    nearby: NearbyViewModel,
    onOpenMessage: (UnifiedMessageItem) -> Unit,
    onClose: () -> Unit,
) {
    // Padding before and after the background insets the card 12 dp from the screen edge and
    // leaves 12 dp inside its rounded background.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp).background(ThemeColor.bg, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Title and subtitle per target kind. A team shows its member count (0 when null) and
            // its display distance; a user with no model gets an empty subtitle, which is then not
            // drawn.
            val (title, subtitle) = when (target) {
                is VehicleMapMarkerTarget.User -> target.user.uname to target.user.model.orEmpty()
                is VehicleMapMarkerTarget.Team -> target.team.title to "${target.team.memberCount ?: 0}人 · ${target.team.getDisplayDistance()}"
                is VehicleMapMarkerTarget.TripPOI -> target.item.name to "地点库"
                is VehicleMapMarkerTarget.Station -> target.place.name to target.place.address
            }
            Text(title, color = ThemeColor.font, fontSize = 15.sp)
            if (subtitle.isNotBlank()) Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        if (target is VehicleMapMarkerTarget.Team) {
            // Joining goes through respondToTeam's callback, and only a result with joined true
            // opens the team's group chat.
            TextButton(onClick = {
                nearby.respondToTeam(target.team.id) { result ->
                    if (result.joined) onOpenMessage(teamChatItem(target.team))
                }
            }) { Text("加入", color = ThemeColor.primary) }
        }
        TextButton(onClick = onClose) { Text("关闭", color = ThemeColor.fontSecondary) }
    }
}

/** The group chat item of a team, for opening its chat. */
internal fun teamChatItem(teamId: Long, title: String, avatar: String?, memberCount: Int?): UnifiedMessageItem = UnifiedMessageItem(
    id = "group_$teamId",
    itemType = "group_chat",
    name = title,
    avatar = avatar,
    lastMessage = "",
    lastMessageTime = System.currentTimeMillis() / 1000,
    unreadCount = 0,
    isPinned = false,
    pinOrder = 0,
    isOnline = false,
    aiAvatarId = null,
    conversationId = null,
    sessionId = null,
    toUid = null,
    teamId = teamId,
    memberCount = memberCount
)

/**
 * Converts the team's id to Long; the chat item's id becomes "group_" followed by that id.
 */
internal fun teamChatItem(team: NearbyTeam): UnifiedMessageItem = teamChatItem(team.id.toLong(), team.title, team.avatar, team.memberCount)

/**
 * Either fine or coarse permission is enough for this check.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The one place that writes the create-team sheet flag; the chip and the sheet's dismiss both go
 * through it.
 */
internal fun setCreateTeamSheetVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** The region the map view shows around [target]; null before the view has a size. */
internal fun AMap.visibleVehicleMapRegion(target: LatLng): VehicleMapRegion? {
    // The visible corners give the spans, while the center comes from target rather than from the
    // bounds.
    val bounds = projection.visibleRegion.latLngBounds
    val latSpan = bounds.northeast.latitude - bounds.southwest.latitude
    val lonSpan = bounds.northeast.longitude - bounds.southwest.longitude
    // A map that is not yet laid out reports no span, so no region is made. Callers skip work on
    // null, as loadTripPOILibrary does.
    if (latSpan <= 0.0 || lonSpan <= 0.0) return null
    return VehicleMapRegion(target.latitude, target.longitude, latSpan, lonSpan)
}

/** A region about 5 km across around [center], where discovery starts. */
internal fun defaultDiscoveryRegion(center: LatLng): VehicleMapRegion =
    VehicleMapRegion(center.latitude, center.longitude, latSpan = 0.045, lonSpan = 0.055)

internal fun AMap.moveCameraToRegion(region: VehicleMapRegion, animated: Boolean) {
    // Bounds run half a span each way from the center: a region at (30, 120) with spans 0.04 and
    // 0.06 covers 29.98 to 30.02 by 119.97 to 120.03.
    val bounds = LatLngBounds.builder()
        .include(LatLng(region.latitude - region.latSpan / 2, region.longitude - region.lonSpan / 2))
        .include(LatLng(region.latitude + region.latSpan / 2, region.longitude + region.lonSpan / 2))
        .build()
    // Zero padding, so the bounds touch the view's edges.
    val update = CameraUpdateFactory.newLatLngBounds(bounds, 0)
    if (animated) animateCamera(update) else moveCamera(update)
}

/**
 * Loads the trip POI library of [region] unless the same box was loaded last; with the layer switched off the
 * items are cleared.
 */
internal fun loadTripPOILibrary(
    scope: CoroutineScope,
    settings: MutableState<MapFilterSettings>,
    tripPOIItems: MutableState<List<TripPOILibraryMapItem>>,
    tripPOIQueryKey: MutableState<String>,
    isLoadingTripPOI: MutableState<Boolean>,
    region: VehicleMapRegion?,
) {
    // A null region leaves items, key and loading flag untouched.
    if (region == null) return
    // With the layer off, items and key are both reset, so turning the layer back on reloads even
    // the same box.
    if (!settings.value.showTripPOI) {
        tripPOIItems.value = emptyList()
        tripPOIQueryKey.value = ""
        return
    }
    val minLat = region.latitude - region.latSpan / 2
    val maxLat = region.latitude + region.latSpan / 2
    val minLon = region.longitude - region.lonSpan / 2
    val maxLon = region.longitude + region.lonSpan / 2
    // Three decimals round each edge to 0.001°, so camera stops that change no edge at that
    // precision reuse the last load. Center (30, 120) with spans 0.04 and 0.06 gives
    // "29.980,30.020,119.970,120.030".
    val key = "%.3f,%.3f,%.3f,%.3f".format(minLat, maxLat, minLon, maxLon)
    // Same box as the last request: no new request is made.
    if (key == tripPOIQueryKey.value) return
    // The key is stored before the request starts, so a camera stop on the same box while it runs
    // does not send a second one.
    tripPOIQueryKey.value = key
    isLoadingTripPOI.value = true
    scope.launch {
        try {
            // Asks for at most 100 items inside the box.
            val response = DalrorelApplication.apiService.getTripPOILibraryMapItems(minLat, maxLat, minLon, maxLon, limit = 100)
            // A reply is kept only if the key still matches, so a slower reply for an old box
            // cannot overwrite a newer box's items. A failed or empty reply leaves the old items.
            if (response.isSuccess && response.data != null && tripPOIQueryKey.value == key) {
                tripPOIItems.value = response.data.items
            }
        } catch (e: Exception) {
            // A failed load keeps the items shown; the next camera stop asks again.
            tripPOIQueryKey.value = ""
        } finally {
            // The loading flag goes false after every request, including one whose reply was
            // dropped.
            isLoadingTripPOI.value = false
        }
    }
}

/** The image at [url] at the given size, or null when it cannot be loaded. */
internal suspend fun loadMarkerBitmap(context: Context, url: String, widthPx: Int, heightPx: Int): Bitmap? {
    // A blank URL returns null without touching the image loader.
    if (url.isBlank()) return null
    // Loading runs on the IO dispatcher, and any exception inside becomes null.
    return withContext(Dispatchers.IO) {
        runCatching {
            // allowHardware(false) asks for a software bitmap, which Canvas drawing and
            // createScaledBitmap can read.
            val request = ImageRequest.Builder(context).data(url).size(widthPx, heightPx).allowHardware(false).build()
            // Only a success with a BitmapDrawable gives a bitmap, which is then scaled to exactly
            // widthPx by heightPx regardless of its aspect ratio.
            val drawable = (Coil.imageLoader(context).execute(request) as? SuccessResult)?.drawable
            (drawable as? BitmapDrawable)?.bitmap?.let { Bitmap.createScaledBitmap(it, widthPx, heightPx, true) }
        }.getOrNull()
    }
}

/** A group marker: the group's image with its title and member count below, framed when selected. */
internal fun createGroupChatMarkerIcon(
    title: String,
    memberCount: Int,
    selected: Boolean,
    scale: Float,
    surfaceColor: Color,
    fontColor: Color,
    secondaryFontColor: Color,
    avatar: Bitmap,
): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
    drawLabelledMarker(avatar, listOf(title to fontColor, "${memberCount}人" to secondaryFontColor), selected, scale, surfaceColor)
)

/** A trip POI bubble: the place's image with its name below. */
internal fun createTripPOIBubbleMarkerIcon(title: String, image: Bitmap, selected: Boolean, scale: Float): BitmapDescriptor =
    BitmapDescriptorFactory.fromBitmap(drawLabelledMarker(image, listOf(title to Color.Black), selected, scale, Color.White))

/**
 * Draws a rounded card with the image centred at the top and each label line centred below it. The
 * card is as wide as the image or the widest line, whichever is larger, plus padding on both
 * sides.
 */
private fun drawLabelledMarker(image: Bitmap, lines: List<Pair<String, Color>>, selected: Boolean, scale: Float, surface: Color): Bitmap {
    val padding = 4f * scale
    val textSize = 11f * scale
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = textSize }
    // lines.maxOf throws on an empty list, so callers must pass at least one line; both callers
    // above do.
    val width = maxOf(image.width.toFloat(), lines.maxOf { paint.measureText(it.first) }) + 2 * padding
    // At scale 2 with an 80 px image and two lines: padding 8, text size 22, height 80 + 2 × (22 +
    // 8) + 16 = 156 px.
    val height = image.height + lines.size * (textSize + padding) + 2 * padding
    val bitmap = Bitmap.createBitmap(width.roundToInt(), height.roundToInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    paint.color = surface.toArgb()
    // Fills the whole card with the surface colour; the corner radius is 8 px times scale.
    canvas.drawRoundRect(RectF(0f, 0f, width, height), 8f * scale, 8f * scale, paint)
    // Selection adds a 2 × scale outline in the first line's colour over the fill, then restores
    // FILL so the text draws solid.
    if (selected) {
        paint.color = lines.first().second.toArgb()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * scale
        canvas.drawRoundRect(RectF(0f, 0f, width, height), 8f * scale, 8f * scale, paint)
        paint.style = Paint.Style.FILL
    }
    // The image is centred horizontally and starts one padding below the top.
    canvas.drawBitmap(image, (width - image.width) / 2, padding, null)
    // The first baseline sits one text size below the image, and each further line moves down by
    // text size plus padding.
    var baseline = padding + image.height + textSize
    lines.forEach { (text, color) ->
        paint.color = color.toArgb()
        canvas.drawText(text, (width - paint.measureText(text)) / 2, baseline, paint)
        baseline += textSize + padding
    }
    return bitmap
}
