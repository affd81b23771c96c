/*
 * Keeps one Douyin account's video list as screen state. loadPosts fetches the whole list in one
 * call and publishes it along with loading and error flags. loadMore does nothing, because hasMore
 * never turns true. loadedOpenId ties the list on screen to the account it was fetched for.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.DouyinCardSdkManager
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「抖音作品」列表 ViewModel：作品来自抖音名片 SDK（DouyinCardSdkManager），一次返回名片上的全部视频。
 */
class DouyinPostsViewModel : ViewModel() {
    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // The card answers with all of its videos at once, so no further page is ever offered.
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Set only after a successful fetch, so a failed load for an account is tried again on the
     * next call for that same account.
     */
    private var loadedOpenId: String? = null

    /** Loads the videos of the Douyin account [openId]; the same account is not fetched twice unless forced. */
    fun loadPosts(context: Context, openId: String?, forceRefresh: Boolean = false) {
        // A missing account clears the list at once and never reaches the network.
        if (openId.isNullOrBlank()) {
            _posts.value = emptyList()
            _errorMessage.value = "未绑定抖音账号"
            return
        }
        // While a load is running, every other call is dropped, forced ones included; without
        // force, an account already shown is not fetched again.
        if (_isLoading.value || (!forceRefresh && loadedOpenId == openId)) return
        _isLoading.value = true
        viewModelScope.launch {
            try {
                _posts.value = DouyinCardSdkManager.loadProfilePosts(context.applicationContext, openId)
                loadedOpenId = openId
                _errorMessage.value = null
            } catch (e: Exception) {
                // A failure keeps the list shown before and only sets the message.
                _errorMessage.value = e.message ?: "获取抖音作品失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Asked for by the grid near its end while [hasMore]; the card has no next page, so nothing is fetched. */
    @Suppress("UNUSED_PARAMETER")
    fun loadMore(current: Post) {}
}
