/*
 * Holds the search screen's Compose state: the typed text, the history, the hot searches, the
 * selected tab, and one result list plus one page counter for each kind of result. performSearch
 * records the keyword in history and loads only the selected tab, while loadDataForTab fills other
 * tabs on demand. loadedTabs and lastSearchKeyword decide when a tab's results are reused. Each
 * tab's first load resets its page to 1 and replaces its list, and the loadMore functions advance
 * the page and append. History comes from the server when logged in and from SearchHistoryCache
 * otherwise, and each API call runs in viewModelScope with its errors caught and logged.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.SearchHistoryCache
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.filterPublicPosts
import com.dalrorel.ty.ui.home.SearchType
import kotlinx.coroutines.launch

private const val TAG = "SearchViewModel"

/**
 * Every launch below uses viewModelScope, whose coroutines are cancelled when this ViewModel is
 * cleared.
 */
class SearchViewModel : ViewModel() {
    
    companion object {
        /**
         * Log calls inside the class resolve to this companion constant rather than to the
         * file-level TAG, which has the same text.
         */
        private const val TAG = "SearchViewModel"
    }
    
    // 搜索状态
    var searchText by mutableStateOf("")
    
    /**
     * The setter is internal so the deleteSearchHistoryEntry extension can filter entries out. The
     * list is always replaced and never mutated in place, and the assignment is what lets Compose
     * observe the change.
     */
    var searchHistory by mutableStateOf<List<SearchHistoryItem>>(emptyList())
        internal set
    
    /**
     * Ranks are list positions starting at 1, not values from the server. A fixed five-entry list
     * is used when a load throws while this list is still empty.
     */
    var hotSearches by mutableStateOf<List<HotSearchItem>>(emptyList())
        private set
    
    /**
     * Shared busy flag, set by loadInitialData, loadDataForTab and the four loadMore functions.
     * Only the loadMore functions check it, and they return early while it is true.
     */
    var isLoading by mutableStateOf(false)
        private set
    
    /**
     * Covers only performSearch; tab loads and paging use isLoading instead.
     */
    var isSearching by mutableStateOf(false)
        private set
    
    /**
     * Set by the first performSearch and cleared only by clearResults, so it separates "no search
     * yet" from "searched with no results".
     */
    var hasSearched by mutableStateOf(false)
        private set
    
    /**
     * Setting it sends no request. performSearch reads it to choose the search, while
     * loadDataForTab receives its tab as an argument.
     */
    var selectedSearchType by mutableStateOf(SearchType.COMPREHENSIVE)
    
    // 搜索结果
    var postSearchResults by mutableStateOf<List<Post>>(emptyList())
        private set
    
    var userSearchResults by mutableStateOf<List<UserSearchResult>>(emptyList())
        private set
    
    var productSearchResults by mutableStateOf<List<ProductSearchResult>>(emptyList())
        private set
    
    var topicSearchResults by mutableStateOf<List<TopicSearchResult>>(emptyList())
        private set
    
    // 分页参数
    private var currentPage = 1
    /**
     * Every first-page and loadMore request in all four tabs asks for 20 items. currentPage above
     * is the post counter, used by both COMPREHENSIVE and VIDEO.
     */
    private val pageSize = 20
    
    // 缓存机制：记录已加载的 Tab 类型和当前搜索关键字
    private val loadedTabs = mutableSetOf<SearchType>()
    /**
     * The trimmed keyword that loadedTabs belongs to. performSearch clears both when the keyword
     * differs, and after clearAllCache this is empty, so any next search counts as new.
     */
    private var lastSearchKeyword: String = ""
    
    // 各 Tab 独立的分页参数
    private var userPage = 1
    /**
     * Like currentPage, each counter is reset to 1 by its tab's search function and moved only by
     * its own loadMore function.
     */
    private var productPage = 1
    private var topicPage = 1
    
    /**
     * Deletion keys on hid. It comes from the server or the local cache, or it is a millisecond
     * timestamp string when recordSearchHistory cannot find the new word in the reloaded list.
     */
    data class SearchHistoryItem(val hid: String, val word: String)
    data class HotSearchItem(val rank: Int, val word: String, val num: Int)
    data class UserSearchResult(val uid: Long, val uname: String, val avatar: String, val intro: String)
    /**
     * pid is stored as text and price as a two-decimal string, so a price of 12.5 becomes "12.50"
     * under a locale that uses a dot.
     */
    data class ProductSearchResult(val pid: String, val pname: String, val imgsrc: String, val price: String)
    /**
     * count holds the topic's joinCount from the API.
     */
    data class TopicSearchResult(val tid: Long, val name: String, val imgsrc: String, val count: Int)
    
