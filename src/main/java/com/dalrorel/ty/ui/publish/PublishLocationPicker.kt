/*
 * Turns AMap's callback-based location and POI search into suspend calls, maps POI pages into
 * LocationPOI lists with a has-more flag, and hosts the bottom-sheet picker that drives them. The
 * picker keeps all its state in remembered MutableState holders and hands those holders to loading
 * helpers from LaunchedEffect blocks, which fill them through the small extension setters below.
 * Data flows from a location fix into a bounded or unbounded keyword search and then into rows;
 * choosing a row or a quick place calls onLocationSelected and then onDismiss.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.core.PoiItem
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 一次性获取当前位置（高德定位），失败返回 null
 */
suspend fun getCurrentLocation(context: Context): Location? = suspendCancellableCoroutine { cont ->
    val client = AMapLocationClient(context.applicationContext)
    // The client is built on the application context, so it keeps no reference to the calling
    // screen, and a once-only fix makes it report a single result instead of updating
    // continuously.
    client.setLocationOption(AMapLocationClientOption().setOnceLocation(true))
    // The listener and the cancellation handler are attached before startLocation, so no result or
    // cancellation can arrive before they are in place.
    client.setLocationListener(LocationResultListener(cont, client))
    cont.invokeOnCancellation(LocationCancelHandler(client))
    client.startLocation()
}

/** 高德 POI 异步检索包装为挂起函数；失败返回 null */
suspend fun searchPoiAsync(poiSearch: PoiSearch): PoiResult? = suspendCancellableCoroutine { cont ->
    poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
            // Only result code 1000 passes the result on, and any other code resumes with null.
            // The isActive check keeps a late or repeated callback from resuming a continuation
            // that has already finished.
            if (cont.isActive) cont.resume(if (rCode == 1000) result else null)
        }

        // Single-item lookups are not used by this wrapper and are ignored.
        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) = Unit
    })
    // The listener is registered before the search starts, so its callback cannot be missed.
    poiSearch.searchPOIAsyn()
}

/** 按关键字检索一页地点；本地模式以当前位置为中心、按距离排序 */
internal suspend fun searchAmapLocations(
    context: Context,
    keyword: String,
    page: Int,
    pageSize: Int,
    currentLocation: Location,
    useLocalBound: Boolean,
    currentRadiusMeters: Int
): AmapSearchResult {
    // The query asks for exactly one page: pageNum is the requested page and pageSize caps its
    // rows.
    val query = PoiSearch.Query(keyword, "", "").apply {
        this.pageSize = pageSize
        pageNum = page
    }
    val poiSearch = PoiSearch(context, query)
    // Only local mode sets a bound. In national mode, currentLocation and currentRadiusMeters are
    // never read, which is why loadLocations can pass a blank Location there.
    if (useLocalBound) {
        poiSearch.bound = PoiSearch.SearchBound(
            LatLonPoint(currentLocation.latitude, currentLocation.longitude),
            currentRadiusMeters,
            true
        )
    }
    // When fetchPoiResult yields null, this falls back to
    // coroutineScope(RetryPoiSearch(poiSearch)). If that also yields null, the caller gets an
    // empty page with hasMore false rather than an exception.
    val result = fetchPoiResult(poiSearch) ?: coroutineScope(RetryPoiSearch(poiSearch))
        ?: return AmapSearchResult(emptyList(), false)
    // Negative distances are clamped to 0, and PublishLocationRow hides distances that are not
    // positive, so such entries show no distance.
    val items = result.pois.map { poi ->
        LocationPOI(
            id = poi.poiId,
            name = poi.title,
            address = poi.snippet,
            latitude = poi.latLonPoint.latitude,
            longitude = poi.latLonPoint.longitude,
            province = poi.provinceName,
            city = poi.cityName,
            district = poi.adName,
            type = poi.typeDes,
            distance = poi.distance.coerceAtLeast(0)
        )
    }
    // hasMore compares the requested page with the total page count: page 2 of 3 gives true, and
    // page 3 of 3 gives false.
    return AmapSearchResult(items, page < result.pageCount)
}

