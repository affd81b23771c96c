/*
 * Backs a gallery of wrap designs with paged loading from the design API, like toggling and saving
 * a design image to the device gallery. Its public fields are Compose state with private setters,
 * and they are written only from coroutines in viewModelScope. A reload resets to page 1 and
 * replaces the list; loading more appends the next page. Every page response goes through
 * parseDesignList, which accepts two payload shapes and falls back to the result's own paging
 * fields. Likes and downloads swap one matching design for an updated copy inside a new list.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.WrapApiResult
import com.dalrorel.ty.data.api.WrapApiService
import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager

import java.net.URL

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WrapGalleryViewModel : ViewModel() {

    /**
     * Read once when the view model is built and reused for every request.
     */
    private val wrapApiService = DalrorelApplication.wrapApiService
    private val tag = "WrapGalleryVM"
    private val gson = Gson()

    /**
     * Always replaced with a new list and never mutated, so each change is a new state value.
     */
    var designs by mutableStateOf<List<WrapDesign>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    /**
     * Only a successful page response changes this, so a failed reload keeps the previous value.
     */
    var hasMore by mutableStateOf(true)
        private set

    /**
     * False while a reload is pending and set true after success, an error response or an
     * exception, but not after cancellation, so a pending load can be told from one that finished
     * with an empty list.
     */
    var hasLoadedOnce by mutableStateOf(false)
        private set

    /**
     * One-based number of the last page requested.
     */
    private var currentPage = 1
    private val pageSize = 20

    /**
     * Holds the latest reload or load-more launch, and loadMoreDesigns overwrites it too, so a
     * reload cancels whichever of them started last.
     */
    private var currentJob: Job? = null

    fun loadDesigns(modelId: Int? = null, parentId: Int? = null) {
        // A running load or reload is cancelled and allowed to settle before the new filter is
        // loaded, so its cleanup cannot overwrite the new state.
        val previous = currentJob
        currentJob = viewModelScope.launch {
            previous?.cancelAndJoin()
            performLoadDesigns(modelId, parentId)
        }
    }

    private suspend fun performLoadDesigns(modelId: Int?, parentId: Int?) {
        // State is reset before the request so the old list and its loaded flag disappear at once
        // for the new filter.
        isLoading = true
        currentPage = 1
        designs = emptyList() // 立即清空旧数据
        hasLoadedOnce = false
        try {
            val modelIdInt = modelId
            Log.d(tag, "loadDesigns page=$currentPage size=$pageSize modelId=$modelIdInt parentId=$parentId")
            val response = wrapApiService.getDesignList(currentPage, pageSize, modelIdInt, parentId)

            if (response.isSuccess()) {
                val parsed = parseDesignList(response)
                designs = parsed.items
                hasMore = parsed.hasMore
                hasLoadedOnce = true
                Log.d(
                    tag,
                    "loadDesigns success size=${designs.size} total=${parsed.total} hasMore=${parsed.hasMore} raw=${response.data}"
                )
            } else {
                NotificationManager.showError("加载失败", response.message ?: "获取失败")
                hasLoadedOnce = true
                Log.e(
                    tag,
                    "loadDesigns failed status=${response.status} success=${response.success} message=${response.message}"
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a newer reload stops this one without an error
            // notice or marking it loaded; the finally block still clears isLoading.
            if (e is CancellationException) throw e
            NotificationManager.showError("加载失败", e.message ?: "网络错误")
            hasLoadedOnce = true
            Log.e(tag, "loadDesigns error: ${e.message}", e)
        } finally {
            isLoading = false
        }
    }

    fun loadMoreDesigns(modelId: Int? = null, parentId: Int? = null) {
        // isLoading is shared with reloads, so this also does nothing while a reload is in flight.
        if (isLoading || !hasMore) return
        currentJob = viewModelScope.launch {
            isLoading = true
            // The page is advanced before the request and rolled back on failure, so after page 3
            // fails the counter returns to 2 and the next call asks for page 3 again.
            currentPage += 1
            try {
                val modelIdInt = modelId
                Log.d(tag, "loadMore page=$currentPage size=$pageSize modelId=$modelIdInt parentId=$parentId")
                val response = wrapApiService.getDesignList(currentPage, pageSize, modelIdInt, parentId)

                if (response.isSuccess()) {
                    val parsed = parseDesignList(response)
                    designs = designs + parsed.items
                    hasMore = parsed.hasMore
                    Log.d(tag, "loadMore success size=${parsed.items.size} hasMore=${parsed.hasMore}")
                } else {
                    currentPage -= 1
                    Log.e(
                        tag,
                        "loadMore failed status=${response.status} success=${response.success} message=${response.message}"
                    )
                }
            } catch (e: Exception) {
                // Cancellation also lands here because it is an Exception, so a cancelled page
                // request is rolled back as well.
                currentPage -= 1
                Log.e(tag, "loadMore error", e)
            } finally {
                isLoading = false
            }
        }
    }

    fun toggleLike(design: WrapDesign) {
        // Without a session no request is sent; the login flow is started instead.
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        viewModelScope.launch {
            try {
                val response = wrapApiService.toggleLike(design.id)
                if (response.isSuccess()) {
                    // The count follows the state the server reports rather than flipping locally:
                    // with likeCount 5, reported liked gives 6, reported unliked gives 4, and
                    // unliked at 0 stays 0.
                    val isLiked = parseIsLiked(response.data)
                    designs = designs.map {
                        if (it.id == design.id) {
                            it.copy(
                                isLiked = if (isLiked) 1 else 0,
                                likeCount = if (isLiked) it.likeCount + 1 else maxOf(0, it.likeCount - 1)
                            )
                        } else it
                    }
                    NotificationManager.showSuccess(if (isLiked) "已点赞" else "已取消")
                } else {
                    NotificationManager.showError("操作失败", response.message ?: "请求失败")
                }
            } catch (e: Exception) {
                NotificationManager.showError("操作失败", e.message ?: "网络错误")
            }
        }
    }

    fun downloadDesign(context: Context, design: WrapDesign) {
        viewModelScope.launch {
            try {
                // The download is recorded before the image is fetched and its result is not
                // checked, so it is counted even when saving fails.
                wrapApiService.recordDownload(design.id)
                // A relative image path is made absolute; a blank result means there is no usable
                // address.
                val imageUrl = MediaUrlHelper.toAbsoluteUrl(design.imageUrl, fallbackBase = "https://images.example")
                if (imageUrl.isNotBlank()) {
                    // Fetching and decoding run on the IO dispatcher, and use closes the stream
                    // even if decoding throws.
                    val bitmap = withContext(Dispatchers.IO) {
                        URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    }
                    if (bitmap != null) {
                        // A null Uri means saving failed, and only a successful save bumps the
                        // local download count.
                        val uri = saveBitmapToGallery(context, bitmap, "wrap_${design.id}")
                        if (uri != null) {
                            designs = designs.map {
                                if (it.id == design.id) it.copy(downloadCount = it.downloadCount + 1) else it
                            }
                            NotificationManager.showSuccess("下载成功", "设计已保存到相册")
                        } else {
                            NotificationManager.showError("下载失败", "无法保存图片")
                        }
                    } else {
                        NotificationManager.showError("下载失败", "图片解析失败")
                    }
                } else {
                    NotificationManager.showError("下载失败", "图片地址无效")
                }
            } catch (e: Exception) {
                NotificationManager.showError("下载失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * Checks the nested data.is_liked first, then a top-level is_liked; for example
     * {"data":{"is_liked":1}} gives true, while a missing field or a non-primitive value gives
     * false.
     */
    private fun parseIsLiked(data: JsonElement?): Boolean {
        if (data == null || data.isJsonNull) return false
        if (!data.isJsonObject) return false
        val obj = data.asJsonObject

        obj.get("data")?.let { nested ->
            if (nested.isJsonObject) {
                val nestedObj = nested.asJsonObject
                nestedObj.get("is_liked")?.let { value ->
                    if (value.isJsonPrimitive) return value.asInt != 0
                }
            }
        }

        obj.get("is_liked")?.let { value ->
            if (value.isJsonPrimitive) return value.asInt != 0
        }

        return false
    }

    /**
     * total is null when neither the body nor the result supplies it.
     */
    private data class ParsedWrapList(
        val items: List<WrapDesign>,
        val total: Int?,
        val hasMore: Boolean
    )

    // The payload is either a bare array or an object holding the array under "data"
    private fun parseDesignList(response: WrapApiResult<JsonElement>): ParsedWrapList {
        /**
         * If data is already an array it is used as is; otherwise an object's "data" member is
         * tried, and anything else leaves no array, so items come back empty.
         */
        var dataElement = response.data
        val root = if (dataElement != null && dataElement.isJsonObject) dataElement.asJsonObject else null

        if (dataElement == null || !dataElement.isJsonArray) {
            dataElement = root?.let { if (it.has("data")) it.get("data") else null }
        }

        /**
         * A TypeToken keeps the element type so Gson builds WrapDesign objects instead of untyped
         * maps.
         */
        val listType = object : TypeToken<List<WrapDesign>>() {}.type
        val items: List<WrapDesign> = when {
            dataElement != null && dataElement.isJsonArray ->
                gson.fromJson(dataElement, listType) ?: emptyList()
            else -> emptyList()
        }

        /**
         * A total or hasMore in the body wins over the result's fields, and a missing hasMore on
         * both sides counts as false, which stops further load-more calls.
         */
        val total = root?.get("total")?.let { asSafeInt(it) } ?: response.total
        val hasMore = root?.get("hasMore")
            ?.let { asSafeBoolean(it) }
            ?: (response.hasMore == true)

        return ParsedWrapList(items, total, hasMore)
    }

    /**
     * Accepts numbers, numeric strings and booleans as 1 or 0: "12" gives 12, while "abc" gives
     * null, so the caller falls back to response.total.
     */
    private fun asSafeInt(json: JsonElement): Int? {
        if (!json.isJsonPrimitive) return null
        val primitive = json.asJsonPrimitive
        return when {
            primitive.isNumber -> primitive.asInt
            primitive.isString -> primitive.asString.toIntOrNull()
            primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
            else -> null
        }
    }

    /**
     * A string counts as true only for "true" in any case or "1", so "yes" gives false rather than
     * null and does not fall back to response.hasMore.
     */
    private fun asSafeBoolean(json: JsonElement): Boolean? {
        if (!json.isJsonPrimitive) return null
        val primitive = json.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asInt != 0
            primitive.isString -> primitive.asString.equals("true", ignoreCase = true) || primitive.asString == "1"
            else -> null
        }
    }
}
