/*
 * Keeps the signed-in user's group-buy orders as a paged list for the UI, exposed through
 * StateFlows, by fetching raw JSON pages from ApiService and turning them into GroupBuyOrder
 * items. loadOrders restarts at page 1 and replaces the list, while loadMore appends the next page
 * as long as hasMore is true. A generation counter, raised by each loadOrders, lets a loadMore
 * that is still in flight throw away its page after a reset. Both requests run in viewModelScope.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.GroupBuyOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyOrderListViewModel : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService
    private val gson = Gson()
    private val tag = "GB_ORDER_LIST"

    private val _orders = MutableStateFlow<List<GroupBuyOrder>>(emptyList())
    val orders: StateFlow<List<GroupBuyOrder>> = _orders.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Remembered so that loadMore asks for the same filter as the last loadOrders; a null status
     * is sent to the API as 0.
     */
    private var currentStatus: Int? = null
    /**
     * The last page merged into orders. Only loadOrders sets it back to 1, and only a non-empty
     * loadMore result moves it forward.
     */
    private var page = 1
    private val pageSize = 20
    /**
     * Counts loadOrders calls so that each loadMore can tell whether the list was reset while its
     * request was running.
     */
    private var loadGeneration = 0

    fun loadOrders(status: Int? = null, refresh: Boolean = false) {
        // While a load is running, a new call is ignored unless refresh is true; in that case a
        // second request starts anyway.
        if (_isLoading.value && !refresh) return
        currentStatus = status
        // Raised before the launch, so any loadMore that captured the old value drops its result.
        loadGeneration++
        _isLoading.value = true
        viewModelScope.launch {
            try {
                page = 1
                val safeStatus = status ?: 0
                Log.d(tag, "loadOrders start status=$safeStatus page=$page size=$pageSize")
                val rawResp = apiService.getMyGroupBuyOrdersRaw(safeStatus, page, pageSize)
                Log.d(tag, "loadOrders raw=${toSafeLog(rawResp)}")
                val parsed = parseOrders(rawResp)
                Log.d(tag, "loadOrders parsedCount=${parsed.size}")
                _orders.value = parsed
                // A full page suggests more may follow. For example, 20 parsed items sets true and
                // 13 sets false. Items that fail to parse are not counted, so 20 items with one
                // bad entry give 19 and end paging.
                _hasMore.value = parsed.size >= pageSize
            } catch (e: Exception) {
                Log.e(tag, "loadOrders exception: ${e.message}", e)
                // A failed first page leaves an empty list and stops loadMore from asking for
                // further pages.
                _orders.value = emptyList()
                _hasMore.value = false
            } finally {
                Log.d(tag, "loadOrders finish hasMore=${_hasMore.value}")
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        if (_isLoadingMore.value || !_hasMore.value) return
        _isLoadingMore.value = true
        // Captured before the request so the result can be checked against any loadOrders that
        // happens meanwhile.
        val gen = loadGeneration
        viewModelScope.launch {
            try {
                val nextPage = page + 1
                val safeStatus = currentStatus ?: 0
                Log.d(tag, "loadMore start status=$safeStatus page=$nextPage size=$pageSize")
                val rawResp = apiService.getMyGroupBuyOrdersRaw(safeStatus, nextPage, pageSize)
                Log.d(tag, "loadMore raw=${toSafeLog(rawResp)}")
                val parsed = parseOrders(rawResp)
                Log.d(tag, "loadMore parsedCount=${parsed.size}")
                // A stale page is discarded, yet the finally block still clears isLoadingMore.
                if (gen != loadGeneration) return@launch
                if (parsed.isNotEmpty()) {
                    // The page advances only when items arrive, so an empty response ends paging
                    // without skipping a page number.
                    page = nextPage
                    _orders.value = _orders.value + parsed
                    _hasMore.value = parsed.size >= pageSize
                } else {
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                Log.e(tag, "loadMore exception: ${e.message}", e)
            } finally {
                Log.d(tag, "loadMore finish hasMore=${_hasMore.value}")
                _isLoadingMore.value = false
            }
        }
    }

    // Accepts a bare array, or an array under "data", "data.data", "data.list" or "list".
    private fun parseOrders(resp: JsonElement?): List<GroupBuyOrder> {
        if (resp == null || resp.isJsonNull) {
            Log.w(tag, "parseOrders element is null")
            return emptyList()
        }

        // The checks run in order and the first match wins. When "data" is an object holding
        // neither "data" nor "list", the root "list" is never tried and the result is null.
        val listJson: JsonArray? = when {
            resp.isJsonArray -> {
                Log.d(tag, "parseOrders branch=root_array size=${resp.asJsonArray.size()}")
                resp.asJsonArray
            }
            resp.isJsonObject -> {
                val root = resp.asJsonObject
                when {
                    root.has("data") && root.get("data").isJsonArray -> {
                        Log.d(tag, "parseOrders branch=root.data_array size=${root.getAsJsonArray("data").size()}")
                        root.getAsJsonArray("data")
                    }
                    root.has("data") && root.get("data").isJsonObject -> {
                        val dataObj = root.getAsJsonObject("data")
                        when {
                            dataObj.has("data") && dataObj.get("data").isJsonArray -> {
                                Log.d(tag, "parseOrders branch=root.data.data_array size=${dataObj.getAsJsonArray("data").size()}")
                                dataObj.getAsJsonArray("data")
                            }
                            dataObj.has("list") && dataObj.get("list").isJsonArray -> {
                                Log.d(tag, "parseOrders branch=root.data.list_array size=${dataObj.getAsJsonArray("list").size()}")
                                dataObj.getAsJsonArray("list")
                            }
                            else -> null
                        }
                    }
                    root.has("list") && root.get("list").isJsonArray -> {
                        Log.d(tag, "parseOrders branch=root.list_array size=${root.getAsJsonArray("list").size()}")
                        root.getAsJsonArray("list")
                    }
                    else -> null
                }
            }
            else -> null
        }

        if (listJson == null) {
            Log.w(tag, "parseOrders no supported branch raw=${toSafeLog(resp)}")
            return emptyList()
        }

        // Each element is converted on its own, so one malformed order is dropped instead of
        // failing the whole page.
        val parsed = listJson.mapNotNull { item ->
            runCatching { gson.fromJson(item, GroupBuyOrder::class.java) }.getOrNull()
        }
        Log.d(tag, "parseOrders parsed size=${parsed.size}")
        return parsed
    }

    /**
     * Caps logged JSON at limit characters and marks the cut. For example, 1500 characters become
     * the first 1200 followed by "...(truncated)".
     */
    private fun toSafeLog(element: JsonElement, limit: Int = 1200): String {
        val text = element.toString()
        return if (text.length <= limit) text else text.take(limit) + "...(truncated)"
    }
}
