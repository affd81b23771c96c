/*
 * Loads invite info and at most one page of ten invited friends for a simpler invite view with no
 * paging. A single call runs both requests in order inside viewModelScope, guarded by the login
 * check and the isLoading flag. It exposes results through read-only StateFlows, and failures only
 * log while earlier values stay in place.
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
 * 邀请ViewModel
 */
class InviteViewModel : ViewModel() {
    
    private val apiService: ApiService = DalrorelApplication.apiService
    
    private val _inviteInfo = MutableStateFlow<InviteInfoResponse?>(null)
    val inviteInfo: StateFlow<InviteInfoResponse?> = _inviteInfo.asStateFlow()
    
    private val _inviteFriends = MutableStateFlow<List<InviteFriend>>(emptyList())
    val inviteFriends: StateFlow<List<InviteFriend>> = _inviteFriends.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    fun loadInviteData() {
        if (!UserSession.isLoggedIn()) return
        // A call made while a load is running is dropped, since there is no force option here.
        if (_isLoading.value) return
        
        viewModelScope.launch {
            try {
                _isLoading.value = true

                // 依次加载邀请信息和好友列表
                val infoResponse = apiService.getInviteInfo()
                // A failed info request still lets the friends request run.
                if (infoResponse.isSuccess && infoResponse.data != null) {
                    _inviteInfo.value = infoResponse.data
                } else {
                    println("❌ [Invite] 邀请信息加载失败: ${infoResponse.message}")
                }
                
                // Only page 1 of size 10 is requested, so each call replaces the list with that
                // same first page.
                val friendsResponse = apiService.getInviteFriends(page = 1, pageSize = 10)
                if (friendsResponse.isSuccess && friendsResponse.data != null) {
                    _inviteFriends.value = friendsResponse.data
                } else {
                    println("❌ [Invite] 邀请好友加载失败: ${friendsResponse.message}")
                }
            } catch (e: Exception) {
                println("❌ [Invite] 邀请数据加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Cleared in finally so an exception cannot leave isLoading true and block every
                // later call.
                _isLoading.value = false
            }
        }
    }
}
