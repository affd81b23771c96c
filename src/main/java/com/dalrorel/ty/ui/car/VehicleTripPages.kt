/*
 * Vehicle trip and charge screens: a dashboard of month figures, recent trips, recent charges and
 * battery-health rows, a paged list of all trips, a trip detail with a speed-coloured track on an
 * AMap map, and a charge list that scrolls to one chosen charge. The dashboard, trip detail and
 * charge pages collect StateFlows of CarViewModel. The trip list keeps its own MutableState
 * holders and hands them to the loading helpers, and loadTrips fetches pages through
 * fetchTripSessions. Every page sits in TripPageScaffold, and the trip and charge cards, the
 * distance formatter and the address lookup are shared between pages.
 */
package com.dalrorel.ty.ui.car

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.PolylineOptions
import com.dalrorel.ty.data.api.VehicleChargeSession
import com.dalrorel.ty.data.api.VehicleTripPoint
import com.dalrorel.ty.data.api.VehicleTripSession
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.displayChargeSessionStateText
import com.dalrorel.ty.utils.displayChargeTypeText
import com.dalrorel.ty.utils.formatChargeDuration
import com.dalrorel.ty.utils.formatChargeEventTime
import com.dalrorel.ty.utils.formatDurationSeconds
import com.dalrorel.ty.viewmodel.CarViewModel
import kotlinx.coroutines.launch
import java.util.Locale
import com.dalrorel.ty.ui.trip.mapViewLifecycleObserver

/**
 * Trips requested per page of the history list; the next request's offset is the count already
 * held, so after one full page it is 20.
 */
private const val TRIP_PAGE_SIZE = 20

