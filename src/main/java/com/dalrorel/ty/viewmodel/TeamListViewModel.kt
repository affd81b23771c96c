/*
 * Holds the team list screen's state as read-only StateFlows: the selected tab, the teams the user
 * created, the teams the user joined, a loading flag and an error message. loadInitial fetches the
 * created list and then the joined list in one coroutine, and raises the loading flag around both.
 * cancelTeam and leaveTeam call the API and, on success, remove the team from the matching local
 * list without refetching. Callers get the result through a callback. Two mappers turn both API
 * models into the shared TeamListItem.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.JoinedTeam
import com.dalrorel.ty.data.api.MyTeam
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TeamListViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService

    private val _selectedTab = MutableStateFlow(TeamListTab.MyCreated)
    val selectedTab: StateFlow<TeamListTab> = _selectedTab.asStateFlow()

    private val _myCreated = MutableStateFlow<List<TeamListItem>>(emptyList())
    val myCreated: StateFlow<List<TeamListItem>> = _myCreated.asStateFlow()

    private val _myJoined = MutableStateFlow<List<TeamListItem>>(emptyList())
    val myJoined: StateFlow<List<TeamListItem>> = _myJoined.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun setTab(tab: TeamListTab) {
        _selectedTab.value = tab
    }

    fun loadInitial() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous message first so that a stale error does not outlive a later
            // successful load.
            _errorMessage.value = null
            // Both loads run in sequence and catch their own exceptions, so a failure in the
            // created list still lets the joined list load, and the loading flag resets only after
            // both finish.
            loadMyCreated()
            loadMyJoined()
            _isLoading.value = false
        }
    }

    fun refresh() {
        loadInitial()
    }

    fun cancelTeam(teamId: Int, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.cancelTeam(teamId)
                // Success needs both the response flag and a payload whose success is true; a null
                // payload counts as failure.
                if (response.isSuccess && response.data?.success == true) {
                    // Drops the team locally instead of reloading; if no item has this id, the
                    // list stays the same.
                    _myCreated.value = _myCreated.value.filterNot { it.id == teamId }
                    onResult(true)
                } else {
                    onResult(false)
                }
            } catch (e: Exception) {
                // Exceptions only report false here and leave errorMessage untouched, unlike the
                // loaders.
                onResult(false)
            }
        }
    }

    fun leaveTeam(teamId: Int, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.leaveTeam(teamId)
                if (response.isSuccess && response.data?.success == true) {
                    _myJoined.value = _myJoined.value.filterNot { it.id == teamId }
                    onResult(true)
                } else {
                    onResult(false)
                }
            } catch (e: Exception) {
                onResult(false)
            }
        }
    }

    private suspend fun loadMyCreated() {
        try {
            val response = apiService.getMyTeams()
            // On an unsuccessful response the previous list is kept and no error is recorded.
            if (response.isSuccess && response.data != null) {
                _myCreated.value = response.data.map { it.toListItem() }
            }
        } catch (e: Exception) {
            // If the joined load also throws, its message replaces this one, and a null message
            // leaves the error cleared.
            _errorMessage.value = e.message
        }
    }

    private suspend fun loadMyJoined() {
        try {
            val response = apiService.getJoinedTeams()
            if (response.isSuccess && response.data != null) {
                _myJoined.value = response.data.map { it.toListItem() }
            }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    /**
     * Null counts become 0, a null status becomes "active", and uid is always 0 for created teams.
     */
    private fun MyTeam.toListItem(): TeamListItem = TeamListItem(
        id = id,
        title = title,
        description = description.orEmpty(),
        uname = uname.orEmpty(),
        avatar = avatar.orEmpty(),
        memberCount = memberCount ?: 0,
        atime = atime,
        mtime = mtime,
        status = status ?: "active",
        istla = istla,
        isCompany = isCompany,
        uid = 0
    )

    private fun JoinedTeam.toListItem(): TeamListItem = TeamListItem(
        id = id,
        title = title,
        description = description.orEmpty(),
        uname = uname.orEmpty(),
        avatar = avatar.orEmpty(),
        memberCount = members?.size ?: 0,
        atime = atime,
        mtime = mtime,
        status = status ?: "active",
        istla = istla,
        isCompany = isCompany,
        uid = uid
    )
}
