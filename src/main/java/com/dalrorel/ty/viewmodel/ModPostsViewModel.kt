/*
 * Loads a paged list of posts from the API service into state flows for a UI to observe, rewriting
 * each post's cover, image and video URLs against a fixed base before they are published.
 * loadInitial resets to page 1 and replaces the list, while loadMore appends the next page. Both
 * share currentPage, isLoading and hasMore: currentPage advances only after a successful page, and
 * hasMore turns false on a short page or a failed response.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ImageInfo
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.MediaUrlHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ModPostsViewModel : ViewModel() {
    private val apiService: ApiService = DalrorelApplication.apiService
    
    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    /**
     * Holds the next page to request, so it is 2 after the first successful load.
     */
    private var currentPage = 1
    private val pageSize = 20
    
    fun loadInitial() {
        viewModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            _hasMore.value = true
            
            val response = apiService.getModPosts(currentPage, pageSize)
            
            if (response.isSuccess && response.data != null) {
                // 规范化所有帖子的URL（转换为完整URL）
                val normalizedPosts = response.data.map { normalizePost(it) }
                _posts.value = normalizedPosts
                // A full page suggests more may follow: 20 returned keeps hasMore true, while 7
                // sets it false.
                _hasMore.value = response.data.size >= pageSize
                currentPage++
            } else {
                _posts.value = emptyList()
                _hasMore.value = false
            }
            
            _isLoading.value = false
        }
    }
    
    fun loadMore() {
        // Skips the request while a load is running or after the last page, so the same page is
        // not fetched twice.
        if (_isLoading.value || !_hasMore.value) return
        
        viewModelScope.launch {
            _isLoading.value = true
            
            val response = apiService.getModPosts(currentPage, pageSize)
            
            if (response.isSuccess && response.data != null) {
                // 规范化所有帖子的URL（转换为完整URL）
                val normalizedPosts = response.data.map { normalizePost(it) }
                _posts.value = _posts.value + normalizedPosts
                _hasMore.value = response.data.size >= pageSize
                currentPage++
            } else {
                // A failure stops further paging until loadInitial resets hasMore, and the posts
                // already loaded are kept.
                _hasMore.value = false
            }
            
            _isLoading.value = false
        }
    }
    
    /**
     * 规范化帖子中的URL（将相对路径转换为完整URL）
     */
    private fun normalizePost(post: Post): Post {
        // Only the URL fields change; images and videoUrl stay null when they are null.
        return post.copy(
            coverImage = MediaUrlHelper.toAbsoluteUrl(post.coverImage, baseUrl = "https://images.example"),
            images = post.images?.map { imageInfo: ImageInfo ->
                imageInfo.copy(
                    src = MediaUrlHelper.toAbsoluteUrl(imageInfo.src, baseUrl = "https://images.example")
                )
            },
            videoUrl = post.videoUrl?.let { MediaUrlHelper.toAbsoluteUrl(it, baseUrl = "https://images.example") }
        )
    }
}