/** A trip page: its top bar with a title and a back button, and its content below. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripPageScaffold(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // All pages share one top bar and background colour; the content Box takes the Scaffold
    // padding so it starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg, titleContentColor = ThemeColor.font)
            )
        },
        containerColor = ThemeColor.bg
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) { content() }
    }
}

/** 行程与成本：本月行程、充电与电费，电池健康，最近的行程与充电。 */
@Composable
fun VehicleTripDashboardPage(
    viewModel: CarViewModel,
    onBack: () -> Unit,
    onOpenAllTrips: () -> Unit,
    onOpenTripDetail: (Long) -> Unit,
    onOpenChargeDetail: (Long) -> Unit,
) {
    // Four view-model flows feed this page, and each new value recomposes it; missing summary
    // parts fall back to zero or "--" below.
    val summary by viewModel.summary.collectAsState()
    val trips by viewModel.tripSessions.collectAsState()
    val charges by viewModel.chargeSessions.collectAsState()
    val snapshots by viewModel.batteryHealthSnapshots.collectAsState()
    val tripSummary = summary?.tripSummary
    val chargeSummary = summary?.chargeSummary
    val battery = summary?.batteryHealth
    // Four dashboard cards, each with a title, value and note. Locale.US keeps the decimal point a
    // dot whatever the device locale. A missing month count or amount shows as zero, as in "0 次"
    // or "¥0.00", while a missing cost per 100 km, retention or decline shows "--".
    val metrics = listOf(
        TripDashboardMetric("本月行程", "${tripSummary?.monthTripCount ?: 0} 次", "里程 ${formatTripDistance(tripSummary?.monthDistanceMeters ?: 0)}"),
        TripDashboardMetric("本月充电", "${chargeSummary?.monthChargeCount ?: 0} 次", String.format(Locale.US, "%.1f kWh", chargeSummary?.monthEnergyKwh ?: 0.0)),
        TripDashboardMetric(
            "本月电费",
            String.format(Locale.US, "¥%.2f", chargeSummary?.monthEstimatedCostCny ?: 0.0),
            chargeSummary?.costPer100kmCny?.let { String.format(Locale.US, "百公里 ¥%.2f", it) } ?: "百公里 --"
        ),
        TripDashboardMetric(
            "电池健康",
            battery?.retentionPercent?.let { String.format(Locale.US, "%.1f%%", it) } ?: "--",
            battery?.declinePercent?.let { String.format(Locale.US, "衰减 %.1f%%", it) } ?: "衰减 --"
        ),
    )
    // Rated full range of each day, oldest first.
    val healthPoints = snapshots.mapNotNull { s ->
        s.estimatedFullRange?.let { TripBatteryHealthPoint(s.snapshotDate.takeLast(5), it) }
    }
    TripPageScaffold(ComposableSingletonsVehicleTripPagesKt.`lambda$476057671`, ComposableSingletonsVehicleTripPagesKt.`lambda$_2026034394`, onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // chunked(2) lays the four metrics out as two rows of two cards; an odd last card
            // would take the whole row, since its weight would be the only one.
            items(metrics.chunked(2)) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { metric -> TripMetricCard(metric, Modifier.weight(1f)) }
                }
            }
            item { TripSectionTitle("最近行程") }
            // With no trips the empty card shows and take(3) below adds nothing; the charges
            // section has no such placeholder.
            if (trips.isEmpty()) {
                item { TripEmptyCard("还没有行程记录") }
            }
            // Only the first three trips of the list, keyed by id; an active trip is labelled as
            // in progress, the others offer the track.
            items(trips.take(3), key = { it.id }) { trip ->
                VehicleTripJourneyCard(trip, { onOpenTripDetail(trip.id) }, if (trip.isActive) "进行中" else "查看轨迹")
            }
            // The whole row opens the full trip history; the click handler sits on the full-width
            // Box, so a tap anywhere across the row counts.
            item {
                Box(modifier = Modifier.fillMaxWidth().noRippleClickable(onOpenAllTrips)) {
                    ComposableSingletonsVehicleTripPagesKt.`lambda$270164886`()
                }
            }
            item { TripSectionTitle("最近充电") }
            // Charge keys carry a "charge_" prefix, so they are strings distinct from the Long
            // trip keys in the same LazyColumn, where every key must be unique.
            items(charges.take(3), key = { "charge_${it.id}" }) { charge ->
                ChargeSessionCard(charge, Modifier.noRippleClickable { onOpenChargeDetail(charge.id) })
            }
            // Section shown only when at least one snapshot has an estimated full range; each row
            // is labelled with the last five characters of snapshotDate.
            if (healthPoints.isNotEmpty()) {
                item { TripSectionTitle("电池健康（满电续航）") }
                items(healthPoints) { point ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(point.dateLabel, modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 13.sp)
                        // toInt() truncates, so 412.8 reads "412 km".
                        Text("${point.value.toInt()} km", color = ThemeColor.font, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** 全部行程：分页加载的行程列表。 */
@Composable
fun VehicleTripHistoryPage(
    viewModel: CarViewModel,
    onBack: () -> Unit,
    onOpenTripDetail: (Long) -> Unit,
) {
    // The list state lives in MutableState holders remembered for this page and passed by
    // reference, so the loaders can write the trips, flags, error and total that this LazyColumn
    // reads.
    val trips = remember { mutableStateOf<List<VehicleTripSession>>(emptyList()) }
    val isLoadingInitial = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val total = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // reload launches in the page's coroutine scope, so it is cancelled when the page leaves
    // composition; the retry button reuses the same lambda.
    val reload: () -> Unit = {
        scope.launch { refreshVehicleTrips(viewModel, TRIP_PAGE_SIZE, isLoadingInitial, errorMessage, hasMore, isLoadingMore, trips, total) }
    }
    // Keyed on Unit, the first load runs once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    TripPageScaffold(ComposableSingletonsVehicleTripPagesKt.`lambda$307691079`, ComposableSingletonsVehicleTripPagesKt.`lambda$166288520`, onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val list = trips.value
            // Branch order matters: with an empty list, the loading card wins while the first page
            // loads, then the error with a retry button, then the empty message; once any trip is
            // held, the list is shown whatever the flags say.
            when {
                list.isEmpty() && isLoadingInitial.value -> item(content = ComposableSingletonsVehicleTripPagesKt.`lambda$1392256954`)
                list.isEmpty() && errorMessage.value != null -> item {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        TripEmptyCard(errorMessage.value.orEmpty())
                        TextButton(onClick = reload, content = ComposableSingletonsVehicleTripPagesKt.`lambda$_895074788`)
                    }
                }
                list.isEmpty() -> item(content = ComposableSingletonsVehicleTripPagesKt.`lambda$_1036359502`)
                else -> {
                    // Each row is built by VehicleTripItemContent from the list, its index and all
                    // the loading state, and keyed by trip id.
                    items(list.size, key = VehicleTripItemKey(list) { _, trip -> trip.id }, contentType = VehicleTripItemContentType(list)) { index ->
                        VehicleTripItemContent(list, onOpenTripDetail, viewModel, hasMore, trips, isLoadingMore, TRIP_PAGE_SIZE, isLoadingInitial, errorMessage, total, index)
                    }
                    // Footer: a loading row while the next page loads, an end marker once hasMore
                    // is false, and nothing while more pages remain and none is loading.
                    if (isLoadingMore.value) {
                        item(content = ComposableSingletonsVehicleTripPagesKt.`lambda$92331414`)
                    } else if (!hasMore.value) {
                        item(content = ComposableSingletonsVehicleTripPagesKt.`lambda$577615181`)
                    }
                }
            }
        }
    }
}

