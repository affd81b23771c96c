/*
 * Drives a single wrap-design detail screen through Compose state that the UI observes: it finds
 * the design by scanning the paged design list, pages through its comments, posts comments,
 * toggles likes, records downloads and saves the image into the cache directory. Each network
 * action runs in viewModelScope and writes its result back into the mutableStateOf properties. The
 * private parsers turn loosely shaped JSON responses into typed lists with total and hasMore
 * values. loadDesign must succeed before toggleLike, recordDownload, incrementDownloadCount or
 * downloadToTempFile do anything, because each of them returns early while design is null.
 */
package com.dalrorel.ty.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.WrapComment
import com.dalrorel.ty.data.api.WrapDesign
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 车身贴详情页 ViewModel
 *
 * 使用方式：
 * 1. 调用 loadDesign(id) 加载详情
 * 2. 调用 loadComments(designId) 加载评论
 * 3. 调用 postComment(designId, content) 发表评论
 * 4. 调用 toggleLike() 点赞
 */
class WrapDesignDetailViewModel : ViewModel() {

    /**
     * Shared API client taken from the application object; every request in this class goes
     * through it.
     */
    private val wrapApiService = DalrorelApplication.wrapApiService
    private val tag = "WrapDetailVM"
    private val gson = Gson()

    // ════════════════ 设计详情 ════════════════

    /** 当前显示的设计 */
    var design by mutableStateOf<WrapDesign?>(null)
        private set

    /** 加载状态 */
    var isLoading by mutableStateOf(false)
        private set

    // ════════════════ 评论 ════════════════

    /** 评论列表 */
    var comments by mutableStateOf<List<WrapComment>>(emptyList())
        private set

    /** 评论加载状态 */
    var isLoadingComments by mutableStateOf(false)
        private set

    /** 评论发送状态 */
    var isSendingComment by mutableStateOf(false)
        private set

    // 分页状态
    private var commentPage = 1
    private val commentPageSize = 20
    private var hasMoreComments = true

