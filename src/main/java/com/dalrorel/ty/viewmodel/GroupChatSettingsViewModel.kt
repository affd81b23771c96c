/*
 * Backs the settings screen of one group chat, identified by the teamId given at construction, and
 * exposes its state as read-only StateFlows. loadGroupDetail and loadMembers fill the cached
 * detail and member list from the API. Each edit method calls the API and, on success, patches
 * that cache with copy or filter/map instead of reloading. Failures from edits go to the caller's
 * onError callback, not to errorMessage. Detail-patching edits change nothing locally while no
 * detail has loaded, so loadGroupDetail should run first.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActivityParticipantLimitConfiguration
import com.dalrorel.ty.data.api.GroupDetailResponse
import com.dalrorel.ty.data.api.GroupMember
import com.dalrorel.ty.utils.NotificationManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 群聊设置ViewModel
 * 管理群聊设置页面的数据和操作
 */
class GroupChatSettingsViewModel(private val teamId: Long) : ViewModel() {
    
    /**
     * Read once when the ViewModel is built; every request below goes through this same instance.
     */
    private val apiService = DalrorelApplication.apiService
    
    // 群聊详情
    private val _groupDetail = MutableStateFlow<GroupDetailResponse?>(null)
    /**
     * Stays null until loadGroupDetail succeeds; the update methods write back copies of it, so it
     * is the single local copy of the group's settings.
     */
    val groupDetail: StateFlow<GroupDetailResponse?> = _groupDetail.asStateFlow()
    
    // 群成员列表
    private val _members = MutableStateFlow<List<GroupMember>>(emptyList())
    /**
     * Replaced wholesale by loadMembers and edited in place by removeMember and setAdmin.
     */
    val members: StateFlow<List<GroupMember>> = _members.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    /**
     * Only loadGroupDetail toggles this; member loading and edits run without a loading indicator.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Only loadGroupDetail sets this; the other methods report errors through their onError
     * callback.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    /**
     * 加载群聊详情
     */
    fun loadGroupDetail() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error so a retry that succeeds leaves no stale message.
            _errorMessage.value = null
            
