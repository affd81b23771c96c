/*
 * Searches AMap points of interest for each selected EV service type around a center point. It
 * publishes the merged, filtered and de-duplicated places through searchResults, and isSearching
 * is true while a search runs. The setter and toggle methods only change StateFlows that
 * searchNearbyServices reads when it starts, so a change takes effect on the next search. Both
 * autoSearchNearbyServices and loadServiceStationsNear lead into searchNearbyServices. That method
 * awaits one callback-based POI query per type through searchPoi and searchAsync. Only the
 * auto-search path updates lastSearchTime and lastCenter, so direct searches leave its throttle
 * unchanged.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.location.Location
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dalrorel.ty.data.model.EVServicePlace
import com.dalrorel.ty.data.model.EVServiceType
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class EVServiceMapViewModel : ViewModel() {

    private val _searchResults = MutableStateFlow<List<EVServicePlace>>(emptyList())
    val searchResults: StateFlow<List<EVServicePlace>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _searchRadius = MutableStateFlow(5.0)
    val searchRadius: StateFlow<Double> = _searchRadius.asStateFlow()

    private val _selectedServiceTypes = MutableStateFlow(setOf(EVServiceType.Charging))
    val selectedServiceTypes: StateFlow<Set<EVServiceType>> = _selectedServiceTypes.asStateFlow()

    private val _isAutoSearchEnabled = MutableStateFlow(true)
    val isAutoSearchEnabled: StateFlow<Boolean> = _isAutoSearchEnabled.asStateFlow()

    private val _showTeslaSuperchargersOnly = MutableStateFlow(false)
    val showTeslaSuperchargersOnly: StateFlow<Boolean> = _showTeslaSuperchargersOnly.asStateFlow()

    /**
     * Both start empty: the time is 0 against elapsedRealtime, and lastCenter is null, so the
     * first accepted auto search has no distance check.
     */
    private var lastSearchTime = 0L
    private var lastCenter: LatLonPoint? = null

    fun updateSearchRadius(value: Double) {
        _searchRadius.value = value
    }

    fun setSelectedServiceTypes(types: Set<EVServiceType>) {
        _selectedServiceTypes.value = types
    }

    fun toggleServiceType(type: EVServiceType) {
        // Works on a copy and assigns a new set, so collectors receive a distinct value. Removing
        // the last type leaves an empty set, which makes the next search clear results.
        val mutable = _selectedServiceTypes.value.toMutableSet()
        if (mutable.contains(type)) {
            mutable.remove(type)
        } else {
            mutable.add(type)
        }
        _selectedServiceTypes.value = mutable
    }

    fun toggleAutoSearch(enabled: Boolean) {
        _isAutoSearchEnabled.value = enabled
    }

    fun toggleTeslaSuperchargersOnly() {
        _showTeslaSuperchargersOnly.value = !_showTeslaSuperchargersOnly.value
    }

    fun clearSearchResults() {
        _searchResults.value = emptyList()
    }

    // Skips the search if the last one was under 1.5 s ago or the center moved less than 1 km.
    suspend fun autoSearchNearbyServices(context: Context, center: LatLonPoint, radiusKm: Double) {
        if (!_isAutoSearchEnabled.value) return
        val now = SystemClock.elapsedRealtime()
        // Example: a call 900 ms after the last accepted one returns here and leaves lastCenter as
        // it was.
        if (now - lastSearchTime < 1500L) return
        lastCenter?.let { previous ->
            if (distanceBetween(previous, center) < 1000f) return
        }
        // Recorded only after both checks pass, so skipped calls don't extend the throttle window.
        lastSearchTime = now
        lastCenter = center
        searchNearbyServices(context, center, radiusKm)
    }

    /** Stations of the selected service types near the vehicle map's camera, searched straight away. */
    suspend fun loadServiceStationsNear(appContext: Context, center: LatLng, radiusKm: Double) {
        // Bypasses the auto-search gating and leaves lastSearchTime and lastCenter untouched.
        searchNearbyServices(appContext, LatLonPoint(center.latitude, center.longitude), radiusKm)
    }

    suspend fun searchNearbyServices(context: Context, center: LatLonPoint, radiusKm: Double) {
        val types = _selectedServiceTypes.value
        // An empty selection clears results without ever setting isSearching.
        if (types.isEmpty()) {
            _searchResults.value = emptyList()
            return
        }
        _isSearching.value = true
        // Example: 0.4 km gives 400 m, raised to 1000; 5.0 km gives 5000.
        val radiusMeters = (radiusKm * 1000).coerceAtLeast(1000.0).toInt()
        val collected = mutableListOf<EVServicePlace>()
        // Types are queried one after another, and each searchPoi suspends until its callback
        // arrives.
        for (type in types) {
            val results = searchPoi(context, type, center, radiusMeters)
            collected.addAll(results)
        }
        // The filter runs once on the merged list and matches only on place names, the English
        // brand name ignoring case.
        val filtered = if (_showTeslaSuperchargersOnly.value) {
            collected.filter { it.name.contains("特斯拉") || it.name.contains("Tesla", ignoreCase = true) }
        } else {
            collected
        }
        _searchResults.value = dedupePlaces(filtered)
        _isSearching.value = false
    }

    private suspend fun searchPoi(
        context: Context,
        type: EVServiceType,
        center: LatLonPoint,
        radiusMeters: Int
    ): List<EVServicePlace> {
        // Keyword-only query with empty category and city, limited to the circular bound set
        // below.
        val query = PoiSearch.Query(type.keyword, "", "")
        // Only the first page is requested, so each type contributes at most 30 places.
        query.pageSize = 30
        val search = PoiSearch(context, query)
        search.bound = PoiSearch.SearchBound(center, radiusMeters, true)
        val result = searchAsync(search)
        // A failed search arrives as null and yields an empty list for this type.
        val pois = result?.pois ?: emptyList()
        return pois.mapNotNull { poi ->
            val point = poi.latLonPoint ?: return@mapNotNull null
            EVServicePlace(
                id = poi.poiId ?: "${point.latitude}_${point.longitude}",
                name = poi.title ?: type.label,
                type = type,
                latitude = point.latitude,
                longitude = point.longitude,
                address = poi.snippet ?: "",
                phone = poi.tel,
                distanceMeters = if (poi.distance > 0) poi.distance.toDouble() else distanceBetween(center, point).toDouble()
            )
        }
    }

    /**
     * Turns the listener callback into a suspending call that resumes with the result on code
     * AMAP_SUCCESS and with null on any other code.
     */
    private suspend fun searchAsync(poiSearch: PoiSearch): PoiResult? =
        suspendCancellableCoroutine { continuation ->
            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    // Guards against resuming a cancelled or already resumed continuation.
                    if (!continuation.isActive) return
                    continuation.resume(if (rCode == AMAP_SUCCESS) result else null)
                }

                // Single-item callbacks aren't expected for an area search and resume with null.
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
                    if (!continuation.isActive) return
                    continuation.resume(null)
                }
            })
            // The listener is registered before the search starts so the callback can't be missed.
            poiSearch.searchPOIAsyn()
            continuation.invokeOnCancellation { poiSearch.setOnPoiSearchListener(null) }
        }

    /**
     * Location.distanceBetween writes the distance in meters into results[0].
     */
    private fun distanceBetween(a: LatLonPoint, b: LatLonPoint): Float {
        val results = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results)
        return results[0]
    }

    /**
     * Keys combine the name with absolute coordinates. mutableMapOf keeps insertion order, so a
     * later duplicate replaces the value but keeps the first one's position.
     */
    private fun dedupePlaces(list: List<EVServicePlace>): List<EVServicePlace> {
        val map = mutableMapOf<String, EVServicePlace>()
        for (place in list) {
            val key = "${place.name}_${abs(place.latitude)}_${abs(place.longitude)}"
            map[key] = place
        }
        return map.values.toList()
    }

    private companion object {
        const val AMAP_SUCCESS = 1000
    }
}
