/*
 * Drives a paged invite screen: loadInviteData resets paging and fetches invite info, then the
 * first page of invited friends, and loadMore appends the pages that follow. Both exit at once
 * when the user is not logged in, and they publish results through read-only StateFlows backed by
 * private mutable ones. currentPage and hasMore are shared by the two calls, so loadInviteData is
 * meant to run first. Responses that fail or carry no data only log, and earlier values stay in
 * place.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.InviteFriend
import com.dalrorel.ty.data.api.InviteInfoResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 邀请页面ViewModel
 */
class InvitePageViewModel : ViewModel() {
    private val apiService: ApiService = DalrorelApplication.apiService
    
    // 邀请信息
    private val _inviteInfo = MutableStateFlow<InviteInfoResponse?>(null)
    val inviteInfo: StateFlow<InviteInfoResponse?> = _inviteInfo.asStateFlow()
    
    // 邀请的好友列表
    private val _inviteFriends = MutableStateFlow<List<InviteFriend>>(emptyList())
    val inviteFriends: StateFlow<List<InviteFriend>> = _inviteFriends.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 加载更多状态
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    // 是否还有更多
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    /**
     * Number of the last page merged into inviteFriends; each full load resets it to 1.
     */
    private var currentPage = 1
    private val pageSize = 20
    
    /**
     * With forceRefresh a call starts even while isLoading is still true; without it such a call
     * is ignored.
     */
    fun loadInviteData(forceRefresh: Boolean = false) {
        if (!UserSession.isLoggedIn()) return
        if (_isLoading.value && !forceRefresh) return
        
        viewModelScope.launch {
            try {
                _isLoading.value = true
                currentPage = 1
                // Reset before the first page arrives, so a fresh load re-enables paging even
                // after the list was exhausted.
                _hasMore.value = true

                // 加载邀请信息
                val infoResponse = apiService.getInviteInfo()
                // The two requests run one after the other, and a failed info request does not
                // stop the friends request.
                if (infoResponse.isSuccess && infoResponse.data != null) {
                    _inviteInfo.value = infoResponse.data
                } else {
                    println("❌ [InvitePage] 邀请信息加载失败: ${infoResponse.message}")
                }
                
                // 加载邀请好友列表
                val friendsResponse = apiService.getInviteFriends(page = 1, pageSize = pageSize)
                if (friendsResponse.isSuccess && friendsResponse.data != null) {
                    _inviteFriends.value = friendsResponse.data
                    // A full page means more may exist: with pageSize 20, 20 items keep hasMore
                    // true and 13 set it false; with exactly 40 friends, page 3 returns 0 and then
                    // ends paging.
                    _hasMore.value = friendsResponse.data.size >= pageSize
                } else {
                    println("❌ [InvitePage] 邀请好友加载失败: ${friendsResponse.message}")
                }
            } catch (e: Exception) {
                println("❌ [InvitePage] 邀请数据加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Done in finally so that an exception cannot leave isLoading stuck at true.
                _isLoading.value = false
            }
        }
    }
    
    fun loadMore() {
        if (!UserSession.isLoggedIn()) return
        // Stops overlapping page fetches and any request after the last page has been seen.
        if (_isLoadingMore.value || !_hasMore.value) return
        
        viewModelScope.launch {
            try {
                _isLoadingMore.value = true
                val nextPage = currentPage + 1
                val response = apiService.getInviteFriends(page = nextPage, pageSize = pageSize)
                if (response.isSuccess && response.data != null) {
                    // Appends instead of replacing. currentPage advances only on success, so after
                    // a failure the next call asks for the same page number again.
                    _inviteFriends.value = _inviteFriends.value + response.data
                    currentPage = nextPage
                    _hasMore.value = response.data.size >= pageSize
                } else {
                    println("❌ [InvitePage] 加载更多失败: ${response.message}")
                }
            } catch (e: Exception) {
                println("❌ [InvitePage] 加载更多异常: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
