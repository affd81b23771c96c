/*
 * Holds the state for a paged group-buy home list and its category tabs, and exposes each value to
 * the UI as a read-only StateFlow. refresh and updateLocation set the filters and reload from page
 * 1, and loadMore asks for the next page. Every list request goes through loadPage, which tags it
 * with a generation number so that only the newest request may write results or clear the loading
 * flag. Each page that comes back is sorted again on the client before it replaces or extends the
 * list.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.GroupBuyCategory
import com.dalrorel.ty.data.api.GroupBuyProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyHomeViewModel : ViewModel() {

    /**
     * Shared service from the application object; every network call in this class goes through
     * it.
     */
    private val apiService = DalrorelApplication.apiService

    private val _products = MutableStateFlow<List<GroupBuyProduct>>(emptyList())
    val products: StateFlow<List<GroupBuyProduct>> = _products.asStateFlow()

    private val _categories = MutableStateFlow<List<GroupBuyCategory>>(emptyList())
    val categories: StateFlow<List<GroupBuyCategory>> = _categories.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Starts true so the first loadMore is allowed; it becomes false when a page comes back short
     * or a request fails.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Becomes true once the current request finishes, whether it succeeds or fails, so the UI can
     * tell "not loaded yet" apart from "loaded but empty".
     */
    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()

    private var currentPage = 1
    private val pageSize = 20
    private var currentSort = "nearby"
    private var currentCategory = "全部"
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Raised on each loadPage call; a request whose captured value no longer matches has been
     * superseded and drops its outcome.
     */
    private var loadGeneration = 0

    fun loadCategoriesIfNeeded() {
        // Categories are fetched only while the list is empty, so a failed or empty response
        // leaves it empty and the next call tries again.
        if (_categories.value.isNotEmpty()) return
        viewModelScope.launch {
            try {
                println("🛒 [GroupBuyHomeViewModel] 加载团购分类...")
                val response = apiService.getGroupBuyCategories()
                if (response.isSuccess && response.data != null) {
                    _categories.value = response.data
                    println("✅ [GroupBuyHomeViewModel] 分类加载成功: ${response.data.size}个")
                } else {
                    println("❌ [GroupBuyHomeViewModel] 分类加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                println("❌ [GroupBuyHomeViewModel] 分类加载异常: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Resets paging and replaces the list; fromPull only decides whether the separate isRefreshing
     * flag is shown and later cleared.
     */
    fun refresh(category: String, sort: String, fromPull: Boolean = false) {
        currentCategory = category
        currentSort = sort
        currentPage = 1
        if (fromPull) _isRefreshing.value = true
        loadPage(1, append = false, isPullRefresh = fromPull)
    }

    fun updateLocation(lat: Double?, lng: Double?) {
        latitude = lat
        longitude = lng
        // 位置变化后重新加载第一页
        refresh(currentCategory, currentSort, fromPull = false)
    }

    fun loadMore() {
        // Stops overlapping or past-the-end requests; with page 2 loaded, currentPage is 2 and
        // this requests page 3.
        if (_isLoading.value || !_hasMore.value) return
        loadPage(currentPage + 1, append = true, isPullRefresh = false)
    }

    private fun loadPage(page: Int, append: Boolean, isPullRefresh: Boolean) {
        // Captured before launching: if refresh runs while page 3 is in flight, the counter moves
        // on and page 3's result is discarded.
        val generation = ++loadGeneration
        viewModelScope.launch {
            _isLoading.value = true
            try {
                println("🛒 [GroupBuyHomeViewModel] 加载团购列表: page=$page, category=$currentCategory, sort=$currentSort")
                val response = apiService.getGroupBuyHomeList(
                    currentCategory,
                    currentSort,
                    latitude,
                    longitude,
                    page,
                    pageSize
                )
                // Checked after the suspending call, because a newer request may have started
                // while this one waited.
                if (generation != loadGeneration) return@launch
                if (response.isSuccess && response.data != null) {
                    val list = response.data!!
                    // 客户端按当前排序方式再排一次
                    val sorted = sortProducts(list, currentSort)
                    // Only the new page is sorted; earlier pages are not re-sorted together with
                    // it.
                    _products.value = if (append) _products.value + sorted else sorted
                    currentPage = page
                    // With pageSize 20, a full page of 20 means more may follow, while a page of
                    // 12 marks the end.
                    _hasMore.value = list.size >= pageSize
                    println("✅ [GroupBuyHomeViewModel] 加载成功: ${list.size}条")
                } else {
                    // On failure, replace mode clears the list; append mode keeps the loaded items
                    // but stops further paging.
                    if (!append) _products.value = emptyList()
                    _hasMore.value = false
                    println("❌ [GroupBuyHomeViewModel] 加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                if (generation != loadGeneration) return@launch
                if (!append) _products.value = emptyList()
                _hasMore.value = false
                println("❌ [GroupBuyHomeViewModel] 加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Only the current request clears isLoading, so a stale one cannot hide its
                // successor's spinner; isRefreshing is cleared by any pull request as it finishes.
                if (generation == loadGeneration) {
                    _hasLoadedOnce.value = true
                    _isLoading.value = false
                }
                if (isPullRefresh) _isRefreshing.value = false
            }
        }
    }

    /**
     * Sorts on sort descending first, then breaks ties by sortType; an unknown type keeps only the
     * first key. sortedWith is stable, so full ties keep server order. For example, two items with
     * sort 5 under "nearby", one at distance 1.2 and one with null, come out as 1.2 first.
     */
    private fun sortProducts(products: List<GroupBuyProduct>, sortType: String): List<GroupBuyProduct> {
        // 所有排序类型都先按 sort 降序排列
        return products.sortedWith(compareByDescending<GroupBuyProduct> {
            it.sort
        }.let { baseComparator ->
            when (sortType) {
                "nearby" -> baseComparator.then(compareBy { it.distance ?: Double.MAX_VALUE })
                "newest" -> baseComparator.then(compareByDescending { it.atime })
                "rating" -> baseComparator.then(compareByDescending { it.rating ?: 0.0 })
                "sales" -> baseComparator.then(compareByDescending { it.salesCount })
                "discount" -> baseComparator.then(compareBy { it.discountRate })
                else -> baseComparator
            }
        })
    }
}