    /**
     * 加载初始数据（搜索历史和热门搜索）
     */
    fun loadInitialData(forceReload: Boolean = false) {
        // 如果已经加载过且不需要强制重新加载，则跳过
        if (!forceReload && (searchHistory.isNotEmpty() || hotSearches.isNotEmpty())) {
            Log.d(TAG, "初始数据已存在，跳过加载")
            // The skip is decided before launching. If either list already has items, nothing
            // reloads without forceReload, so a screen with hot searches but no history keeps its
            // empty history.
            return
        }
        
        /**
         * History and hot searches load one after the other in this coroutine, each with its own
         * getSearchPageData request. Both catch their request errors, so isLoading is reset
         * afterwards.
         */
        viewModelScope.launch {
            isLoading = true
            Log.d(TAG, "开始加载初始数据... forceReload=$forceReload, isLoggedIn=${UserSession.isLoggedIn()}")
            
            // 加载搜索历史（根据登录状态）
            loadSearchHistory(forceReload)
            
            // 加载热门搜索
            loadHotSearches()
            
            isLoading = false
        }
    }
    
    /**
     * 加载搜索历史（根据登录状态）
     */
    private suspend fun loadSearchHistory(forceReload: Boolean = false) {
        // Login state is read at each call, so a login or logout takes effect on the next load.
        // The logged-out path reads only SearchHistoryCache.
        if (UserSession.isLoggedIn()) {
            // 已登录：从服务器加载
            loadServerSearchHistory(forceReload)
        } else {
            // 未登录：从本地存储加载
            loadLocalSearchHistory()
        }
    }
    
    /**
     * 从服务器加载搜索历史
     */
    private suspend fun loadServerSearchHistory(forceReload: Boolean) {
        try {
            val response = DalrorelApplication.apiService.getSearchPageData()
            
            Log.d(TAG, "服务器搜索历史响应: isSuccess=${response.isSuccess}")
            
            // A successful reply replaces the whole list. An unsuccessful one keeps the current
            // list unless forceReload is set, in which case the list becomes empty.
            if (response.isSuccess && response.data != null) {
                searchHistory = response.data.history.map { item ->
                    SearchHistoryItem(hid = item.hid, word = item.word)
                }
                Log.d(TAG, "📝 服务器搜索历史加载成功: ${searchHistory.size}条")
            } else {
                Log.w(TAG, "服务器返回失败或无数据")
                if (forceReload) {
                    searchHistory = emptyList()
                }
            }
        } catch (e: Exception) {
            // Only a thrown request falls back to the local cache. An unsuccessful reply never
            // reads it, even for a logged-in user.
            Log.e(TAG, "加载服务器搜索历史失败: ${e.message}", e)
            // 失败时尝试加载本地历史
            loadLocalSearchHistory()
        }
    }
    
    /**
     * 从本地存储加载搜索历史
     */
    private fun loadLocalSearchHistory() {
        val localHistory = SearchHistoryCache.convertToSearchHistoryItems()
        // Copies hid and word from each cache entry into this class's SearchHistoryItem. Nothing
        // in this function catches errors from the cache.
        searchHistory = localHistory.map { item ->
            SearchHistoryItem(hid = item.hid, word = item.word)
        }
        Log.d(TAG, "📝 本地搜索历史加载成功: ${searchHistory.size}条")
    }
    
