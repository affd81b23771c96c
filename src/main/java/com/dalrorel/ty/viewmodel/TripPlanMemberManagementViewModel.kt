/*
 * Holds the member list of one trip plan, with its member cap, owner uid, loading flag and the
 * uids being removed, as read-only state flows. load() fetches the list and remove() deletes one
 * member; both copy a successful response into the list, owner and cap in the same way. isOwner()
 * and canRemove() read the current owner uid to decide what each member row may do.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.TripPlanCollaborator
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The ownerUid argument only seeds the owner flow; any positive owner uid from the server replaces
 * it.
 */
class TripPlanMemberManagementViewModel(
    private val planId: Long,
    ownerUid: Long,
) : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService

    private val _members = MutableStateFlow<List<TripPlanCollaborator>>(emptyList())
    val members: StateFlow<List<TripPlanCollaborator>> = _members.asStateFlow()

    /**
     * Cap shown until a response reports its own value.
     */
    private val _maxMembers = MutableStateFlow(10)
    val maxMembers: StateFlow<Int> = _maxMembers.asStateFlow()

    private val _ownerUid = MutableStateFlow(ownerUid)
    val ownerUid: StateFlow<Long> = _ownerUid.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Uids with a removal request in flight, so each member can be blocked from a second removal
     * while one is pending.
     */
    private val _removingIds = MutableStateFlow<Set<Long>>(emptySet())
    val removingIds: StateFlow<Set<Long>> = _removingIds.asStateFlow()

    /**
     * Only load() stores its job here; removal jobs are not tracked.
     */
    private var activeJob: Job? = null

    fun load() {
        // A non-positive plan id, or a load already running, makes the call a no-op.
        if (planId <= 0L || _isLoading.value) return
        _isLoading.value = true
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getTripCollaborationMembers(planId)
                val data = response.data
                if (response.isSuccess && data != null) {
                    _members.value = data.list
                    // A server owner uid of 0 or below keeps the current one.
                    _ownerUid.value = data.ownerUid.takeIf { it > 0L } ?: _ownerUid.value
                    // A null cap keeps the current value, and any result is raised to at least 1,
                    // e.g. 0 becomes 1.
                    _maxMembers.value = maxOf(1, data.maxMembers ?: _maxMembers.value)
                } else {
                    NotificationManager.showWarning(
                        title = "加载成员失败",
                        message = response.message.ifBlank { "请稍后重试" },
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation ends quietly with no warning; the finally block still clears the
                // loading flag.
                return@launch
            } catch (error: Exception) {
                NotificationManager.showWarning(
                    title = "加载成员失败",
                    message = error.message ?: "请稍后重试",
                )
            } finally {
                // Cleared on every path so a later load() is not blocked by the guard.
                _isLoading.value = false
            }
        }
    }

    fun remove(member: TripPlanCollaborator, onSuccess: (() -> Unit)? = null) {
        if (planId <= 0L || _removingIds.value.contains(member.uid)) return
        // Marked before launching, so a repeat call for the same uid returns at the guard above.
        _removingIds.value = _removingIds.value + member.uid
        viewModelScope.launch {
            try {
                val response = apiService.removeTripCollaborationMember(planId, member.uid)
                val data = response.data
                if (response.isSuccess && data != null) {
                    _members.value = data.list
                    _ownerUid.value = data.ownerUid.takeIf { it > 0L } ?: _ownerUid.value
                    _maxMembers.value = maxOf(1, data.maxMembers ?: _maxMembers.value)
                    // Runs only once the server returns data for the removal.
                    onSuccess?.invoke()
                } else {
                    NotificationManager.showWarning(
                        title = "移除成员失败",
                        message = response.message.ifBlank { "请稍后重试" },
                    )
                }
            } catch (error: Exception) {
                NotificationManager.showWarning(
                    title = "移除成员失败",
                    message = error.message ?: "请稍后重试",
                )
            } finally {
                // Removed in finally so the same member can be retried after a failure.
                _removingIds.value = _removingIds.value - member.uid
            }
        }
    }

    fun isOwner(member: TripPlanCollaborator): Boolean {
        val currentOwnerUid = _ownerUid.value
        // With a known owner uid the uids are compared; otherwise the member's own flag decides.
        return if (currentOwnerUid > 0L) member.uid == currentOwnerUid else member.isOwner()
    }

    fun canRemove(member: TripPlanCollaborator): Boolean {
        if (isOwner(member)) return false
        // Only the owner may remove members, and never the owner row itself.
        return UserSession.getCurrentUserId() == _ownerUid.value
    }
}
