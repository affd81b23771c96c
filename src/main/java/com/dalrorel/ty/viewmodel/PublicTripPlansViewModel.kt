/*
 * Keeps a paged list of public trip plans and lets the user ask to co-edit one. Every load goes
 * through loadContent, which uses loadPhase as a single lock: only one fetch runs at a time. A
 * refresh asked for during a fetch cancels that fetch and sets pendingRefresh, so the finally
 * block restarts it once the phase is back to Idle. currentPage, hasMore and plans change together
 * on each successful page. requestEdit runs outside this lock and tracks in-flight plan ids in
 * applyingIds, so each plan has at most one request at a time.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.utils.NotificationManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PublicTripPlansViewModel : ViewModel() {
    /**
     * A new load may start only in Idle; the other phases tell the UI which kind of loading is
     * under way.
     */
    enum class LoadPhase { Idle, Initial, Refreshing, LoadingMore }

    private val apiService = DalrorelApplication.apiService
    private val _plans = MutableStateFlow<List<TripPlanSummary>>(emptyList())
    val plans: StateFlow<List<TripPlanSummary>> = _plans.asStateFlow()
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _loadPhase = MutableStateFlow(LoadPhase.Idle)
    val loadPhase: StateFlow<LoadPhase> = _loadPhase.asStateFlow()
    private val _applyingIds = MutableStateFlow<Set<Long>>(emptySet())
    val applyingIds: StateFlow<Set<Long>> = _applyingIds.asStateFlow()

    /**
     * Used as the page size for each request, and as the full-page threshold for guessing hasMore
     * when the server sends none.
     */
    private val pageSize = 20
    /**
     * The last page merged into plans; a reset load sets it back to 1.
     */
    private var currentPage = 1
    private var activeJob: Job? = null
    /**
     * Set when a reset load is asked for while another load runs; it is consumed once in
     * loadContent's finally block.
     */
    private var pendingRefresh = false
    /**
     * Set after the first load ends, even a failed or cancelled one, so loadIfNeeded fetches only
     * once.
     */
    private var hasLoadedOnce = false

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        loadContent(reset = true, phase = LoadPhase.Initial)
    }

    fun refresh() {
        // A busy phase means a job is running, so it is cancelled and its finally block calls
        // refresh again once Idle.
        if (_loadPhase.value != LoadPhase.Idle) {
            pendingRefresh = true
            activeJob?.cancel()
            return
        }
        // An empty list shows the Initial phase rather than the Refreshing phase.
        loadContent(reset = true, phase = if (_plans.value.isEmpty()) LoadPhase.Initial else LoadPhase.Refreshing)
    }

    fun loadMoreIfNeeded(currentItem: TripPlanSummary) {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        val index = _plans.value.indexOfFirst { it.id == currentItem.id }
        if (index < 0) return
        // Triggers when the item is among the last six. With 50 plans, index 44 or later loads the
        // next page; with 4 plans the threshold is 0, so any item triggers it.
        if (index >= (_plans.value.size - 6).coerceAtLeast(0)) {
            loadContent(reset = false, phase = LoadPhase.LoadingMore)
        }
    }

    fun loadMore() {
        if (_loadPhase.value != LoadPhase.Idle || !_hasMore.value) return
        loadContent(reset = false, phase = LoadPhase.LoadingMore)
    }

    fun canRequestEdit(plan: TripPlanSummary): Boolean {
        // A missing session counts as uid 0.
        val uid = UserSession.userInfo?.uid ?: 0L
        // Without a known user the action stays available, and requestEdit then sends the user to
        // login.
        if (uid <= 0L) return true
        return plan.uid != uid
    }

    fun isApplying(plan: TripPlanSummary): Boolean {
        return _applyingIds.value.contains(plan.id)
    }

    fun requestEdit(plan: TripPlanSummary) {
        // Ignores invalid ids and repeat taps on a plan whose request is still in flight.
        if (plan.id <= 0L || _applyingIds.value.contains(plan.id)) return
        if (!UserSession.isLoggedIn) {
            LoginCoordinator.login()
            return
        }

        // The id is marked before launching, so a second tap is rejected by the check above; the
        // finally block always removes it.
        _applyingIds.value = _applyingIds.value + plan.id
        viewModelScope.launch {
            try {
                val response = apiService.createTripEditRequest(plan.id)
                // Takes the status from the create response and falls back to the status endpoint
                // when it is blank or missing. If that call also fails, the value becomes "none",
                // which is not a success state.
                val statusValue = response.data?.status
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotEmpty() }
                    ?: runCatching {
                        apiService.getTripEditRequestStatus(plan.id)
                            .data
                            ?.status
                            ?.trim()
                            ?.lowercase()
                            ?.takeIf { it.isNotEmpty() }
                    }.getOrNull()
                    ?: "none"

                // A plan that is already pending, accepted or joined counts as success even when
                // the create call reports failure, so a repeat request shows the current state
                // instead of an error.
                val isSuccessState = response.isSuccess || statusValue in listOf("pending", "accepted", "joined")
                if (isSuccessState) {
                    NotificationManager.showSuccess(title = tripEditRequestToastMessage(statusValue))
                } else {
                    val message = response.message.takeIf { it.isNotBlank() } ?: "申请协作失败"
                    NotificationManager.showError(message = message, title = "申请失败")
                }
            } catch (e: Exception) {
                // 请求异常时再查询一次申请状态，申请可能已生效
                val statusValue = runCatching {
                    apiService.getTripEditRequestStatus(plan.id)
                        .data
                        ?.status
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it.isNotEmpty() }
                }.getOrNull()
                val isSuccessState = statusValue in listOf("pending", "accepted", "joined")
                // A null status already fails the list test; the null check only lets statusValue
                // be passed as a non-null String.
                if (isSuccessState && statusValue != null) {
                    NotificationManager.showSuccess(title = tripEditRequestToastMessage(statusValue))
                } else {
                    NotificationManager.showError(
                        message = e.message ?: "申请协作失败",
                        title = "申请失败"
                    )
                }
            } finally {
                _applyingIds.value = _applyingIds.value - plan.id
            }
        }
    }

    private fun loadContent(reset: Boolean, phase: LoadPhase) {
        // While busy, only reset calls have an effect: they cancel the running job and are
        // replayed from its finally block. A load-more asked for during a load is dropped.
        if (_loadPhase.value != LoadPhase.Idle) {
            if (reset) {
                pendingRefresh = true
                activeJob?.cancel()
            }
            return
        }

        _loadPhase.value = phase
        _errorMessage.value = null

        // Load-more asks for the page after the last merged one; for example, currentPage 3
        // requests page 4.
        val targetPage = if (reset) 1 else currentPage + 1
        // Clamps the page size to the range 1 to 40 before it is sent.
        val safePageSize = pageSize.coerceIn(1, 40)

        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getPublicTripPlans(page = targetPage, size = safePageSize)
                println("📡 [PublicTripPlansViewModel] response code=${response.code}, success=${response.isSuccess}")
                if (!response.isSuccess) {
                    _errorMessage.value = response.message.ifBlank { "特友行程加载失败" }
                    // On failure the existing list is kept, and hasMore is cleared only when there
                    // is nothing to page from.
                    if (reset && _plans.value.isEmpty()) {
                        _hasMore.value = false
                    }
                    return@launch
                }

                val incoming = response.data?.list ?: emptyList()
                if (reset) {
                    // A reset replaces the whole list instead of merging into it, so plans no
                    // longer returned disappear.
                    _plans.value = incoming
                    currentPage = 1
                } else if (incoming.isEmpty()) {
                    _hasMore.value = false
                } else {
                    val existingIds = _plans.value.map { it.id }.toSet()
                    // Drops plans already shown, since items can shift between pages while the
                    // user scrolls.
                    val merged = incoming.filterNot { existingIds.contains(it.id) }
                    _plans.value = _plans.value + merged
                    currentPage = targetPage
                }

                // The server's flag takes priority. Without it, a full page means more may follow:
                // 20 of 20 gives true and 12 of 20 gives false.
                _hasMore.value = response.data?.hasMore ?: (incoming.size >= safePageSize)
                println("✅ [PublicTripPlansViewModel] loaded=${incoming.size} total=${_plans.value.size} hasMore=${_hasMore.value}")
            } catch (e: CancellationException) {
                // 刷新任务被取消时直接退出，避免把取消态误报为失败。
                return@launch
            } catch (e: Exception) {
                println("❌ [PublicTripPlansViewModel] load failed: ${e.message}")
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "特友行程加载失败"
                if (reset && _plans.value.isEmpty()) {
                    _hasMore.value = false
                }
            } finally {
                // The phase returns to Idle before the pending refresh below runs; otherwise
                // refresh would see a busy phase and only set the flag again.
                _loadPhase.value = LoadPhase.Idle
                hasLoadedOnce = true

                if (pendingRefresh) {
                    pendingRefresh = false
                    refresh()
                }
            }
        }
    }

    /**
     * Turns a normalized status into the toast title; unknown values, including "none", fall back
     * to the request-sent text.
     */
    private fun tripEditRequestToastMessage(status: String): String {
        return when (status) {
            "joined" -> "你已拥有编辑权限"
            "accepted" -> "已加入协作"
            "pending" -> "已发送申请"
            "expired" -> "申请已过期"
            "rejected" -> "申请被拒绝"
            "full" -> "协作成员已满"
            "owner" -> "你是行程发布者"
            else -> "已发送申请"
        }
    }
}
