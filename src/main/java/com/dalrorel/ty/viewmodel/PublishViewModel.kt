/*
 * Backs a publish screen by paging the device's images and videos from MediaStore into state
 * flows, keeping a selection of either photos or a single video, and sending publish, draft and
 * lookup requests through apiService. loadMediaLibrary resets paging and loads the first 60 items,
 * and loadMoreMedia appends further pages using currentPage, hasMore and allMediaLoaded.
 * toggleSelection and isItemDisabled apply the same photo-versus-video rule through
 * selectedContentType, which is null only while nothing is selected. The publish methods set
 * isPublishing and publishError around each request and return a Result, while the lookup methods
 * turn every failure into an empty list.
 */
package com.dalrorel.ty.viewmodel

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ContentType
import com.dalrorel.ty.data.api.FollowListItem
import com.dalrorel.ty.data.api.Friend
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.LocationPOI
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.MediaType
import com.dalrorel.ty.data.api.ProcessedVideoInfo
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.TopicItem
import com.dalrorel.ty.data.api.extractReleasePostId
import com.dalrorel.ty.utils.MediaUrlHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 发布页面ViewModel
 */
class PublishViewModel : ViewModel() {

    companion object {
        private const val PAGE_SIZE = 60
        private const val TAG = "PublishViewModel"
    }

    internal val apiService = DalrorelApplication.apiService

    /**
     * Serializes the image list, the video info and the topic list into the JSON strings passed to
     * apiService.releasePost.
     */
    private val gson = Gson()
    
    // 媒体列表
    private val _mediaItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val mediaItems: StateFlow<List<MediaItem>> = _mediaItems.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 加载更多
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    
    // 是否还有更多数据
    private val _hasMore = MutableStateFlow(true)
    /**
     * Starts true, so loadMoreMedia is allowed before any page has loaded. It becomes false once a
     * page returns fewer than 60 items.
     */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    
    // 分页
    internal var currentPage = 0
    /**
     * currentPage counts the pages of 60 already loaded, so the next offset is currentPage * 60.
     * allMediaLoaded is set only when loadMoreMedia gets an empty page, and it blocks further
     * loads until loadMediaLibrary clears it.
     */
    private var allMediaLoaded = false
    
    // 已选择列表
    private val _selectedItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val selectedItems: StateFlow<List<MediaItem>> = _selectedItems.asStateFlow()
    
    // 已选类型
    private val _selectedContentType = MutableStateFlow<ContentType?>(null)
    /**
     * Null while nothing is selected, POST while photos are selected and REELS while a video is
     * selected. toggleSelection, removeSelectedItem and clearSelection keep this in step with
     * selectedItems.
     */
    val selectedContentType: StateFlow<ContentType?> = _selectedContentType.asStateFlow()
    
    // 当前Tab
    private val _selectedTab = MutableStateFlow(MediaType.ALL)
    val selectedTab: StateFlow<MediaType> = _selectedTab.asStateFlow()
    
    // 已处理的视频信息
    private val _processedVideos = MutableStateFlow<Map<String, ProcessedVideoInfo>>(emptyMap())
    val processedVideos: StateFlow<Map<String, ProcessedVideoInfo>> = _processedVideos.asStateFlow()

    // 发布状态
    private val _isPublishing = MutableStateFlow(false)
    /**
     * Set only by publishImagePost and publishVideoPost, not by saveDraft. It is true from the
     * start of a request until its finally block runs.
     */
    val isPublishing: StateFlow<Boolean> = _isPublishing.asStateFlow()

    private val _publishError = MutableStateFlow<String?>(null)
    val publishError: StateFlow<String?> = _publishError.asStateFlow()