    /**
     * 加载设计详情
     *
     * @param designId 贴图 ID
     */
    fun loadDesign(designId: Int) {
        // Stops a second scan from starting while one is running; the flag is cleared in finally,
        // so it is reset even after an exception.
        if (isLoading) return
        viewModelScope.launch {
            isLoading = true
            try {
                Log.d(tag, "loadDesign id=$designId")
                // 逐页在列表中查找对应 ID
                var page = 1
                // Fetches pages of 50 until the ID turns up. If the design is on page 3, pages 1
                // and 2 each set design to null first, so the UI sees null for the whole scan.
                while (true) {
                    val result = wrapApiService.getDesignList(page = page, pageSize = 50)
                    if (result.isSuccess()) {
                        val parsed = parseDesignList(result)
                        design = parsed.items.firstOrNull { it.id == designId }
                        Log.d(
                            tag,
                            "loadDesign success page=$page total=${parsed.total} found=${design != null} raw=${result.data}"
                        )
                        // The empty-page check ends the loop even when the server keeps reporting
                        // hasMore as true while returning no items, so the loop cannot run
                        // forever.
                        if (design != null || !parsed.hasMore || parsed.items.isEmpty()) break
                        page++
                    } else {
                        NotificationManager.showError("加载失败", result.message ?: "获取失败")
                        Log.e(
                            tag,
                            "loadDesign failed status=${result.status} success=${result.success} message=${result.message}"
                        )
                        // A failed page ends the scan, and design keeps whatever the previous page
                        // left, which is null.
                        break
                    }
                }
            } catch (e: Exception) {
                NotificationManager.showError("加载失败", e.message ?: "网络错误")
                Log.e(tag, "loadDesign error: ${e.message}", e)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 加载评论列表（支持分页加载）
     *
     * @param designId 贴图 ID
     * @param refresh 是否刷新（true=重新加载第一页）
     */
    fun loadComments(designId: Int, refresh: Boolean = false) {
        // This in-flight check runs before the refresh reset, so a refresh requested while a load
        // is running is dropped entirely, with page and hasMore unchanged.
        if (isLoadingComments) return
        if (refresh) {
            commentPage = 1
            hasMoreComments = true
        }
        // This check comes after the refresh reset, so a refresh can reload page 1 even after the
        // last page was reached.
        if (!hasMoreComments) return

        viewModelScope.launch {
            isLoadingComments = true
            try {
                Log.d(tag, "loadComments id=$designId page=$commentPage size=$commentPageSize")
                val result = wrapApiService.getCommentList(designId, commentPage, commentPageSize)
                if (result.isSuccess()) {
                    val parsed = parseCommentList(result)
                    val newComments = parsed.items
                    // Page 1 replaces the list and later pages append to it. distinctBy keeps the
                    // first copy of each id, so a comment that shifts onto the next page after a
                    // new post is not shown twice.
                    comments = if (commentPage == 1) {
                        newComments
                    } else {
                        comments + newComments
                    }.distinctBy { it.id }
                    // A non-success response skips this block, leaving page and hasMore unchanged,
                    // and shows no error.
                    hasMoreComments = parsed.hasMore
                    commentPage++
                    Log.d(
                        tag,
                        "loadComments success size=${newComments.size} hasMore=${parsed.hasMore} raw=${result.data}"
                    )
                }
            } catch (e: Exception) {
                NotificationManager.showError("加载评论失败", e.message ?: "网络错误")
                Log.e(tag, "loadComments error: ${e.message}", e)
            } finally {
                isLoadingComments = false
            }
        }
    }

    /**
     * 发表评论
     *
     * @param designId 贴图 ID
     * @param content 评论内容
     * @param parentId 父评论 ID（回复评论时传入）
     * @param onSuccess 成功回调
     */
    fun postComment(
        designId: Int,
        content: String,
        parentId: Int? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        // The checks run in this order: blank content is ignored, then a logged-out user is sent
        // to login, then a send already in flight blocks this one.
        if (content.isBlank()) return
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        if (isSendingComment) return

        viewModelScope.launch {
            isSendingComment = true
            try {
                val result = wrapApiService.postComment(designId, content, parentId)
                if (result.isSuccess()) {
                    // 更新本地评论计数+1
                    design = design?.let { it.copy(commentCount = it.commentCount + 1) }
                    // 重新加载第一页
                    loadComments(designId, refresh = true)
                    onSuccess?.invoke()
                    NotificationManager.showSuccess("评论发布成功")
                } else {
                    NotificationManager.showError("评论发布失败", result.message ?: "请求失败")
                }
            } catch (e: Exception) {
                NotificationManager.showError("评论发布失败", e.message ?: "网络错误")
            } finally {
                isSendingComment = false
            }
        }
    }

    /** 点赞/取消点赞 */
    fun toggleLike() {
        // The snapshot d is taken before the request, and the new count is computed from it, not
        // from the latest state.
        val d = design ?: return
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        viewModelScope.launch {
            try {
                val result = wrapApiService.toggleLike(d.id)
                if (result.isSuccess()) {
                    val newLiked = parseIsLiked(result.data)
                    // If likeCount is 5, a liked response gives 6 and an unliked one gives 4. An
                    // unliked response at 0 stays at 0.
                    val newCount = if (newLiked) d.likeCount + 1 else maxOf(0, d.likeCount - 1)
                    design = d.copy(isLiked = if (newLiked) 1 else 0, likeCount = newCount)
                } else {
                    NotificationManager.showError("操作失败", result.message ?: "请求失败")
                }
            } catch (e: Exception) {
                NotificationManager.showError("操作失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 记录下载（静默，不影响 UI）
     */
    fun recordDownload() {
        val d = design ?: return
        viewModelScope.launch {
            // Failures are swallowed, so a failed record changes no state and shows nothing.
            runCatching { wrapApiService.recordDownload(d.id) }
        }
    }

    /**
     * 下载成功后在本地递增下载次数。
     */
    fun incrementDownloadCount() {
        val d = design ?: return
        // Updates only local state, with no request; it is separate from the increment that
        // downloadToTempFile does itself.
        design = d.copy(downloadCount = d.downloadCount + 1)
    }

    /**
     * 下载图片为临时文件，并记录下载次数。
     */
    suspend fun downloadToTempFile(context: Context): File? {
        val d = design ?: return null
        return withContext(Dispatchers.IO) {
            try {
                // 先记录下载，失败时不再继续
                wrapApiService.recordDownload(d.id)
                // Turns a relative image path into an absolute URL using the given base.
                val url = MediaUrlHelper.toAbsoluteUrl(
                    raw = d.imageUrl,
                    fallbackBase = "https://media.wrap-gallery.example"
                )
                val bitmap = loadBitmap(url) ?: return@withContext null
                // Uses a fixed file name, so each download replaces the previous file.
                val fileName = "DalrorelWrap.png"
                val file = File(context.cacheDir, fileName)
                if (file.exists()) file.delete()
                FileOutputStream(file).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
                // The new count is based on the snapshot d, so the copy replaces any changes made
                // to design during the download.
                withContext(Dispatchers.Main) {
                    design = d.copy(downloadCount = d.downloadCount + 1)
                }
                file
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Returns null when the stream fails to open or read; BitmapFactory.decodeStream also returns
     * null for data it cannot decode.
     */
    private suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            URL(url).openStream().use { conn ->
                BitmapFactory.decodeStream(conn)
            }
        }.getOrNull()
    }

    /**
     * Reads data.is_liked first, then a top-level is_liked, and any primitive other than 0 counts
     * as liked. For example, {"data":{"is_liked":1}} gives true, while a missing key, a non-object
     * body or a non-primitive value gives false.
     */
    private fun parseIsLiked(data: com.google.gson.JsonElement?): Boolean {
        if (data == null || data.isJsonNull) return false
        if (!data.isJsonObject) return false
        val obj = data.asJsonObject
        // 兼容 { data: { is_liked: 1 } } 或 { is_liked: 1 }
        val nested = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val nestedLiked = nested?.get("is_liked")
        if (nestedLiked != null && nestedLiked.isJsonPrimitive) return nestedLiked.asInt != 0
        val rawLiked = obj.get("is_liked")
        return when {
            rawLiked == null -> false
            rawLiked.isJsonPrimitive -> rawLiked.asInt != 0
            else -> false
        }
    }

    /**
     * Holds the normalized result of one design-list page; total is null when neither source
     * provides it.
     */
    private data class ParsedWrapList(
        val items: List<WrapDesign>,
        val total: Int?,
        val hasMore: Boolean
    )

    /**
     * Same shape as ParsedWrapList, but for one page of comments.
     */
    private data class ParsedWrapComments(
        val items: List<WrapComment>,
        val total: Int?,
        val hasMore: Boolean
    )

    /**
     * Accepts data either as a bare array or as an object whose "data" field is an array. total
     * and hasMore come from that object first and otherwise from the response fields, and hasMore
     * defaults to false. With a bare array, the object is null, so only the response fields are
     * used.
     */
    private fun parseDesignList(response: com.dalrorel.ty.data.api.WrapApiResult<com.google.gson.JsonElement>): ParsedWrapList {
        val dataRoot = response.data
        val obj = dataRoot?.takeIf { it.isJsonObject }?.asJsonObject
        val listElement = when {
            dataRoot?.isJsonArray == true -> dataRoot
            obj?.has("data") == true -> obj.get("data")
            else -> null
        }
        val type = object : TypeToken<List<WrapDesign>>() {}.type
        val items: List<WrapDesign> = when {
            listElement?.isJsonArray == true -> gson.fromJson(listElement, type) ?: emptyList()
            else -> emptyList()
        }
        val total = obj?.get("total")?.let { asSafeInt(it) }
            ?: response.total
        val hasMore = obj?.get("hasMore")?.let { asSafeBoolean(it) }
            ?: (response.hasMore == true)
        return ParsedWrapList(items, total, hasMore)
    }

    /**
     * Uses the same layout rules as parseDesignList, applied to comment pages.
     */
    private fun parseCommentList(response: com.dalrorel.ty.data.api.WrapApiResult<com.google.gson.JsonElement>): ParsedWrapComments {
        val dataRoot = response.data
        val obj = dataRoot?.takeIf { it.isJsonObject }?.asJsonObject
        val listElement = when {
            dataRoot?.isJsonArray == true -> dataRoot
            obj?.has("data") == true -> obj.get("data")
            else -> null
        }
        val type = object : TypeToken<List<WrapComment>>() {}.type
        val items: List<WrapComment> = when {
            listElement?.isJsonArray == true -> gson.fromJson(listElement, type) ?: emptyList()
            else -> emptyList()
        }
        val total = obj?.get("total")?.let { asSafeInt(it) }
            ?: response.total
        val hasMore = obj?.get("hasMore")?.let { asSafeBoolean(it) }
            ?: (response.hasMore == true)
        return ParsedWrapComments(items, total, hasMore)
    }

    /**
     * Gives null for objects, arrays and text that does not parse. For example, "12" gives 12,
     * "abc" gives null and true gives 1.
     */
    private fun asSafeInt(element: com.google.gson.JsonElement): Int? {
        if (!element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString.toIntOrNull()
            p.isBoolean -> if (p.asBoolean) 1 else 0
            else -> null
        }
    }

    /**
     * Numbers are true when not zero. Strings are true only for "true" in any case or "1", so
     * "TRUE" gives true and "yes" gives false.
     */
    private fun asSafeBoolean(element: com.google.gson.JsonElement): Boolean? {
        if (!element.isJsonPrimitive) return null
        val p = element.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asInt != 0
            p.isString -> p.asString.equals("true", ignoreCase = true) || p.asString == "1"
            else -> null
        }
    }
}
