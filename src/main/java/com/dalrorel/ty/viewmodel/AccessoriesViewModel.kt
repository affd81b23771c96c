/*
 * Holds the accessory category tree and a paged product list as read-only StateFlows for the UI.
 * On creation it starts the category load and the first product page as separate coroutines.
 * Choosing a main or sub category calls refreshProducts, which restarts at page 1 and replaces the
 * list, while loadMore fetches the next page and appends it. Both share currentPage and
 * refreshGeneration, and the generation check lets a later refresh win over any older response
 * still in flight.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.AccessoryCategory
import com.dalrorel.ty.data.api.AccessorySubCategory
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.ProductItem

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccessoriesViewModel : ViewModel() {

    /**
     * Taken from the application object once, when the ViewModel is created.
     */
    private val apiService: ApiService = DalrorelApplication.apiService

    private val _products = MutableStateFlow<List<ProductItem>>(emptyList())
    val products: StateFlow<List<ProductItem>> = _products.asStateFlow()

    private val _mainCategories = MutableStateFlow<List<AccessoryCategory>>(emptyList())
    val mainCategories: StateFlow<List<AccessoryCategory>> = _mainCategories.asStateFlow()

    // 当前选中的主分类ID
    private val _selectedMainCategory = MutableStateFlow("0")
    val selectedMainCategory: StateFlow<String> = _selectedMainCategory.asStateFlow()

    // 当前选中的子分类ID
    private val _selectedSubCategory = MutableStateFlow("0")
    val selectedSubCategory: StateFlow<String> = _selectedSubCategory.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Last page requested; reset to 1 by each refresh and advanced by each loadMore.
     */
    private var currentPage = 1
    private val pageSize = 20

    // Incremented on each refresh; responses started under an older value are discarded.
    private var refreshGeneration = 0

    /**
     * Both calls only launch coroutines, so the products request does not wait for the categories
     * to arrive.
     */
    init {
        loadCategories()
        // 首次加载时刷新产品列表
        refreshProducts("0", "0")
    }

    /**
     * 获取指定主分类下的子分类列表
     */
    fun getSubCategories(mainCategoryId: String): List<AccessorySubCategory> {
        // Matches on cid as a string, so an ID with no matching category, or any lookup made
        // before categories load, gives an empty list.
        return _mainCategories.value
            .find { it.cid.toString() == mainCategoryId }
            ?.children ?: emptyList()
    }

    /**
     * 选择主分类
     */
    fun selectMainCategory(categoryId: String) {
        // Re-selecting the current ID returns early, so repeated taps send no duplicate request.
        if (_selectedMainCategory.value == categoryId) return
        _selectedMainCategory.value = categoryId
        // 切换主分类时重置子分类
        _selectedSubCategory.value = "0"
        // 刷新产品列表
        refreshProducts(categoryId, "0")
    }

    /**
     * 选择子分类
     */
    fun selectSubCategory(subCategoryId: String) {
        if (_selectedSubCategory.value == subCategoryId) return
        _selectedSubCategory.value = subCategoryId
        // 刷新产品列表
        refreshProducts(_selectedMainCategory.value, subCategoryId)
    }

    /**
     * 刷新产品列表
     */
    fun refreshProducts(mainCategoryId: String, subCategoryId: String) {
        // Taken before launching, so the coroutine keeps its own number. For example, if refreshes
        // 1 and 2 overlap and response 1 arrives last, it sees 1 != 2 and is dropped.
        val generation = ++refreshGeneration
        viewModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            _hasMore.value = true

            val response = apiService.getAccessoriesProducts(
                page = currentPage,
                pageSize = pageSize,
                category = "newest",
                mainCategoryId = mainCategoryId,
                subCategoryId = subCategoryId
            )

            // A newer refresh has started; its result and loading flag take precedence.
            if (generation != refreshGeneration) return@launch

            // A failed or empty response clears the list and stops paging, instead of keeping
            // products from the previous category.
            if (response.isSuccess && response.data != null) {
                _products.value = response.data.items
                _hasMore.value = response.data.hasMore
            } else {
                _products.value = emptyList()
                _hasMore.value = false
            }

            // Reached only by the latest refresh, so an older response never turns the spinner off
            // early.
            _isLoading.value = false
        }
    }

    /**
     * 加载下一页并追加到产品列表
     */
    fun loadMore() {
        // Skips the call while a page or a refresh is loading, or after the last page, so two
        // appends never run at once.
        if (_isLoadingMore.value || _isLoading.value || !_hasMore.value) return

        // Read, not incremented: the page belongs to whichever refresh is current now, and a
        // refresh started meanwhile makes it stale.
        val generation = refreshGeneration
        viewModelScope.launch {
            _isLoadingMore.value = true
            // After a refresh sets page 1, successive calls request pages 2, 3, and so on.
            currentPage++

            val response = apiService.getAccessoriesProducts(
                page = currentPage,
                pageSize = pageSize,
                category = "newest",
                mainCategoryId = _selectedMainCategory.value,
                subCategoryId = _selectedSubCategory.value
            )

            // A stale page is discarded, but the flag is still cleared; otherwise the guard above
            // would block every later loadMore.
            if (generation != refreshGeneration) {
                _isLoadingMore.value = false
                return@launch
            }

            if (response.isSuccess && response.data != null) {
                // Appends to the current list; a page requested before a later refresh is
                // dropped by the generation check above.
                _products.value = _products.value + response.data.items
                _hasMore.value = response.data.hasMore
            } else {
                // On failure the loaded items stay and only further paging stops.
                _hasMore.value = false
            }

            _isLoadingMore.value = false
        }
    }

    private fun loadCategories() {
        viewModelScope.launch {
            val response = apiService.getAccessoriesCategories()
            // An empty category list is handled like a failure and falls back to the defaults.
            if (response.isSuccess && response.data != null && response.data.isNotEmpty()) {
                // 确保"推荐"分类（cid=0）存在于列表最前面
                val categories = response.data.toMutableList()
                // The cid 0 entry is added at the front only when absent; if the server sends it
                // at another position, that position is kept.
                if (categories.none { it.cid == 0 }) {
                    categories.add(0, AccessoryCategory(0, "推荐", "推荐", 0, emptyList()))
                }
                _mainCategories.value = categories
            } else {
                // 使用默认分类
                _mainCategories.value = defaultCategories()
            }
        }
    }

    /**
     * Built-in tree used when the categories request yields nothing; sub-category IDs here carry
     * their parent's cid as the leading digit.
     */
    private fun defaultCategories(): List<AccessoryCategory> {
        return listOf(
            AccessoryCategory(0, "推荐", "推荐", 0, emptyList()),
            AccessoryCategory(1, "MODEL 3", "MODEL 3", 1, listOf(
                AccessorySubCategory(10001, "内饰", "内饰", 1, 1),
                AccessorySubCategory(10002, "改装", "改装", 1, 2),
                AccessorySubCategory(10003, "外观", "外观", 1, 3)
            )),
            AccessoryCategory(2, "MODEL Y", "MODEL Y", 2, listOf(
                AccessorySubCategory(20001, "内饰", "内饰", 2, 1),
                AccessorySubCategory(20002, "改装", "改装", 2, 2),
                AccessorySubCategory(20003, "外观", "外观", 2, 3)
            )),
            AccessoryCategory(3, "品牌联名", "品牌联名", 3, emptyList()),
            AccessoryCategory(5, "DALRORELLife", "DALRORELLife", 5, emptyList())
        )
    }
}