/**
 * Loads a page of trips into [trips]: a reset starts again from the first page, otherwise the next page's trips
 * not shown yet are appended while more remain. A failure keeps the list and puts the reason into [errorMessage].
 */
internal suspend fun loadTrips(
    viewModel: CarViewModel,
    pageSize: Int,
    isLoadingInitial: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    trips: MutableState<List<VehicleTripSession>>,
    total: MutableState<Int>,
    reset: Boolean,
) {
    // A reset uses the initial flag and ignores hasMore; a next-page call uses the load-more flag
    // and stops when hasMore is false. A call whose own flag is already set returns at once, so
    // repeated triggers do not fetch the same page twice.
    val loading = if (reset) isLoadingInitial else isLoadingMore
    if (loading.value || (!reset && !hasMore.value)) return
    loading.value = true
    errorMessage.value = null
    // Paging is by count: the offset is the number of trips already held, or 0 on reset.
    val offset = if (reset) 0 else trips.value.size
    try {
        val page = viewModel.fetchTripSessions(pageSize, offset)
        // Appending drops any trip whose id is already listed, keeping the copy already shown.
        trips.value = if (reset) page.list else (trips.value + page.list).distinctBy { it.id }
        total.value = page.total
        // With pageSize 20 and total 45: offsets 0 and 20 each return 20 and keep hasMore true (40
        // < 45); offset 40 returns 5, and 45 < 45 ends paging. An empty page also ends it, even
        // when total claims more.
        hasMore.value = page.list.isNotEmpty() && offset + page.list.size < page.total
    } catch (e: Exception) {
        // On failure the list, total and hasMore keep their values; an exception without a message
        // gets the fixed text.
        errorMessage.value = e.message ?: "行程加载失败"
    } finally {
        // Cleared in finally so a failed request does not leave the flag set, which would make the
        // guard above reject every later call.
        loading.value = false
    }
}

/** 行程轨迹：按车速分段着色的轨迹、行程数据。 */
@Composable
fun VehicleTripDetailPage(
    viewModel: CarViewModel,
    tripId: Long,
    onBack: () -> Unit,
) {
    // The selected detail is shared view-model state and may still hold an earlier trip.
    val detail by viewModel.selectedTripDetail.collectAsState()
    // Keyed on tripId, so opening another trip on the same page loads again.
    LaunchedEffect(tripId) { viewModel.loadTripDetail(tripId) }
    DisposableEffect(viewModel) { VehicleTripDetailDisposableEffect(viewModel) }
    TripPageScaffold(ComposableSingletonsVehicleTripPagesKt.`lambda$_608191276`, ComposableSingletonsVehicleTripPagesKt.`lambda$_2063781773`, onBack) {
        // Only a detail whose session id matches tripId is shown; otherwise the loading card
        // stays, so an earlier trip's track never appears under this id.
        val current = detail?.takeIf { it.session.id == tripId }
        if (current == null) {
            Box(modifier = Modifier.fillMaxSize().padding(16.dp)) { TripLoadingCard("正在加载行程轨迹") }
        } else {
            TripDetailContent(current)
        }
    }
}