/** 当前位置附近的快捷地点 */
suspend fun getAmapQuickLocations(context: Context, limit: Int): List<QuickLocation> {
    // Without a location fix there is nothing to centre on, so no quick places are returned.
    // Search exceptions are not caught here and reach the caller.
    val location = getCurrentLocation(context) ?: return emptyList()
    // This searches page 1 with limit as the page size, bounded to 1000 m around the fix, and keys
    // each result with locationKey.
    return searchAmapLocations(context, "", 1, limit, location, true, 1000).items.map {
        QuickLocation(id = locationKey(it), name = it.name, latitude = it.latitude, longitude = it.longitude)
    }
}

/** 地点去重键：优先 POI id，否则名称加坐标 */
internal fun locationKey(location: LocationPOI): String =
    location.id?.takeIf { it.isNotBlank() } ?: "${location.name}_${location.latitude}_${location.longitude}"

/** 加载第一页地点；没有位置时先定位，本地模式定位失败则报错 */
internal suspend fun loadLocations(
    context: Context,
    keyword: String,
    location: Location?,
    scope: LocationSearchScope,
    radiusMeters: Int,
    pageSize: Int,
    onLoadingChange: (Boolean) -> Unit,
    onErrorChange: (String?) -> Unit,
    onLocationUpdated: (Location?) -> Unit,
    onSuccess: (List<LocationPOI>, Boolean) -> Unit
) {
    // Loading is raised and any previous error is cleared before work starts. The finally block
    // lowers loading on every exit, including the early return for a missing fix.
    onLoadingChange(true)
    onErrorChange(null)
    try {
        // A passed-in location is reused. Otherwise a fresh fix is taken and reported through
        // onLocationUpdated, even when it is null.
        val current = location ?: getCurrentLocation(context).also(onLocationUpdated)
        // Local scope cannot search without a centre, so it stops with an error; national scope
        // continues without a fix.
        if (current == null && scope == LocationSearchScope.LOCAL) {
            onErrorChange("无法获取当前位置")
            return
        }
        val result = searchAmapLocations(
            context, keyword, 1, pageSize, current ?: Location(""), scope == LocationSearchScope.LOCAL, radiusMeters
        )
        onSuccess(result.items, result.hasMore)
    } catch (e: Exception) {
        // Any exception becomes the error text, falling back to a fixed message when it has none,
        // and onSuccess is then not called.
        onErrorChange(e.message ?: "加载失败")
    } finally {
        onLoadingChange(false)
    }
}

/**
 * Each of these extensions only reads or writes value on the receiving state holder.
 */
internal fun MutableState<Int>.setCurrentPage(value: Int) { this.value = value }
internal fun MutableState<Int>.setCurrentRadius(value: Int) { this.value = value }
internal fun MutableState<Int>.readCurrentRadius(): Int = value
internal fun MutableState<Location?>.setCurrentLocation(value: Location?) { this.value = value }
internal fun MutableState<Location?>.readCurrentLocation(): Location? = value
internal fun MutableState<String>.readSearchText(): String = value
internal fun MutableState<LocationSearchScope>.readSelectedScope(): LocationSearchScope = value
internal fun MutableState<Boolean>.setLoading(value: Boolean) { this.value = value }
internal fun MutableState<String?>.setErrorMessage(value: String?) { this.value = value }
internal fun MutableState<List<LocationPOI>>.setLocations(value: List<LocationPOI>) { this.value = value }
internal fun MutableState<Boolean>.setHasMoreData(value: Boolean) { this.value = value }