            try {
                val response = apiService.getGroupChatDetail(teamId)
                // Needs both the success flag and non-null data; a success response without data
                // falls to the else branch and shows response.message as the error.
                if (response.isSuccess && response.data != null) {
                    _groupDetail.value = response.data
                } else {
                    _errorMessage.value = response.message
                }
            } catch (e: Exception) {
                // Uses the exception message when there is one, otherwise the fixed fallback text.
                _errorMessage.value = e.message ?: "加载失败"
            } finally {
                // Runs on success, failure and exception alike, so the loading flag cannot stay
                // stuck at true.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 加载群成员列表
     */
    fun loadMembers(size: Int = 500) {
        // Asks only for page 1 with page size `size`, so with the default of 500 a group of 600
        // members shows its first 500.
        viewModelScope.launch {
            try {
                val response = apiService.getGroupChatMembers(teamId, 1, size)
                if (response.isSuccess && response.data != null) {
                    // Replaces the list wholesale; a failed or data-less response leaves the
                    // previous list untouched and reports nothing.
                    _members.value = response.data.members
                }
            } catch (e: Exception) {
                // 加载失败时保留现有成员列表
            }
        }
    }
    
    /**
     * 更新群名称
     */
    fun updateGroupName(name: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.updateGroupChatName(teamId, name)
                if (response.isSuccess) {
                    // Safe-call copy: if detail has not loaded, the rename still happens on the
                    // server but local state stays null. The same pattern holds for description,
                    // announcement, nickname and invite confirmation below.
                    _groupDetail.value = _groupDetail.value?.copy(title = name)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "修改失败")
            }
        }
    }
    
    /**
     * 更新群简介
     */
    fun updateGroupDescription(description: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.updateGroupChatDescription(teamId, description)
                if (response.isSuccess) {
                    _groupDetail.value = _groupDetail.value?.copy(description = description)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "修改失败")
            }
        }
    }
    
    /**
     * 更新群公告
     */
    fun updateGroupAnnouncement(announcement: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.updateGroupChatAnnouncement(teamId, announcement)
                if (response.isSuccess) {
                    _groupDetail.value = _groupDetail.value?.copy(announcement = announcement)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "修改失败")
            }
        }
    }
    
    /**
     * 更新我在本群的昵称
     */
    fun updateMyNickname(nickname: String, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.updateGroupChatNickname(teamId, nickname)
                if (response.isSuccess) {
                    _groupDetail.value = _groupDetail.value?.copy(myNickname = nickname)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "修改失败")
            }
        }
    }
    
    /**
     * 移除群成员
     */
    fun removeMember(userId: Long, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.removeGroupMember(teamId, userId)
                if (response.isSuccess) {
                    // Drops every member whose uid matches; if the user was not in the cached
                    // list, the list is unchanged.
                    _members.value = _members.value.filter { it.uid != userId }
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "移除失败")
            }
        }
    }
    
    /**
     * 设置群成员管理员
     */
    fun setAdmin(member: GroupMember, isAdmin: Boolean, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The admin flag goes to the API as 1 or 0.
                val response = apiService.setGroupChatAdmin(teamId, member.uid, if (isAdmin) 1 else 0)
                if (response.isSuccess) {
                    _members.value = _members.value.map { 
                        // Mirrors the server change locally: only the matching member's role
                        // becomes 1 or 0, and the other entries keep their identity.
                        if (it.uid == member.uid) it.copy(role = if (isAdmin) 1 else 0) else it 
                    }
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "操作失败")
            }
        }
    }
    
    /**
     * 切换消息免打扰
     */
    fun toggleMute(onError: (String) -> Unit) {
        // Reads the detail snapshot before launching; with no detail loaded it returns silently
        // and does not call onError.
        val detail = _groupDetail.value ?: return
        // The target is the inverse of the snapshot: isMute false sends 1 and, on success, stores
        // isMute true.
        val newValue = !detail.isMute
        viewModelScope.launch {
            try {
                val response = apiService.setGroupChatMute(teamId, if (newValue) 1 else 0)
                if (response.isSuccess) {
                    // Writes a copy of the snapshot taken before the request, not of whatever
                    // _groupDetail holds when the response arrives.
                    _groupDetail.value = detail.copy(isMute = newValue)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "设置失败")
            }
        }
    }
    
    /**
     * 切换置顶聊天
     */
    fun togglePin(onError: (String) -> Unit) {
        // Same snapshot-and-invert flow as toggleMute, applied to the pin flag.
        val detail = _groupDetail.value ?: return
        val newValue = !detail.isPin
        viewModelScope.launch {
            try {
                val response = apiService.setGroupChatPin(teamId, if (newValue) 1 else 0)
                if (response.isSuccess) {
                    _groupDetail.value = detail.copy(isPin = newValue)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "设置失败")
            }
        }
    }
    
    /**
     * 设置邀请是否需要确认
     */
    fun toggleInviteConfirm(enabled: Boolean, onError: (String) -> Unit) {
        // Unlike the mute and pin toggles, the caller passes the target value, so nothing is
        // derived from current state.
        viewModelScope.launch {
            try {
                val response = apiService.setGroupChatInviteConfirm(teamId, if (enabled) 1 else 0)
                if (response.isSuccess) {
                    _groupDetail.value = _groupDetail.value?.copy(requireApproval = enabled)
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "设置失败")
            }
        }
    }
    
    /**
     * 更新加入群聊限制
     */
    fun updateJoinLimit(configuration: ActivityParticipantLimitConfiguration, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The backend receives only the type and the comma-separated model list; the other
                // configuration fields are used just for the local patch.
                val response = apiService.setGroupChatJoinLimit(
                    teamId,
                    configuration.backendType,
                    configuration.backendModelsCsv
                )
                if (response.isSuccess) {
                    // Patches all join-limit fields at once so the screen reflects the new rule
                    // without a reload; the display text is a fixed phrase when isAll is true,
                    // otherwise it is built around displayLabel.
                    _groupDetail.value = _groupDetail.value?.copy(
                        joinLimitType = configuration.backendType,
                        joinLimitModels = configuration.backendModelsCsv,
                        limitCar = configuration.legacyLimitCarCsv,
                        joinLimitDisplayLabel = configuration.displayLabel,
                        joinLimitDisplayName = configuration.displayName,
                        joinLimitDisplayText = if (configuration.isAll) "全部用户可加入" else "仅限${configuration.displayLabel}加入"
                    )
                    // The only method here that shows its own success notification; the message
                    // depends on whether everyone may join.
                    NotificationManager.showSuccess("设置成功", if (configuration.isAll) "已允许所有人加入群聊" else "已更新进群限制")
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "设置失败")
            }
        }
    }
    
    /**
     * 退出群聊
     */
    fun quitGroup(onError: (String) -> Unit, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // Quit, dissolve and transfer leave local state untouched and hand success to the
                // caller through onSuccess.
                val response = apiService.quitGroupChat(teamId)
                if (response.isSuccess) {
                    // onSuccess is called only after the server confirms, so the caller can leave
                    // the screen knowing the group action went through.
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "退出失败")
            }
        }
    }
    
    /**
     * 解散群聊
     */
    fun dissolveGroup(onError: (String) -> Unit, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.dissolveGroupChat(teamId)
                if (response.isSuccess) {
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "解散失败")
            }
        }
    }
    
    /**
     * 转让群聊
     */
    fun transferOwner(newOwnerId: Long, onError: (String) -> Unit, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.transferGroupOwner(teamId, newOwnerId)
                if (response.isSuccess) {
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "转让失败")
            }
        }
    }
    
    /**
     * 发送邀请
     */
    fun sendInvitations(userIds: List<Long>, message: String?, onError: (String) -> Unit, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // IDs are sent as one comma-joined string, for example [3, 7] becomes "3,7".
                val participants = userIds.joinToString(",")
                // The optional message is passed through unchanged, including null.
                val response = apiService.sendGroupInvitation(teamId, participants, message)
                if (response.isSuccess) {
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "邀请失败")
            }
        }
    }
}