@Composable
private fun TripDetailContent(current: com.dalrorel.ty.data.api.VehicleTripDetailResponse) {
        val session = current.session
        // Battery used is the start level minus the end level, or minus the last level while no
        // end is recorded: start 80, end null, last 65 gives "15%". Without a start level, or with
        // neither end nor last, it shows "--".
        val highlights = listOf(
            TripHighlightMetric("里程", formatTripDistance(session.distanceMeters)),
            TripHighlightMetric("时长", formatDurationSeconds(session.durationSeconds)),
            TripHighlightMetric("最高车速", session.maxSpeed?.let { "$it km/h" } ?: "--"),
            TripHighlightMetric(
                "耗电",
                session.startBatteryLevel?.let { start -> (session.endBatteryLevel ?: session.lastBatteryLevel)?.let { "${start - it}%" } } ?: "--"
            ),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The track map heads the list, followed by the highlight row and the journey card.
            item { TripTrackMap(current.points) }
            item(content = { ComposableSingletonsVehicleTripPagesKt.`lambda$_424805580`() })
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The four highlights split the row evenly through weight(1f).
                    highlights.forEach { metric ->
                        Column(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(10.dp)
                        ) {
                            Text(metric.value, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(metric.title, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
            // Here the card's click does nothing, and its label counts recordCount from the
            // response rather than points.size.
            item { VehicleTripJourneyCard(session, {}, "${current.recordCount} 个轨迹点") }
        }
}

/**
 * Bands by speed: below 20, 20 to 39, 40 to 59, 60 to 89, and 90 or more; 45 gives Suburban and
 * exactly 90 gives Expressway. A null speed counts as 0 and is caught by the first branch, and
 * negative speeds also fall into Crawl.
 */
private fun speedBand(speed: Int?): TripSpeedBand = when {
    (speed ?: 0) < 20 -> TripSpeedBand.Crawl
    // Reached only when speed is non-null and at least 20, so the !! never sees null.
    speed!! < 40 -> TripSpeedBand.City
    speed < 60 -> TripSpeedBand.Suburban
    speed < 90 -> TripSpeedBand.Fast
    else -> TripSpeedBand.Expressway
}

/** The track on the map: one polyline per stretch between two points, coloured by the speed band reached. */
@Composable
private fun TripTrackMap(points: List<VehicleTripPoint>) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The MapView is created and given onCreate once while this map stays in composition, and
    // factory returns that same view, so AndroidView never builds a second one.
    val mapView = remember { MapView(context).apply { onCreate(Bundle()) } }
    // Ties the map view to the screen lifecycle through the observer from
    // mapViewLifecycleObserver; the disposal result comes from TripDetailMapViewDisposableEffect
    // with the same owner, observer and view, and the effect restarts if either key changes.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)
        TripDetailMapViewDisposableEffect(lifecycleOwner, observer, mapView)
    }
    // update clears the map first, so each run redraws the track instead of stacking polylines. n
    // points give n - 1 segments, each coloured by the speed band at its end point: speeds 10, 30
    // and 70 draw a City stretch, then a Fast one, and the first point's speed is never used. The
    // line uses lat/lon, not realLat/realLon.
    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(16.dp)),
        update = { view ->
            val map = view.map
            map.clear()
            val latLngs = points.map { LatLng(it.lat, it.lon) }
            points.zipWithNext().forEachIndexed { i, (_, end) ->
                map.addPolyline(PolylineOptions().addAll(listOf(latLngs[i], latLngs[i + 1])).color(speedBand(end.speed).colorValue).width(12f))
            }
            if (latLngs.isNotEmpty()) {
                // The camera fits every point with 80 pixels of padding; no points leave the
                // camera where it was, and a single point still moves the camera there with no
                // line drawn.
                val bounds = LatLngBounds.builder().apply { latLngs.forEach { include(it) } }.build()
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
            }
        }
    )
}

/** 充电详情：充电记录，打开时滚动到所选的那一次。 */
@Composable
fun VehicleChargeDetailPage(
    viewModel: CarViewModel,
    focusedChargeId: Long?,
    onBack: () -> Unit,
) {
    val charges by viewModel.chargeSessions.collectAsState()
    val focusRequester = remember { BringIntoViewRequester() }
    // Keyed on both the id and the list, so the scroll is tried again when the charges arrive
    // after the page opens; it runs only when the focused id is in the list, and a null id matches
    // none.
    LaunchedEffect(focusedChargeId, charges) {
        if (charges.any { it.id == focusedChargeId }) bringFocusedChargeIntoView(focusRequester)
    }
    TripPageScaffold(ComposableSingletonsVehicleTripPagesKt.`lambda$694115534`, ComposableSingletonsVehicleTripPagesKt.`lambda$1278249999`, onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (charges.isEmpty()) item { TripEmptyCard("还没有充电记录") }
            // Only the focused card carries the requester, so bringing it into view scrolls to
            // that charge.
            items(charges, key = { it.id }) { charge ->
                ChargeSessionCard(
                    charge,
                    if (charge.id == focusedChargeId) Modifier.bringIntoViewRequester(focusRequester) else Modifier
                )
            }
        }
    }
}