@Composable
internal fun PublishLocationRow(location: LocationPOI, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(location.name, color = ThemeColor.font, fontSize = 15.sp)
        // Distance and address are joined with " · ", and each is omitted when missing. Distance
        // 350 with a blank address gives "350m", distance 0 with address "X" gives "X", and if
        // both are missing the second line is not drawn.
        val detail = listOfNotNull(
            location.distance.takeIf { it > 0 }?.let { "${it}m" },
            location.address?.takeIf { it.isNotBlank() }
        ).joinToString(" · ")
        if (detail.isNotEmpty()) {
            Text(detail, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * 发布位置选择：快捷地点、关键字检索（本地/全国），本地模式滚动到底时分页并逐步扩大半径
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishLocationPicker(onDismiss: () -> Unit, onLocationSelected: (PublishLocation) -> Unit) {
    val context = LocalContext.current
    // These are the page size and the starting radius, in metres, for local searches;
    // currentRadiusMeters starts from baseRadius.
    val pageSize = 20
    val baseRadius = 1000
    val searchText = remember { mutableStateOf("") }
    val selectedScope = remember { mutableStateOf(LocationSearchScope.LOCAL) }
    val locations = remember { mutableStateOf<List<LocationPOI>>(emptyList()) }
    val quickLocations = remember { mutableStateOf<List<QuickLocation>>(emptyList()) }
    val currentLocation = remember { mutableStateOf<Location?>(null) }
    val currentPage = remember { mutableStateOf(1) }
    val currentRadiusMeters = remember { mutableStateOf(baseRadius) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val hasMoreData = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // seenLocationIds is a plain set rather than snapshot state, so changing it never triggers
    // recomposition. The initial load and the paging loop both receive it.
    val seenLocationIds = remember { mutableSetOf<String>() }
    // listState lives outside the loading/error/list branch below, so it survives while the list
    // is swapped out for the spinner or the error text.
    val listState = rememberLazyListState()

    // Quick places are loaded once each time the picker enters composition.
    LaunchedEffect(Unit) { loadQuickLocations(context, quickLocations) }
    // This effect is keyed on text and scope, so every keystroke or scope change cancels the
    // running initial load and starts a new one with the current holders.
    LaunchedEffect(searchText.value, selectedScope.value) {
        loadInitialLocations(
            context, baseRadius, pageSize, currentPage, seenLocationIds, currentRadiusMeters, currentLocation,
            searchText, selectedScope, isLoading, errorMessage, locations, hasMoreData
        )
    }
    // This effect is keyed only on scope, so the paging loop restarts with the new local flag when
    // the scope changes but keeps running across text edits. It reads searchText through its
    // holder.
    LaunchedEffect(selectedScope.value) {
        LocationPagingLoop(
            listState, locations, context, pageSize, selectedScope.value == LocationSearchScope.LOCAL, hasMoreData,
            isLoadingMore, currentLocation, currentPage, currentRadiusMeters, searchText, seenLocationIds
        ).run()
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ThemeColor.bg) {
        // The sheet content takes 85% of the available height.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            Text(
                "选择位置",
                color = ThemeColor.font,
                fontSize = 16.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                placeholder = { Text("搜索地点") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = themeFieldColors()
            )
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Every scope entry is drawn as a tab. Tapping one sets selectedScope, which
                // restarts both scope-keyed effects above.
                LocationSearchScope.entries.forEach { scope ->
                    Text(
                        scope.title,
                        color = if (scope == selectedScope.value) ThemeColor.accent else ThemeColor.fontSecondary,
                        modifier = Modifier.clickable { selectedScope.value = scope }
                    )
                }
            }
            if (quickLocations.value.isNotEmpty()) {
                val quick = quickLocations.value
                // A quick place becomes a PublishLocation with an empty address, and the sheet is
                // then closed.
                val onQuickSelected = { location: QuickLocation ->
                    onLocationSelected(PublishLocation(location.name, "", location.latitude, location.longitude))
                    onDismiss()
                }
                LazyRow(
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys come from each quick place's id, and lazy layouts require these keys to
                    // be unique within the row.
                    items(quick.size, key = ItemKeyAt({ it.id }, quick), contentType = ItemContentTypeAt({ null }, quick)) { index ->
                        QuickLocationItem(quick, onQuickSelected)(this, index)
                    }
                }
            }
            when {
                // Loading takes priority over an error, and either one replaces the list entirely.
                isLoading.value -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    TyLoadingIndicator()
                }
                errorMessage.value != null -> Text(
                    errorMessage.value.orEmpty(),
                    color = ThemeColor.fontSecondary,
                    modifier = Modifier.padding(16.dp)
                )
                else -> LazyColumn(state = listState) {
                    val items = locations.value
                    // Rows are not keyed, so they are matched by position when the list changes.
                    items(items.size) { index ->
                        PublishLocationItemContent(items, onLocationSelected, onDismiss)(this, index)
                    }
                    // The extra spinner row is appended below the rows already shown, and only
                    // while another page is loading.
                    if (isLoadingMore.value) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                TyLoadingIndicator()
                            }
                        }
                    }
                }
            }
        }
    }
}