    /**
     * 加载热门搜索
     */
    private suspend fun loadHotSearches() {
        try {
            // Makes a separate getSearchPageData request instead of reusing the one made for
            // history, and reads only its hot list.
            val response = DalrorelApplication.apiService.getSearchPageData()
            
            if (response.isSuccess && response.data != null) {
                // Rank comes from position, so the third item in the server list gets rank 3.
                hotSearches = response.data.hot.mapIndexed { index, item ->
                    HotSearchItem(rank = index + 1, word = item.word, num = item.num)
                }
                Log.d(TAG, "🔥 热门搜索加载成功: ${hotSearches.size}条")
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载热门搜索失败: ${e.message}", e)
            // The fixed list is installed only when nothing is shown yet, so a failed refresh
            // keeps earlier server data. An unsuccessful reply without an exception leaves the
            // list as it was.
            if (hotSearches.isEmpty()) {
                hotSearches = listOf(
                    HotSearchItem(1, "特斯拉", 1234),
                    HotSearchItem(2, "Model Y", 987),
                    HotSearchItem(3, "充电桩", 765),
                    HotSearchItem(4, "新能源", 543),
                    HotSearchItem(5, "自动驾驶", 321)
                )
            }
        }
    }
    
    /**
     * 强制重新加载搜索历史
     */
    fun reloadSearchHistory() {
        // forceReload = true makes an unsuccessful server reply empty the list rather than keep
        // old entries. Unlike loadInitialData, this neither touches isLoading nor reloads hot
        // searches.
        viewModelScope.launch {
            Log.d(TAG, "强制刷新搜索历史... isLoggedIn=${UserSession.isLoggedIn()}")
            loadSearchHistory(forceReload = true)
        }
    }
    
    /**
     * 执行搜索
     * 只加载当前选中的 Tab，其他 Tab 切换时再加载
     */
    fun performSearch() {
        // The trimmed text is both the request keyword and the cache key, so " abc " and "abc"
        // count as the same search.
        val keyword = searchText.trim()
        if (keyword.isEmpty()) {
            Log.d(TAG, "搜索关键词为空，跳过")
            return
        }
        
        // 如果关键词变化，清除缓存
        if (keyword != lastSearchKeyword) {
            Log.d(TAG, "关键词变化: '$lastSearchKeyword' -> '$keyword'，清除缓存")
            // The reset runs synchronously before the launch, so a loadDataForTab call right after
            // already sees every tab as unloaded. Old result lists are not emptied and stay until
            // each tab's search replaces them.
            clearAllCache()
            lastSearchKeyword = keyword
        }
        
        viewModelScope.launch {
            try {
                // recordSearchHistory runs first, so its server call and history reload finish
                // before the tab's results arrive. Each search function catches its own errors and
                // empties its list, so the tab is still added to loadedTabs after a failed
                // request. loadDataForTab will then not retry that tab until the keyword changes
                // or clearResults runs.
                isSearching = true
                hasSearched = true
                
                Log.d(TAG, "开始搜索: keyword='$keyword', type=$selectedSearchType")
                
                // 记录搜索历史
                recordSearchHistory(keyword)
                
                // 只搜索当前选中的 Tab
                when (selectedSearchType) {
                    // COMPREHENSIVE and VIDEO run the same post search and share postSearchResults
                    // and currentPage. Each is marked in loadedTabs on its own, so the first
                    // switch to the other one searches posts again.
                    SearchType.COMPREHENSIVE, SearchType.VIDEO -> {
                        searchPosts(keyword)
                    }
                    SearchType.USER -> {
                        searchUsers(keyword)
                    }
                    SearchType.PRODUCT -> {
                        searchProducts(keyword)
                    }
                    SearchType.TOPIC -> {
                        searchTopics(keyword)
                    }
                }
                
                // 标记当前 Tab 已加载
                loadedTabs.add(selectedSearchType)
                
            } catch (e: Exception) {
                Log.e(TAG, "搜索失败: ${e.message}", e)
            } finally {
                isSearching = false
            }
        }
    }
    
    /**
     * 加载指定 Tab 的数据（Tab 切换时调用）
     */
    fun loadDataForTab(type: SearchType) {
        // Reads the live search text rather than lastSearchKeyword, so it loads for whatever is
        // typed now; an empty text skips loading.
        val keyword = searchText.trim()
        if (keyword.isEmpty()) return
        
        // 如果已加载过，直接返回
        if (type in loadedTabs) {
            Log.d(TAG, "Tab $type 已有缓存数据，跳过加载")
            return
        }
        
        Log.d(TAG, "Tab 切换，加载数据: type=$type, keyword='$keyword'")
        
        viewModelScope.launch {
            try {
                // This load is marked with isLoading, not isSearching, so it also blocks the
                // loadMore functions until it ends.
                isLoading = true
                
                when (type) {
                    SearchType.COMPREHENSIVE, SearchType.VIDEO -> searchPosts(keyword)
                    SearchType.USER -> searchUsers(keyword)
                    SearchType.PRODUCT -> searchProducts(keyword)
                    SearchType.TOPIC -> searchTopics(keyword)
                }
                
                // Added whether or not the request succeeded, since the search functions catch
                // their own errors.
                loadedTabs.add(type)
            } catch (e: Exception) {
                Log.e(TAG, "加载 Tab 数据失败: ${e.message}", e)
            } finally {
                isLoading = false
            }
        }
    }
    
    /**
     * 搜索帖子
     */
    private suspend fun searchPosts(keyword: String) {
        try {
            // Restarts at page 1 and replaces postSearchResults, dropping any pages that
            // loadMorePosts appended earlier.
            currentPage = 1
            
            Log.d(TAG, "搜索帖子: keyword='$keyword', page=$currentPage")
            
            // This first-page request uses the counter just reset to 1; loadMorePosts later
            // continues from this same counter.
            val response = DalrorelApplication.apiService.searchPosts(keyword, currentPage, pageSize)
            
            Log.d(TAG, "searchPosts 响应: isSuccess=${response.isSuccess}, dataSize=${response.data?.size}")
            
            if (response.isSuccess && response.data != null) {
                postSearchResults = response.data.filterPublicPosts()
                Log.d(TAG, "帖子搜索成功: ${postSearchResults.size} 条")
                
                // 打印前几条结果用于调试
                postSearchResults.take(3).forEachIndexed { index, post ->
                    Log.d(TAG, "  帖子[$index]: id=${post.id}, content=${post.content.take(20)}..., isVideo=${post.isVideo}")
                }
            } else {
                Log.w(TAG, "帖子搜索返回失败: code=${response.code}, msg=${response.message}")
                // An unsuccessful reply and a thrown request both leave an empty list, so this
                // list alone cannot tell a failure from no matches.
                postSearchResults = emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索帖子异常: ${e.message}", e)
            postSearchResults = emptyList()
        }
    }
    
    /**
     * 搜索用户
     */
    private suspend fun searchUsers(keyword: String) {
        try {
            userPage = 1
            
            Log.d(TAG, "搜索用户: keyword='$keyword', page=$userPage")
            
            val response = DalrorelApplication.apiService.searchUsers(keyword, userPage, pageSize)
            
            Log.d(TAG, "searchUsers 响应: isSuccess=${response.isSuccess}, dataSize=${response.data?.size}")
            
            if (response.isSuccess && response.data != null) {
                // Null avatar and intro become empty strings, so these fields are never null in
                // the UI model.
                userSearchResults = response.data.map { user ->
                    UserSearchResult(
                        uid = user.uid,
                        uname = user.username,
                        avatar = user.avatar ?: "",
                        intro = user.intro ?: ""
                    )
                }
                Log.d(TAG, "用户搜索成功: ${userSearchResults.size} 条")
                
                // 打印前几条结果
                userSearchResults.take(3).forEachIndexed { index, user ->
                    Log.d(TAG, "  用户[$index]: uid=${user.uid}, uname=${user.uname}")
                }
            } else {
                Log.w(TAG, "用户搜索返回失败: code=${response.code}, msg=${response.message}")
                userSearchResults = emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索用户异常: ${e.message}", e)
            userSearchResults = emptyList()
        }
    }
    
    /**
     * 搜索商品
     */
    private suspend fun searchProducts(keyword: String) {
        try {
            productPage = 1
            
            Log.d(TAG, "搜索商品: keyword='$keyword', page=$productPage")
            
            // searchProducts takes page and size first and the keyword by name, unlike the post
            // and user searches.
            val response = DalrorelApplication.apiService.searchProducts(productPage, pageSize, word = keyword)
            
            Log.d(TAG, "searchProducts 响应: isSuccess=${response.isSuccess}, dataSize=${response.data?.size}")
            
            if (response.isSuccess && response.data != null) {
                productSearchResults = response.data.map { product ->
                    ProductSearchResult(
                        pid = product.pid.toString(),
                        pname = product.pname,
                        imgsrc = product.imgsrc,
                        price = String.format("%.2f", product.price)
                    )
                }
                Log.d(TAG, "商品搜索成功: ${productSearchResults.size} 条")
                
                // 打印前几条结果
                productSearchResults.take(3).forEachIndexed { index, product ->
                    Log.d(TAG, "  商品[$index]: pid=${product.pid}, pname=${product.pname}")
                }
            } else {
                Log.w(TAG, "商品搜索返回失败: code=${response.code}, msg=${response.message}")
                productSearchResults = emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索商品异常: ${e.message}", e)
            productSearchResults = emptyList()
        }
    }
    
    /**
     * 搜索话题
     */
    private suspend fun searchTopics(keyword: String) {
        try {
            // Like the other tabs, page 1 is requested and the list is replaced. loadMoreTopics
            // passes the same type value, so later pages continue this query.
            topicPage = 1
            
            Log.d(TAG, "搜索话题: keyword='$keyword', page=$topicPage")
            
            val response = DalrorelApplication.apiService.searchTopics(
                word = keyword,
                type = 3,
                page = topicPage,
                size = pageSize
            )
            
            Log.d(TAG, "searchTopics 响应: isSuccess=${response.isSuccess}, dataSize=${response.data?.size}")
            
            if (response.isSuccess && response.data != null) {
                val topics = response.data
                topicSearchResults = topics.map { topic ->
                    TopicSearchResult(
                        tid = topic.tid,
                        name = topic.title,
                        imgsrc = topic.imgsrc?.trim() ?: "",
                        count = topic.joinCount
                    )
                }
                Log.d(TAG, "话题搜索成功: ${topicSearchResults.size} 条")
                
                // 打印前几条结果
                topicSearchResults.take(3).forEachIndexed { index, topic ->
                    Log.d(TAG, "  话题[$index]: tid=${topic.tid}, name=${topic.name}")
                }
            } else {
                Log.w(TAG, "话题搜索返回失败: code=${response.code}, msg=${response.message}")
                topicSearchResults = emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索话题异常: ${e.message}", e)
            topicSearchResults = emptyList()
        }
    }
    
    /**
     * 加载更多帖子（分页）
     */
    fun loadMorePosts() {
        val keyword = searchText.trim()
        if (keyword.isEmpty()) return
        // isLoading is shared with tab loads and the other loadMore functions, so any of them
        // running makes this return without a request.
        if (isLoading) return
        
        viewModelScope.launch {
            try {
                isLoading = true
                // The page is advanced before the request and is rolled back only if the request
                // throws; a failed or empty reply keeps it, so the next call asks for the page after it.
                currentPage++
                
                Log.d(TAG, "加载更多帖子: keyword='$keyword', page=$currentPage")
                
                val response = DalrorelApplication.apiService.searchPosts(keyword, currentPage, pageSize)
                
                // Emptiness is judged after filterPublicPosts. If that returns nothing for a page,
                // the page counts as no more data while currentPage still moves on.
                val filteredPosts = response.data?.filterPublicPosts() ?: emptyList()
                if (response.isSuccess && filteredPosts.isNotEmpty()) {
                    // New posts are appended after the current ones without checking ids against
                    // earlier pages.
                    postSearchResults = postSearchResults + filteredPosts
                    Log.d(TAG, "加载更多成功: 新增${filteredPosts.size}条, 总计${postSearchResults.size}条")
                } else {
                    Log.d(TAG, "没有更多数据")
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载更多失败: ${e.message}", e)
                currentPage--
            } finally {
                isLoading = false
            }
        }
    }
    
    /**
     * 加载更多用户
     */
    fun loadMoreUsers() {
        val keyword = searchText.trim()
        if (keyword.isEmpty()) return
        if (isLoading) return
        
        viewModelScope.launch {
            try {
                isLoading = true
                // Starting from page 1, a call requests page 2. If that throws, the counter drops
                // back to 1, but an empty reply leaves it at 2, so the next call asks for page 3.
                userPage++
                
                Log.d(TAG, "加载更多用户: keyword='$keyword', page=$userPage")
                
                val response = DalrorelApplication.apiService.searchUsers(keyword, userPage, pageSize)
                
                // Unlike posts, no visibility filter is applied here; a null or empty data list
                // counts as no more data.
                if (response.isSuccess && response.data?.isNotEmpty() == true) {
                    val newUsers = response.data.map { user ->
                        UserSearchResult(
                            uid = user.uid,
                            uname = user.username,
                            avatar = user.avatar ?: "",
                            intro = user.intro ?: ""
                        )
                    }
                    userSearchResults = userSearchResults + newUsers
                    Log.d(TAG, "加载更多用户成功: 新增${newUsers.size}条, 总计${userSearchResults.size}条")
                } else {
                    Log.d(TAG, "用户没有更多数据")
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载更多用户失败: ${e.message}", e)
                userPage--
            } finally {
                isLoading = false
            }
        }
    }
    
    /**
     * 加载更多商品
     */
    fun loadMoreProducts() {
        val keyword = searchText.trim()
        if (keyword.isEmpty()) return
        if (isLoading) return
        
        viewModelScope.launch {
            try {
                isLoading = true
                productPage++
                
                Log.d(TAG, "加载更多商品: keyword='$keyword', page=$productPage")
                
                // Same paging rule as users: the counter moves before the call and steps back only
                // when the call throws.
                val response = DalrorelApplication.apiService.searchProducts(productPage, pageSize, word = keyword)
                
                if (response.isSuccess && response.data?.isNotEmpty() == true) {
                    val newProducts = response.data.map { product ->
                        ProductSearchResult(
                            pid = product.pid.toString(),
                            pname = product.pname,
                            imgsrc = product.imgsrc,
                            price = String.format("%.2f", product.price)
                        )
                    }
                    productSearchResults = productSearchResults + newProducts
                    Log.d(TAG, "加载更多商品成功: 新增${newProducts.size}条, 总计${productSearchResults.size}条")
                } else {
                    Log.d(TAG, "商品没有更多数据")
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载更多商品失败: ${e.message}", e)
                // Stepping back means that a retry after an exception asks for the same page
                // again.
                productPage--
            } finally {
                isLoading = false
            }
        }
    }
    
    /**
     * 加载更多话题
     */
    fun loadMoreTopics() {
        val keyword = searchText.trim()
        if (keyword.isEmpty()) return
        if (isLoading) return
        
        viewModelScope.launch {
            try {
                isLoading = true
                topicPage++
                
                Log.d(TAG, "加载更多话题: keyword='$keyword', page=$topicPage")
                
                val response = DalrorelApplication.apiService.searchTopics(
                    word = keyword,
                    type = 3,
                    page = topicPage,
                    size = pageSize
                )
                
                // A null or empty data list ends paging silently and leaves topicSearchResults as
                // it was.
                if (response.isSuccess && response.data?.isNotEmpty() == true) {
                    val newTopics = response.data.map { topic ->
                        TopicSearchResult(
                            tid = topic.tid,
                            name = topic.title,
                            imgsrc = topic.imgsrc?.trim() ?: "",
                            count = topic.joinCount
                        )
                    }
                    topicSearchResults = topicSearchResults + newTopics
                    Log.d(TAG, "加载更多话题成功: 新增${newTopics.size}条, 总计${topicSearchResults.size}条")
                } else {
                    Log.d(TAG, "话题没有更多数据")
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载更多话题失败: ${e.message}", e)
                topicPage--
            } finally {
                isLoading = false
            }
        }
    }
    
    /**
     * 记录搜索历史（根据登录状态分别处理）
     */
    private suspend fun recordSearchHistory(keyword: String) {
        val trimmedKeyword = keyword.trim()
        if (trimmedKeyword.isEmpty()) {
            Log.d(TAG, "📝 搜索关键词为空，跳过记录")
            return
        }
            
        Log.d(TAG, "📝 开始记录搜索历史: '$trimmedKeyword', isLoggedIn=${UserSession.isLoggedIn()}")
            
        // 1. 先保存到本地存储
        SearchHistoryCache.addLocalSearchHistory(trimmedKeyword)
            
        // 2. 如果已登录，同步到服务器
        if (UserSession.isLoggedIn()) {
            try {
                // A server failure is only logged. The local write above already holds the
                // keyword, and the reload below reads the server list when logged in.
                val response = DalrorelApplication.apiService.addSearchHistory(trimmedKeyword)
                Log.d(TAG, "📝 搜索历史已保存到服务器: isSuccess=${response.isSuccess}")
            } catch (e: Exception) {
                Log.e(TAG, "📝 保存搜索历史到服务器失败: ${e.message}")
            }
        }
            
        // 3. 重新加载历史列表
        loadSearchHistory(false)
            
        // 4. 确保最新搜索的关键词在列表顶部
        val currentList = searchHistory.toMutableList()
        // Keeps the hid from the reloaded list when the word is already there, so the top entry
        // can still be deleted by its real id.
        val reloadedHid = currentList.firstOrNull { it.word == trimmedKeyword }?.hid
        // Removing every entry with this word prevents duplicates: history [b, a, c] searched with
        // a becomes [a, b, c].
        currentList.removeAll { it.word == trimmedKeyword }
        // The hid is taken from the reloaded entry with the same word; only when the reload does
        // not contain it yet is the current time in milliseconds used, which is not a server id.
        currentList.add(0, SearchHistoryItem(reloadedHid ?: System.currentTimeMillis().toString(), trimmedKeyword))
        // Capped at 20 after the insert, so a full 20-item list searched with a new word loses its
        // last entry.
        searchHistory = currentList.take(20)
            
        Log.d(TAG, "📝 历史列表已更新，当前数量: ${searchHistory.size}")
    }
    
    /**
     * 删除单条搜索历史
     */
    fun deleteSearchHistory(hid: String) {
        viewModelScope.launch {
            try {
                // The entry leaves the local cache first, then the server. After a successful
                // delete the list is reloaded from the source matching the login state. If the
                // call throws, the entry is only removed from the in-memory list. The server
                // delete runs even for a logged-out user.
                SearchHistoryCache.deleteLocalSearchHistory(hid)
                DalrorelApplication.apiService.deleteSearchHistory(hid)
                // forceReload stays false, so an unsuccessful server reply keeps the current list,
                // which still contains the deleted entry.
                loadSearchHistory()
            } catch (e: Exception) {
                Log.e(TAG, "删除搜索历史失败: ${e.message}")
                searchHistory = searchHistory.filter { it.hid != hid }
            }
        }
    }
    
    /**
     * 清空搜索历史（根据登录状态分别处理）
     */
    fun clearAllSearchHistory() {
        // Logged before the launch, so this shows login state at call time; the coroutine checks
        // login again before the server call.
        Log.d(TAG, "🗑️ clearAllSearchHistory() 被调用, isLoggedIn=${UserSession.isLoggedIn()}")
            
        viewModelScope.launch {
            // 1. 清空本地存储
            SearchHistoryCache.clearAllLocalSearchHistory()
            // The in-memory list is emptied before the server call, so the UI clears at once and
            // stays empty even if the server clear fails.
            searchHistory = emptyList()
                
            Log.d(TAG, "🗑️ 本地历史记录已清空")
                
            // 2. 如果已登录，同时清空服务器记录
            if (UserSession.isLoggedIn()) {
                try {
                    Log.d(TAG, "🗑️ 开始调用 API 清空搜索历史 (clear-all)...")
                    // Only the success flag is logged; an unsuccessful reply leaves local and
                    // in-memory history cleared anyway.
                    val response = DalrorelApplication.apiService.clearSearchHistory()
                    Log.d(TAG, "🗑️ 服务器搜索历史已清空: isSuccess=${response.isSuccess}")
                } catch (e: Exception) {
                    Log.e(TAG, "🗑️ 清空服务器搜索历史失败: ${e.message}", e)
                }
            }
                
            Log.d(TAG, "🗑️ 清空完成，当前历史数量: ${searchHistory.size}")
        }
    }
    
    /**
     * 清空搜索结果
     */
    fun clearResults() {
        // Empties all four result lists and the tab cache but keeps searchText, selectedSearchType
        // and the page counters. Since lastSearchKeyword becomes empty, the next performSearch
        // counts as a new keyword.
        postSearchResults = emptyList()
        userSearchResults = emptyList()
        productSearchResults = emptyList()
        topicSearchResults = emptyList()
        hasSearched = false
        clearAllCache()
    }
    
    /**
     * 清除所有缓存
     */
    private fun clearAllCache() {
        // Only the bookkeeping is reset and the result lists stay as they are, which is why
        // clearResults empties them itself.
        loadedTabs.clear()
        lastSearchKeyword = ""
    }
}