@Composable
private fun ChargeSessionCard(charge: VehicleChargeSession, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(displayChargeTypeText(charge.category), modifier = Modifier.weight(1f), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(displayChargeSessionStateText(charge.chargeState, charge.chargeStatus), color = ThemeColor.fontSecondary, fontSize = 13.sp)
        }
        Text(
            "${formatChargeEventTime(charge.startedAt)} · ${formatChargeDuration(charge.startedAt, charge.finishedAt, charge.lastSampleAt, charge.isActive)}",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
        // listOfNotNull drops missing parts, so separators join only the present ones: 32.46 kWh
        // measured, no cost, 20% to 80% and no peak give "32.5 kWh · 20% → 80%". Measured energy
        // wins over the estimate, and a start level without an end shows "20% → --".
        Text(
            listOfNotNull(
                (charge.energyAddedKwh ?: charge.energyAddedKwhEstimated)?.let { String.format(Locale.US, "%.1f kWh", it) },
                charge.estimatedCostCny?.let { String.format(Locale.US, "¥%.2f", it) },
                charge.startBatteryLevel?.let { start -> "$start% → ${charge.endBatteryLevel?.let { "$it%" } ?: "--"}" },
                charge.peakPowerKw?.let { String.format(Locale.US, "峰值 %.0f kW", it) },
            ).joinToString(" · "),
            color = ThemeColor.font,
            fontSize = 13.sp
        )
    }
}

/** One trip: when, where from and to, distance, duration and battery used, with its action label. */
@Composable
internal fun VehicleTripJourneyCard(trip: VehicleTripSession, onClick: () -> Unit, primaryActionLabel: String) {
    // The end falls back to the last reported coordinate while a trip has no end yet.
    val endLat = trip.endLat ?: trip.lastLat
    val endLon = trip.endLon ?: trip.lastLon
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface)
            .noRippleClickable(onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatChargeEventTime(trip.startedAt), modifier = Modifier.weight(1f), color = ThemeColor.fontSecondary, fontSize = 12.sp)
            Text(primaryActionLabel, color = ThemeColor.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "${rememberTripAddress(trip.startLat, trip.startLon)} → ${rememberTripAddress(endLat, endLon)}",
            color = ThemeColor.font,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // Distance and duration always show; the battery part appears only with a start level and
        // an end or last level.
        Text(
            listOfNotNull(
                formatTripDistance(trip.distanceMeters),
                formatDurationSeconds(trip.durationSeconds),
                trip.startBatteryLevel?.let { start -> (trip.endBatteryLevel ?: trip.lastBatteryLevel)?.let { "$start% → $it%" } },
            ).joinToString(" · "),
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
    }
}

/** A place name for the coordinates, looked up once and kept in [TripAddressCache]; the coordinates until then. */
@Composable
private fun rememberTripAddress(lat: Double?, lon: Double?): String {
    // If either coordinate is missing, the result is "--" and no lookup runs.
    if (lat == null || lon == null) return "--"
    // The key rounds to four decimals, so 31.23041,121.47372 and 31.23044,121.47368 share
    // "31.2304,121.4737"; that same string serves as the label until a name is found.
    val key = String.format(Locale.US, "%.4f,%.4f", lat, lon)
    val context = LocalContext.current
    // remember(key) starts a fresh state when the coordinates change, seeded from the cache when
    // it already holds the key.
    val label = remember(key) { mutableStateOf(TripAddressCache.labels[key] ?: key) }
    // The lookup is skipped when the key is cached; a null result caches nothing and keeps the
    // coordinates, so a later composition with that key tries again.
    LaunchedEffect(key) {
        if (key in TripAddressCache.labels) return@LaunchedEffect
        resolveLocationLabel(context, lat, lon)?.let {
            TripAddressCache.labels[key] = it
            label.value = it
        }
    }
    return label.value
}

/**
 * 12345 m gives "12.3 km" and 0 gives "0.0 km"; Locale.US keeps the dot.
 */
private fun formatTripDistance(meters: Int): String = String.format(Locale.US, "%.1f km", meters / 1000.0)

@Composable
private fun TripSectionTitle(text: String) {
    Text(text, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Card for one dashboard metric, showing the title, a large value and then the note; its width
 * comes from the caller's modifier, so the row's weight decides it.
 */
@Composable
private fun TripMetricCard(metric: TripDashboardMetric, modifier: Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(metric.title, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        Text(metric.value, color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(metric.note, color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

/**
 * Full-width card with a spinner above its text, shown as on the trip detail page while its data
 * loads.
 */
@Composable
internal fun TripLoadingCard(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TyLoadingIndicator(modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(8.dp))
        Text(text, color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}

/**
 * Full-width card with centred secondary text, used for empty lists and for the trip history
 * error.
 */
@Composable
internal fun TripEmptyCard(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface).padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}

/**
 * Small spinner and text in one centred row, a compact loading line rather than a full card.
 */
@Composable
internal fun TripLoadingInlineRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TyLoadingIndicator(modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}