    /**
     * 加载相册媒体
     */
    fun loadMediaLibrary(context: Context) {
        // Ignores a reload while a first-page load is still marked as running.
        if (_isLoading.value) return
        
        viewModelScope.launch {
            _isLoading.value = true
            // Paging is reset before the query, so a failure leaves currentPage at 0 and the next
            // loadMoreMedia reads from offset 0 again.
            currentPage = 0
            allMediaLoaded = false
            
            try {
                val items = withContext(Dispatchers.IO) {
                    loadMediaFromDevice(context, 0, 60)
                }
                
                _mediaItems.value = items
                // A full page of 60 means more may exist. For example, 45 items gives hasMore
                // false, and loadMoreMedia then returns at once.
                _hasMore.value = items.size >= 60
                // One page is now loaded, so the next loadMoreMedia reads from offset 60.
                currentPage = 1
                
                Log.d(TAG, "加载媒体库成功: ${items.size}项")
            } catch (e: Exception) {
                // On failure the existing mediaItems and hasMore values are left unchanged, and
                // the error is only logged.
                Log.e(TAG, "加载媒体库失败", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加载更多媒体
     */
    fun loadMoreMedia(context: Context) {
        // Skips the call if a page is already loading, if the last page was short, or if an empty
        // page has been seen.
        if (_isLoadingMore.value || !_hasMore.value || allMediaLoaded) return
        
        viewModelScope.launch {
            _isLoadingMore.value = true
            
            try {
                val newItems = withContext(Dispatchers.IO) {
                    // The offset comes from pages already loaded. For example, with currentPage 2
                    // this reads rows 120 to 179.
                    loadMediaFromDevice(context, currentPage * 60, 60)
                }
                
                // An empty page ends paging without touching mediaItems or currentPage.
                if (newItems.isEmpty()) {
                    allMediaLoaded = true
                    _hasMore.value = false
                } else {
                    _mediaItems.value = _mediaItems.value + newItems
                    // A short page is still appended and counted. For example, 12 new items sets
                    // hasMore false and currentPage still goes up by one.
                    _hasMore.value = newItems.size >= 60
                    currentPage++
                }
                
                Log.d(TAG, "加载更多媒体: ${newItems.size}项, 总计: ${_mediaItems.value.size}项")
            } catch (e: Exception) {
                Log.e(TAG, "加载更多媒体失败", e)
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Runs a blocking ContentResolver query on the caller's thread, which is why both callers wrap
     * it in Dispatchers.IO. Returns items newest first, starting at offset, with at most limit
     * entries.
     */
    internal fun loadMediaFromDevice(context: Context, offset: Int, limit: Int): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        val contentResolver = context.contentResolver

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        )

        // The two placeholders are bound to the image and video media-type codes, so audio and
        // other files are left out.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val selectionArgs = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
        )

        // Before Android 11, LIMIT and OFFSET ride inside the sort-order string because the query
        // call has no paging parameters; from Android 11 on, the media provider rejects them there
        // and takes them as query arguments instead. Paging by offset over DATE_ADDED DESC means
        // media added between pages shifts rows, so a page can repeat or skip items.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC LIMIT $limit OFFSET $offset"

        // On Android 11 and later the Bundle carries the same filter, DATE_ADDED descending order,
        // limit and offset as the older branch. The sortOrder string is used only in the else
        // branch.
        val mediaCursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                    putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns.DATE_ADDED))
                    putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                    putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
                    putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
                },
                null
            )
        } else {
            contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
        }
        // A null cursor returns an empty list. use closes the cursor even if reading a row throws.
        mediaCursor?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            // getColumnIndexOrThrow throws if a projected column is missing, and that exception
            // reaches the try blocks of loadMediaLibrary or loadMoreMedia.
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
            val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION)
            val typeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // A null MIME type is stored as an empty string, so MediaItem always receives a
                // non-null value.
                val mimeType = cursor.getString(mimeColumn) ?: ""
                // DATE_ADDED is in seconds and is scaled to milliseconds. For example, 1,000
                // becomes 1,000,000.
                val dateAdded = cursor.getLong(dateColumn) * 1000
                val size = cursor.getLong(sizeColumn)
                val width = cursor.getInt(widthColumn)
                val height = cursor.getInt(heightColumn)
                val duration = cursor.getLong(durationColumn)
                val mediaType = cursor.getInt(typeColumn)

                // Any row that is not the video type is treated as a photo, which under this
                // selection means the image type.
                val isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // The content URI is built from the collection matching the row's type, so video
                // ids point into the video table and image ids into the image table.
                val uri = if (isVideo) {
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                } else {
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                }

                items.add(
                    MediaItem(
                        id = id.toString(),
                        uri = uri,
                        isVideo = isVideo,
                        duration = duration,
                        width = width,
                        height = height,
                        mimeType = mimeType,
                        size = size,
                        dateAdded = dateAdded
                    )
                )
            }
        }

        return items
    }

    /**
     * 切换Tab
     */
    fun selectTab(tab: MediaType) {
        // Only records the tab. The list shown for that tab comes from getFilteredItems, called
        // afterwards.
        _selectedTab.value = tab
    }

    /**
     * 获取过滤后的列表
     */
    fun getFilteredItems(): List<MediaItem> {
        // Computed from the current values on every call rather than exposed as a flow, and it
        // keeps the newest-first order of mediaItems.
        return when (_selectedTab.value) {
            MediaType.ALL -> _mediaItems.value
            MediaType.VIDEO -> _mediaItems.value.filter { it.isVideo }
            MediaType.PHOTO -> _mediaItems.value.filter { !it.isVideo }
        }
    }

    /**
     * 选择/取消选择
     */
    fun toggleSelection(item: MediaItem) {
        val currentType = _selectedContentType.value
        // A video click counts as REELS and a photo click as POST. A click of the other type while
        // something is selected is ignored below.
        val clickedType = if (item.isVideo) ContentType.REELS else ContentType.POST

        // 类型互斥检查
        if (currentType != null && currentType != clickedType) {
            return
        }

        // REELS单选限制
        if (clickedType == ContentType.REELS && _selectedItems.value.isNotEmpty()) {
            // With a video already selected, clicking a different video does nothing, but clicking
            // the selected one passes through so it can be removed. Photos have no count limit
            // here.
            if (!_selectedItems.value.any { it.id == item.id }) {
                return
            }
        }

        val currentList = _selectedItems.value.toMutableList()
        val existingIndex = currentList.indexOfFirst { it.id == item.id }

        // Clicking a selected item removes it. Removing the last item resets the content type so
        // either kind can be chosen again.
        if (existingIndex >= 0) {
            currentList.removeAt(existingIndex)
            if (currentList.isEmpty()) {
                _selectedContentType.value = null
            }
        } else {
            // A new item fixes the content type and goes to the end, so its position records the
            // order of clicks.
            _selectedContentType.value = clickedType
            currentList.add(item)
        }

        _selectedItems.value = currentList
    }

    /**
     * 获取选择顺序
     */
    fun getSelectionOrder(item: MediaItem): Int? {
        // Gives a 1-based position for badges. For example, the third selected item returns 3, and
        // an unselected item returns null.
        val index = _selectedItems.value.indexOfFirst { it.id == item.id }
        return if (index >= 0) index + 1 else null
    }

    /**
     * 是否禁用
     */
    fun isItemDisabled(item: MediaItem): Boolean {
        // Mirrors the checks in toggleSelection, so an item reported as disabled is exactly one
        // that a click would ignore. With nothing selected, no item is disabled.
        val currentType = _selectedContentType.value ?: return false
        val itemType = if (item.isVideo) ContentType.REELS else ContentType.POST

        // 类型互斥：另一种类型禁用
        if (currentType != itemType) {
            return true
        }

        // REELS单选：已选中的禁用其他
        if (itemType == ContentType.REELS && _selectedItems.value.isNotEmpty()) {
            return !_selectedItems.value.any { it.id == item.id }
        }

        return false
    }

    /**
     * 清空选择
     */
    fun clearSelection() {
        // Both flows are reset together so the photo-versus-video rule starts over.
        _selectedItems.value = emptyList()
        _selectedContentType.value = null
    }

    /**
     * 移除已选项目
     */
    fun removeSelectedItem(item: MediaItem) {
        val currentList = _selectedItems.value.toMutableList()
        // Removes by id and, unlike toggleSelection, never adds, so calling it for an item that is
        // not selected leaves the list unchanged.
        currentList.removeAll { it.id == item.id }
        _selectedItems.value = currentList

        if (currentList.isEmpty()) {
            _selectedContentType.value = null
        }
    }

    /**
     * 重新排序已选项目
     */
    fun reorderSelectedItems(fromIndex: Int, toIndex: Int) {
        val currentList = _selectedItems.value.toMutableList()
        // Moves one item by removing it and inserting it at toIndex. For example, [A, B, C] with
        // from 0 and to 2 becomes [B, C, A]. Indices out of range leave the list as it is.
        if (fromIndex in currentList.indices && toIndex in currentList.indices) {
            val item = currentList.removeAt(fromIndex)
            currentList.add(toIndex, item)
            _selectedItems.value = currentList
        }
    }

    // ==================== 发布API ====================

    /**
     * 发布图片帖子
     * @param content 帖子内容
     * @param imageUrls 图片URL列表
     * @param coverUrl 封面URL
     * @param topics 话题列表
     * @param prdsJson 商品JSON
     * @param gbprdsJson 团购商品JSON
     * @param activeId 活动ID
     * @param tripPlanId 行程计划ID
     * @param relationType 关联类型
     * @param location 位置信息
     */
    suspend fun publishImagePost(
        content: String,
        imageUrls: List<String>,
        coverUrl: String,
        topics: List<String> = emptyList(),
        prdsJson: String = "[]",
        gbprdsJson: String = "[]",
        activeId: Long = 0L,
        tripPlanId: Long = 0L,
        relationType: String = "",
        location: PublishLocation? = null,
        privacy: com.dalrorel.ty.data.api.Privacy = com.dalrorel.ty.data.api.Privacy.PUBLIC
    ): Result<Long> = withContext(Dispatchers.IO) {
        // The flags are written from the IO dispatcher. This is allowed because MutableStateFlow
        // values can be set from any thread.
        _isPublishing.value = true
        _publishError.value = null
        
        try {
            // 转换为相对路径
            val relativeCover = MediaUrlHelper.toRelativeUrl(coverUrl)
            // Each image becomes an object with src, width and height as strings, all serialized
            // into one JSON array for imgpack.
            val relativeImages = imageUrls.map { url ->
                mapOf(
                    "src" to MediaUrlHelper.toRelativeUrl(url),
                    "width" to "1080",
                    "height" to "1080"
                )
            }
            val imagesJsonStr = gson.toJson(relativeImages)
            val topicsJsonStr = gson.toJson(topics)
            
            // A null location sends empty strings for name, latitude and longitude. The video
            // fields are empty because this is a POST.
            val response = apiService.releasePost(
                ptype = ContentType.POST.value,
                content = content,
                imgpack = imagesJsonStr,
                imgsrc = relativeCover,
                viosrc = "",
                vioinfo = "",
                music = 0,
                tool = 0,
                privacy = privacy.value,
                isdown = 0,
                location = location?.name ?: "",
                latitude = location?.latitude?.toString() ?: "",
                longitude = location?.longitude?.toString() ?: "",
                prds = prdsJson,
                gbprds = gbprdsJson,
                activeId = activeId,
                tripPlanId = tripPlanId,
                relationType = relationType,
                aite = "[]",
                xiaohongshuUserId = "",
                douyinOpenid = ""
            )
            
            if (response.isSuccess) {
                // A successful response whose post id cannot be extracted still counts as a
                // success, with id 0.
                val postId = response.data.extractReleasePostId() ?: 0L
                Log.d(TAG, "发布图片帖子成功: $postId")
                Result.success(postId)
            } else {
                // A failed response without a message falls back to the default text. The same
                // text is both stored in publishError and wrapped in the returned failure.
                val error = response.message ?: "发布失败"
                Log.e(TAG, "发布图片帖子失败: $error")
                _publishError.value = error
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            // Thrown errors are also caught and turned into a failed Result, with their message
            // copied to publishError, which may be null.
            Log.e(TAG, "发布图片帖子异常", e)
            _publishError.value = e.message
            Result.failure(e)
        } finally {
            // Runs on success, failure and exception alike, so isPublishing never stays true after
            // this call returns.
            _isPublishing.value = false
        }
    }

    /**
     * 发布视频帖子
     * @param content 帖子内容
     */
    suspend fun publishVideoPost(
        content: String,
        videoUrl: String,
        coverUrl: String,
        duration: Long,
        width: Int = 1080,
        height: Int = 1920,
        topics: List<String> = emptyList(),
        prdsJson: String = "[]",
        gbprdsJson: String = "[]",
        activeId: Long = 0L,
        tripPlanId: Long = 0L,
        relationType: String = "",
        location: PublishLocation? = null,
        privacy: com.dalrorel.ty.data.api.Privacy = com.dalrorel.ty.data.api.Privacy.PUBLIC
    ): Result<Long> = withContext(Dispatchers.IO) {
        _isPublishing.value = true
        _publishError.value = null
        
        try {
            // 转换为相对路径
            val relativeVideo = MediaUrlHelper.toRelativeUrl(videoUrl)
            val relativeCover = MediaUrlHelper.toRelativeUrl(coverUrl)
            
            // 构建 list JSON 数组（视频数据）
            val videoItems = listOf(
                mapOf(
                    "src" to relativeVideo,
                    "duration" to (duration / 1000).toString(),  // 转换为秒
                    "width" to width.toString(),
                    "height" to height.toString()
                )
            )
            // listJson is a one-element array describing the video. Integer division truncates the
            // duration, so 15,500 ms is sent as "15".
            val listJson = gson.toJson(videoItems)
            val topicsJsonStr = gson.toJson(topics)
            
            // Unlike the image post, imgpack is empty, while viosrc carries the relative video
            // path and vioinfo carries listJson.
            val response = apiService.releasePost(
                ptype = ContentType.REELS.value,
                content = content,
                imgpack = "",
                imgsrc = relativeCover,
                viosrc = relativeVideo,
                vioinfo = listJson,
                music = 0,
                tool = 0,
                privacy = privacy.value,
                isdown = 0,
                location = location?.name ?: "",
                latitude = location?.latitude?.toString() ?: "",
                longitude = location?.longitude?.toString() ?: "",
                prds = prdsJson,
                gbprds = gbprdsJson,
                activeId = activeId,
                tripPlanId = tripPlanId,
                relationType = relationType,
                aite = "[]",
                xiaohongshuUserId = "",
                douyinOpenid = ""
            )
            
            if (response.isSuccess) {
                val postId = response.data.extractReleasePostId() ?: 0L
                Log.d(TAG, "发布视频帖子成功: $postId")
                Result.success(postId)
            } else {
                val error = response.message ?: "发布失败"
                Log.e(TAG, "发布视频帖子失败: $error")
                _publishError.value = error
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "发布视频帖子异常", e)
            _publishError.value = e.message
            Result.failure(e)
        } finally {
            _isPublishing.value = false
        }
    }

    /**
     * 保存草稿
     */
    suspend fun saveDraft(draftContent: String, draftId: Long? = null): Result<Unit> = 
        withContext(Dispatchers.IO) {
        try {
            // A null draftId is passed on as null. Drafts leave isPublishing and publishError
            // untouched, and their outcome is reported only through the returned Result.
            val response = apiService.saveDraft(draftContent, draftId?.toString())
            if (response.isSuccess) {
                Log.d(TAG, "保存草稿成功")
                Result.success(Unit)
            } else {
                val error = response.message ?: "保存草稿失败"
                Log.e(TAG, "保存草稿失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存草稿异常", e)
            Result.failure(e)
        }
    }

    // ==================== 话题搜索 ====================

    /**
     * 搜索话题
     */
    suspend fun searchTopics(keyword: String): List<TopicItem> = withContext(Dispatchers.IO) {
        try {
            // Only the first 20 results are requested. An empty list means either no match or a
            // failed call, since both paths return it.
            val response = apiService.searchTopics(keyword, 3, 1, 20)
            if (response.isSuccess) {
                response.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索话题失败", e)
            emptyList()
        }
    }

    /**
     * 获取热门话题
     */
    suspend fun getHotTopics(): List<TopicItem> = withContext(Dispatchers.IO) {
        try {
            // Both a failed response and a null data field give an empty list.
            val response = apiService.getHotTopics()
            if (response.isSuccess) {
                response.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取热门话题失败", e)
            emptyList()
        }
    }

    /**
     * 清除发布错误
     */
    fun clearPublishError() {
        // Lets the screen dismiss an error without starting a new request.
        _publishError.value = null
    }

    // ==================== @功能好友搜索 ====================

    /**
     * 获取关注列表
     */
    suspend fun getFollowList(): List<FollowListItem> = withContext(Dispatchers.IO) {
        try {
            // Always fetches page 1, so callers only ever see the first page of the follow list.
            val response = apiService.getFollowList(
                page = 1,
                type = 1
            )
            // response.data is checked for null here, so the success branch can return it
            // directly.
            if (response.isSuccess && response.data != null) {
                response.data
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取关注列表失败", e)
            emptyList()
        }
    }

    suspend fun getFriendList(keyword: String): List<Friend> = withContext(Dispatchers.IO) {
        try {
            // The keyword is trimmed first, so " tea " searches for "tea". Results are limited to
            // the first 20.
            val response = apiService.getFriendList(keyword.trim(), 1, 20)
            if (response.isSuccess) {
                response.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取好友列表失败", e)
            emptyList()
        }
    }

    // ==================== 商品选择 ====================

    /**
     * 获取商品列表
     * @param page 页码
     * @param size 每页数量
     */
    suspend fun getProductList(
        page: Int,
        size: Int = 20
    ): List<ProductItem> = withContext(Dispatchers.IO) {
        // page and size are passed through unchanged, together with two fixed trailing arguments.
        // Any failure gives an empty list.
        try {
            // 调用商品搜索接口
            val response = apiService.searchProducts(
                page, 
                size, 
                "0",
                ""
            )
            if (response.isSuccess) {
                response.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取商品列表失败", e)
            emptyList()
        }
    }

    // ==================== 团购商品选择 ====================

    /**
     * 获取团购商品列表
     * @param page 页码
     * @param size 每页数量
     */
    suspend fun getGroupBuyList(
        page: Int,
        size: Int = 20
    ): List<GroupBuyProduct> = withContext(Dispatchers.IO) {
        try {
            // Uses a fixed category and newest-first sort with no coordinates, so the results do
            // not depend on the user's position.
            val response = apiService.getGroupBuyHomeList(
                category = "全部",
                sort = "newest",
                latitude = null,
                longitude = null,
                page = page,
                size = size
            )
            if (response.isSuccess) {
                response.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取团购商品列表失败", e)
            emptyList()
        }
    }

    // ==================== 位置相关 ====================

    suspend fun getNearbyLocations(
        latitude: Double,
        longitude: Double,
        word: String = "",
        page: Int = 1,
        size: Int = 20
    ): List<LocationPOI> = withContext(Dispatchers.IO) {
        try {
            // The service takes size before page, which is the reverse of this method's parameter
            // order.
            val response = apiService.getNearbyLocations(latitude, longitude, word, size, page)
            // The response wraps a second result, and both the outer and the inner success flag
            // must be true before the inner data is used.
            if (response.isSuccess && response.data?.isSuccess == true) {
                response.data.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取附近位置失败", e)
            emptyList()
        }
    }

    /**
     * Searches points of interest through the service's Amap endpoint. Coordinates and radius are
     * optional and passed through as given, possibly null.
     */
    suspend fun searchAmapPOIs(
        keyword: String,
        city: String = "",
        latitude: Double? = null,
        longitude: Double? = null,
        page: Int = 1,
        size: Int = 10,
        localOnly: Boolean = false,
        radius: Int? = null
    ): List<LocationPOI> = withContext(Dispatchers.IO) {
        try {
            // localOnly is sent as 1 when true and 0 when false.
            val response = apiService.searchAmapPOIs(keyword, city, latitude, longitude, page, size, if (localOnly) 1 else 0, radius)
            if (response.isSuccess) {
                // Unlike getNearbyLocations, only the outer success flag is checked here, and a
                // missing inner list becomes empty.
                response.data?.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索位置失败", e)
            emptyList()
        }
    }
}
