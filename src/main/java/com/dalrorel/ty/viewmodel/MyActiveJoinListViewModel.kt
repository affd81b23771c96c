/*
 * Holds a paged list of sign-up records fetched with getMyActiveJoinList, and exposes the items, a
 * more-pages flag, error text and the load phase as state flows. Every load runs through
 * loadContent, which starts only when the phase is Idle and keeps its single coroutine in
 * activeJob. Page 1 replaces the list, and later pages are appended without repeating a jid. A
 * refresh asked for during a load cancels that job and sets pendingRefresh, and the finally block
 * restarts it once the phase is back to Idle.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.MyActiveJoinListItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的活动报名列表 ViewModel
 */
class MyActiveJoinListViewModel : ViewModel() {

    /**
     * A new load may start only in Idle; the other three phases tell the UI which kind of load is
     * running.
     */
    enum class LoadPhase {
        Idle, Initial, Refreshing, LoadingMore
    }

    private val apiService = DalrorelApplication.apiService
    private val _items = MutableStateFlow<List<MyActiveJoinListItem>>(emptyList())
    val items: StateFlow<List<MyActiveJoinListItem>> = _items.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _loadPhase = MutableStateFlow(LoadPhase.Idle)
    val loadPhase: StateFlow<LoadPhase> = _loadPhase.asStateFlow()

    /**
     * Set in finally after any finished, failed or cancelled load.
     */
    private var hasLoadedOnce = false
    private var pendingRefresh = false
    private var activeJob: Job? = null
    /**
     * Moves forward only after a load-more page that returned items; a reset puts it back to 1.
     */
    private var currentPage = 1
    private val pageSize = 20

    fun loadIfNeeded() {
        // A past load that left the list empty does not count, so this call tries again.
        if (hasLoadedOnce && _items.value.isNotEmpty()) return
        loadContent(reset = true, phase = if (_items.value.isEmpty()) LoadPhase.Initial else LoadPhase.Refreshing)
    }

    fun refresh() {
        // Cancelling instead of waiting lets the running job's finally block start the new
        // refresh.
        if (_loadPhase.value != LoadPhase.Idle) {
            pendingRefresh = true
            activeJob?.cancel()
            return
        }
        loadContent(reset = true, phase = if (_items.value.isEmpty()) LoadPhase.Initial else LoadPhase.Refreshing)
    }

    fun loadMore() {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        loadContent(reset = false, phase = LoadPhase.LoadingMore)
    }

    /** 当前条目位于倒数 6 条以内时加载下一页 */
    fun loadMoreIfNeeded(currentItem: MyActiveJoinListItem) {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        val index = _items.value.indexOfFirst { it.jid == currentItem.jid }
        if (index < 0) return
        // Example: with 30 items the threshold is 24, so items at indices 24 to 29 trigger a load;
        // with 4 items it is 0, so any item does.
        val threshold = (_items.value.size - 6).coerceAtLeast(0)
        if (index >= threshold) loadMore()
    }

    private fun loadContent(reset: Boolean, phase: LoadPhase) {
        // A load-more that arrives while busy is dropped, but a reset is queued to run afterwards.
        if (_loadPhase.value != LoadPhase.Idle) {
            if (reset) {
                pendingRefresh = true
                activeJob?.cancel()
            }
            return
        }
        _loadPhase.value = phase
        _errorMessage.value = null

        val pageNum = if (reset) 1 else currentPage + 1
        val safeSize = pageSize.coerceIn(1, 20)
        println("📡 [MyActiveJoinListViewModel] loadContent reset=$reset page=$pageNum phase=$phase")

        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getMyActiveJoinList(pageNum, safeSize)
                println("📡 [MyActiveJoinListViewModel] response code=${response.code}, success=${response.isSuccess}, size=${response.data?.size}")
                if (!response.isSuccess) {
                    _errorMessage.value = response.message?.takeIf { it.isNotBlank() } ?: "加载报名记录失败"
                    // When a first load fails with nothing shown, this stops load-more from asking
                    // for page 2.
                    if (reset && _items.value.isEmpty()) _hasMore.value = false
                    return@launch
                }
                val newItems = response.data ?: emptyList()
                println("✅ [MyActiveJoinListViewModel] loaded ${newItems.size} items")
                if (reset) {
                    _items.value = newItems
                    currentPage = 1
                } else {
                    if (newItems.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // Items are matched by jid; currentPage still advances even if every
                        // fetched item was already present.
                        val existingIds = _items.value.map { it.jid }.toSet()
                        val toAppend = newItems.filter { it.jid !in existingIds }
                        _items.value = _items.value + toAppend
                        currentPage = pageNum
                    }
                }
                // A full page means there may be more: 20 items keeps hasMore true, while 7 sets
                // it false. An empty load-more page also ends up false here.
                _hasMore.value = newItems.size >= safeSize
            } catch (e: CancellationException) {
                // Cancelled by a refresh; state is reset and the pending refresh runs in finally
            } catch (e: Exception) {
                println("❌ [MyActiveJoinListViewModel] load failed: ${e.javaClass.simpleName} ${e.message}")
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "加载报名记录失败"
                if (reset && _items.value.isEmpty()) _hasMore.value = false
            } finally {
                // The phase must be Idle before refresh() runs below; otherwise refresh would only
                // set pendingRefresh again and cancel a job that has already ended.
                _loadPhase.value = LoadPhase.Idle
                hasLoadedOnce = true
                println("📡 [MyActiveJoinListViewModel] done items=${_items.value.size} hasMore=${_hasMore.value}")
                if (pendingRefresh) {
                    pendingRefresh = false
                    refresh()
                }
            }
        }
    }
}
