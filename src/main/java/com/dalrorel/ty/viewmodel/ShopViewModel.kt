/*
 * Holds the shop screen's state as read-only StateFlows backed by private mutable ones. The
 * constructor builds a fixed two-level category tree and starts loadProducts, which fetches
 * banners and then the first product page. Category selection and pull-to-refresh go through
 * refreshProducts, and loadMore appends later pages. All loads share currentPage and
 * loadGeneration. Each first-page load bumps loadGeneration, so a slower, older request neither
 * writes results nor clears isLoading.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ProductBanner
import com.dalrorel.ty.data.api.ProductItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ShopViewModel : ViewModel() {
    /**
     * Read from the application object when the ViewModel is constructed, so it must already be
     * set by then.
     */
    private val apiService = DalrorelApplication.apiService

    private val _products = MutableStateFlow<List<ProductItem>>(emptyList())
    val products: StateFlow<List<ProductItem>> = _products.asStateFlow()
    
    private val _banners = MutableStateFlow<List<ProductBanner>>(emptyList())
    val banners: StateFlow<List<ProductBanner>> = _banners.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _hasInitialized = MutableStateFlow(false)
    val hasInitialized: StateFlow<Boolean> = _hasInitialized.asStateFlow()

    // 分类相关状态
    private val _mainCategories = MutableStateFlow<List<CategoryItem>>(emptyList())
    val mainCategories: StateFlow<List<CategoryItem>> = _mainCategories.asStateFlow()

    /**
     * "0" is the 推荐 entry, which has no children; for the subcategory, "0" means no subcategory
     * filter.
     */
    private val _selectedMainCategory = MutableStateFlow("0") // 默认选中"推荐"
    val selectedMainCategory: StateFlow<String> = _selectedMainCategory.asStateFlow()

    private val _selectedSubCategory = MutableStateFlow("0")
    val selectedSubCategory: StateFlow<String> = _selectedSubCategory.asStateFlow()

    /**
     * Page last requested; first-page loads reset it to 1 and loadMore advances it.
     */
    private var currentPage = 1
    // Bumped when a first-page load starts; a request that is no longer the latest leaves the state alone.
    private var loadGeneration = 0
    private val pageSize = 20

    // 分类项数据结构（ID 作为接口的分类参数）
    data class CategoryItem(
        val id: String,           // 分类ID（如"0", "1", "10001"）
        val title: String,        // 显示名称
        val children: List<CategoryItem>? = null
    )

    /**
     * The categories are assigned before loadProducts runs, so the first request uses main "0" and
     * sub "0".
     */
    init {
        // 初始化分类数据
        _mainCategories.value = listOf(
            CategoryItem("0", "推荐"),        // 服务端ID: 0
            CategoryItem("1", "MODEL 3", listOf(
                CategoryItem("10001", "内饰"),     // 服务端ID: 10001
                CategoryItem("10002", "改装"),     // 服务端ID: 10002
                CategoryItem("10003", "外观")      // 服务端ID: 10003
            )),
            CategoryItem("2", "MODEL Y", listOf(
                CategoryItem("20001", "内饰"),     // 服务端ID: 20001
                CategoryItem("20002", "改装"),     // 服务端ID: 20002
                CategoryItem("20003", "外观")      // 服务端ID: 20003
            )),
            CategoryItem("3", "品牌联名"),     // 服务端ID: 3
            CategoryItem("4", "DALRORELLife")    // 服务端ID: 4
        )
        
        loadProducts()
    }

    // 选择主分类
    fun selectMainCategory(categoryId: String) {
        // Reselecting the current category does nothing, so no reload happens.
        if (_selectedMainCategory.value != categoryId) {
            val category = _mainCategories.value.find { it.id == categoryId }
            println("🔄 [ShopViewModel] 切换主分类: ${category?.title ?: categoryId} (ID: $categoryId)")
            
            _selectedMainCategory.value = categoryId
            // A new main category starts unfiltered, since the old subcategory id belongs to
            // another parent.
            _selectedSubCategory.value = "0" // 重置子分类
            currentPage = 1
            refreshProducts()
        }
    }

    // 选择子分类
    fun selectSubCategory(categoryId: String) {
        if (_selectedSubCategory.value != categoryId) {
            // The lookup only feeds the log line, which falls back to the raw id when nothing
            // matches.
            val category = getSubCategories(_selectedMainCategory.value).find { it.id == categoryId }
            println("🔄 [ShopViewModel] 切换子分类: ${category?.title ?: categoryId} (ID: $categoryId)")
            
            _selectedSubCategory.value = categoryId
            currentPage = 1
            refreshProducts()
        }
    }

    fun getSubCategories(mainCategoryId: String): List<CategoryItem> {
        // Unknown ids and leaf entries such as "3" also yield an empty list through the elvis
        // fallback.
        if (mainCategoryId == "0") return emptyList() // "推荐"没有子分类
        return _mainCategories.value.find { it.id == mainCategoryId }?.children ?: emptyList()
    }

    fun loadProducts() {
        // Both success and failure set hasInitialized, so this runs its body once at most; later
        // reloads must go through refreshProducts.
        if (_isLoading.value || _hasInitialized.value) {
            return
        }

        viewModelScope.launch {
            // Captured before the banner call, so an exception there still lets this coroutine
            // clear isLoading unless a newer load has started.
            var generation = loadGeneration
            try {
                _isLoading.value = true
                
                // 1️⃣ 加载轮播图
                println("📡 [ShopViewModel] 开始加载轮播图...")
                val bannerResponse = apiService.getProductBanners()
                println("📊 [ShopViewModel] 轮播图响应: code=${bannerResponse.code}, success=${bannerResponse.isSuccess}, data=${bannerResponse.data != null}")
                
                // A banner failure only logs and leaves the previous banners in place; products
                // still load.
                if (bannerResponse.isSuccess && bannerResponse.data != null) {
                    _banners.value = bannerResponse.data
                    println("✅ [ShopViewModel] 轮播图加载成功: ${bannerResponse.data.size}张")
                    bannerResponse.data.forEachIndexed { index, banner ->
                        println("   [$index] pid=${banner.pid}, bimgsrc=${banner.bimgsrc}")
                    }
                } else {
                    println("❌ [ShopViewModel] 轮播图加载失败: ${bannerResponse.message}")
                }
                
                // 2️⃣ 加载商品
                generation = ++loadGeneration
                loadProductsByCategory()
                
                // 标记初始化完成
                _hasInitialized.value = true
            } catch (e: Exception) {
                println("❌ [ShopViewModel] 加载失败: ${e.message}")
                // Marking initialized even on failure stops loadProducts from retrying.
                _hasInitialized.value = true
            } finally {
                // Only the latest load may clear the flag, so a newer request stays shown as
                // loading.
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }

    private suspend fun loadProductsByCategory() {
        // The caller has already bumped loadGeneration, so this captures the caller's own
        // generation.
        val generation = loadGeneration
        val cid = if (_selectedMainCategory.value == "0") "0" else _selectedMainCategory.value
        // Main "1" with sub "10002" sends cid "1" and subcid "10002". Main "1" with sub "0" sends
        // a null subcid, and main "0" always sends null.
        val subcid = if (_selectedMainCategory.value == "0" || _selectedSubCategory.value == "0") null else _selectedSubCategory.value
        
        println("📦 [ShopViewModel] 加载商品 - 主分类: ${_selectedMainCategory.value}, 子分类: ${_selectedSubCategory.value}, 参数: cid=$cid, subcid=$subcid")
        
        val response = apiService.getProductsByCategory(
            page = currentPage,
            pageSize = pageSize,
            cid = cid,
            subcid = subcid
        )
        
        // A newer first-page load started while this request was pending, so its response is
        // discarded.
        if (generation != loadGeneration) return
        if (response.isSuccess && response.data != null) {
            // The list is replaced rather than appended because this is always a first page.
            _products.value = response.data.items
            _hasMore.value = response.data.hasMore
            println("✅ [ShopViewModel] 商品加载成功: ${response.data.items.size}个, hasMore=${response.data.hasMore}")
        } else {
            println("❌ [ShopViewModel] 商品加载失败: ${response.message}")
            // Clearing hasMore stops loadMore from requesting further pages of a category that
            // failed.
            _products.value = emptyList()
            _hasMore.value = false
        }
    }

    // fromPull: 是否来自下拉刷新（会触发刷新指示器）
    fun refreshProducts(fromPull: Boolean = false) {
        // There is no isLoading guard, so every call launches and supersedes any load in flight.
        viewModelScope.launch {
            val generation = ++loadGeneration
            try {
                if (fromPull) {
                    _isRefreshing.value = true
                }
                _isLoading.value = true
                // Resets the page even though the category setters already did, because
                // pull-to-refresh comes here directly.
                currentPage = 1
                
                loadProductsByCategory()
            } catch (e: Exception) {
                println("❌ [ShopViewModel] 刷新失败: ${e.message}")
            } finally {
                if (generation == loadGeneration) _isLoading.value = false
                // The pull indicator is cleared whatever the generation, since only pull calls set
                // it.
                if (fromPull) {
                    _isRefreshing.value = false
                }
            }
        }
    }

    fun loadMore() {
        // Skipped while any load runs or once the server reports no more pages.
        if (_isLoading.value || !_hasMore.value) {
            return
        }

        viewModelScope.launch {
            // Not bumped, so a refresh started meanwhile makes this page's result stale.
            val generation = loadGeneration
            _isLoading.value = true
            // Advanced before the request, so page 1 becomes a request for page 2.
            currentPage++

            try {
                val cid = if (_selectedMainCategory.value == "0") "0" else _selectedMainCategory.value
                val subcid = if (_selectedMainCategory.value == "0" || _selectedSubCategory.value == "0") null else _selectedSubCategory.value
                
                val response = apiService.getProductsByCategory(
                    page = currentPage,
                    pageSize = pageSize,
                    cid = cid,
                    subcid = subcid
                )
                
                // A non-success response leaves the list, hasMore and the advanced page number
                // unchanged.
                if (generation == loadGeneration && response.isSuccess && response.data != null) {
                    _products.value = _products.value + response.data.items
                    _hasMore.value = response.data.hasMore
                    println("✅ [ShopViewModel] 加载更多成功: +${response.data.items.size}个, hasMore=${response.data.hasMore}")
                }
            } catch (e: Exception) {
                println("❌ [ShopViewModel] 加载更多失败: ${e.message}")
                // Rolled back only on an exception for the current generation: page 2 returns to
                // 1, so the next loadMore requests page 2 again.
                if (generation == loadGeneration) currentPage-- // 回退页码
            } finally {
                // Same rule as the first-page loads. A stale loadMore leaves isLoading to the
                // newer request.
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }
}
