/*
 * Holds the state of a car-wrap editor as Compose-observable properties: the vehicle model
 * catalogue, the user's picture with its zoom and pan, and the AI-generated wrap images with
 * free-count, balance and price figures. Models are loaded once and split into primary categories
 * and secondary models by parentId, and the selected secondary model supplies a template mask.
 * Pictures arrive through updateUserImage or are downloaded on the IO dispatcher, and
 * generateFinalBitmap renders them clipped by that mask, output that exportToTempFile and
 * shareDesign save as PNG. AI calls hold isAiGenerating and sharing holds isUploading, each
 * cleared in a finally block.
 */
package com.dalrorel.ty.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.data.api.WrapModel
import com.dalrorel.ty.utils.AiFriendlyErrorHelper
import com.dalrorel.ty.utils.NotificationManager
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 车身贴改色 ViewModel
 */
class WrapEditorViewModel : ViewModel() {
    private val wrapApiService = DalrorelApplication.wrapApiService
    private val wrapAiApiService = DalrorelApplication.aiWrapApiService
    private val gson = Gson()

    var availableModels by mutableStateOf<List<WrapModel>>(emptyList())
        private set
    var selectedModelName by mutableStateOf("")
    var selectedModelData by mutableStateOf<WrapModel?>(null)
    var userBitmap by mutableStateOf<Bitmap?>(null)
        private set
    var imageScale by mutableStateOf(1f)
    var imageOffset by mutableStateOf(Offset.Zero)
    var showingVehicleImage by mutableStateOf(false)
    var isUploading by mutableStateOf(false)
    var isAiGenerating by mutableStateOf(false)
    var aiGeneratedImages by mutableStateOf<List<String>>(emptyList())
        private set
    var selectedAiImageUrl by mutableStateOf<String?>(null)
    var selectedAiPrompt by mutableStateOf<String?>(null)
        private set
    var remainingFreeCount by mutableStateOf<Int?>(null)
    var wrapPricePerImage by mutableStateOf(2)
    var integralBalance by mutableStateOf<Int?>(null)
    /**
     * Maps an AI image URL to the trimmed prompt that produced it. It is filled from history and
     * from new generations, and read to restore selectedAiPrompt when an image is picked again. It
     * is a plain map, so changes to it do not trigger recomposition.
     */
    private val aiPromptByImageUrl: MutableMap<String, String> = mutableMapOf()
    /**
     * Side length of the on-screen preview square, in the same units as imageOffset. renderBitmap
     * divides 1024 by it to convert the offset into output pixels, so it must follow the real
     * preview size, or exported images are shifted.
     */
    var previewCanvasSize by mutableStateOf(360f)

    // 从可用车型（已含主/副分类）中筛选主分类
    val primaryCategories: List<WrapModel>
        get() = availableModels
            .filter { it.isPrimary() }
            .sortedBy { it.sortOrder }

    /**
     * Returns only the secondary children of the given primary id, ordered by sortOrder. The
     * result is empty when the id has no such children.
     */
    fun secondaryModels(primaryId: Int): List<WrapModel> =
        availableModels
            .filter { it.parentId == primaryId && it.isSecondary() }
            .sortedBy { it.sortOrder }

    /**
     * Requests the catalogue only while it is empty, so calls after a successful load do nothing.
     * On success, the first secondary model of the first primary category (by sortOrder) becomes
     * the default selection. Failures are reported through NotificationManager and never thrown.
     */
    fun loadModels() {
        // 已有车型数据时不重复加载
        if (availableModels.isNotEmpty()) {
            return
        }
        viewModelScope.launch {
            try {
                val result = wrapApiService.getModels()
                if (result.isSuccess()) {
                    // parseModels accepts either a bare array or an object that wraps the array
                    // under "data".
                    val models = parseModels(result.data).sortedBy { it.sortOrder }
                    if (models.isNotEmpty()) {
                        availableModels = models
                        val primary = primaryCategories.firstOrNull()
                        val secondary = primary?.let { secondaryModels(it.id).firstOrNull() }
                        // When no primary category has children, the selection is left unchanged.
                        if (secondary != null) {
                            selectedModelName = secondary.name
                            selectedModelData = secondary
                        }
                    } else {
                        NotificationManager.showError("加载车型失败", "未获取到车型数据")
                    }
                } else {
                    NotificationManager.showError("加载车型失败", result.message ?: "获取失败")
                }
            } catch (e: Exception) {
                NotificationManager.showError("加载车型失败", e.message ?: "网络错误")
            }
        }
    }

    fun updateSelectedModel(name: String) {
        selectedModelName = name
        // Only secondary models match. A name that belongs to a primary category still sets
        // selectedModelName but leaves selectedModelData null.
        selectedModelData = availableModels.firstOrNull { it.name == name && it.isSecondary() }
    }

    fun updateUserImage(bitmap: Bitmap, fromAi: Boolean = false) {
        userBitmap = bitmap
        // A picture decoded from an AI URL keeps the AI selection. Any other picture clears it, so
        // suggestedShareTitle stops using the prompt.
        if (fromAi.not()) {
            selectedAiImageUrl = null
            selectedAiPrompt = null
        }
        // Every new picture starts unzoomed and centred.
        resetTransform()
    }

    fun resetTransform() {
        imageScale = 1f
        imageOffset = Offset.Zero
    }

    fun updatePreviewCanvasSize(size: Float) {
        previewCanvasSize = size
    }

    suspend fun loadAiWrapHistory(size: Int = 20) {
        Log.d("AI_WRAP", "loadAiWrapHistory size=$size loggedIn=${UserSession.isLoggedIn}")
        // When logged out, all AI state is cleared and no request is made.
        if (UserSession.isLoggedIn.not()) {
            aiGeneratedImages = emptyList()
            aiPromptByImageUrl.clear()
            selectedAiImageUrl = null
            selectedAiPrompt = null
            remainingFreeCount = null
            integralBalance = null
            return
        }
        try {
            val result = wrapApiService.getWrapHistory(size)
            if (result.isSuccess() && result.data != null) {
                val data = result.data
                // The map is rebuilt from scratch, so prompts of images that are no longer in the
                // history are dropped.
                aiPromptByImageUrl.clear()
                // Items with a null or blank imageUrl are skipped. A prompt is stored only if it
                // is non-empty after trimming.
                val urls = data.items.mapNotNull { item ->
                    val url = item.imageUrl?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    item.prompt?.trim()?.takeIf { it.isNotEmpty() }?.let { prompt ->
                        aiPromptByImageUrl[url] = prompt
                    }
                    url
                }
                aiGeneratedImages = urls
                // Re-resolves the prompt of the current selection. It becomes null if that URL is
                // absent from the returned history.
                selectedAiPrompt = selectedAiImageUrl?.let { aiPromptByImageUrl[it] }
                remainingFreeCount = data.remainingFree
                integralBalance = data.integralBalance
                // A missing or non-positive price keeps the previous value, which starts at 2.
                data.price?.takeIf { it > 0 }?.let { wrapPricePerImage = it }
                Log.d("AI_WRAP", "loadAiWrapHistory success count=${aiGeneratedImages.size} remainingFree=${data.remainingFree} balance=${data.integralBalance} price=${data.price}")
            } else {
                Log.e("AI_WRAP", "loadAiWrapHistory failed message=${result.message} data=${result.data}")
                val friendly = AiFriendlyErrorHelper.friendlyMessage(result.message, "请稍后重试")
                // Busy-service errors are shown as a warning; all other errors are shown with the
                // helper's friendly text.
                if (AiFriendlyErrorHelper.isServiceBusy(result.message)) {
                    NotificationManager.showWarning("服务繁忙，请稍后再试")
                } else {
                    NotificationManager.showError("获取历史失败", friendly)
                }
            }
        } catch (e: Exception) {
            Log.e("AI_WRAP", "loadAiWrapHistory exception: ${e.message}", e)
            val friendly = AiFriendlyErrorHelper.friendlyMessage(e, "请稍后重试")
            if (AiFriendlyErrorHelper.isServiceBusy(e.message)) {
                NotificationManager.showWarning("服务繁忙，请稍后再试")
            } else {
                NotificationManager.showError("获取历史失败", friendly)
            }
        }
    }

    /**
     * Returns null without writing anything when there is no user picture. The timestamped file
     * stays in the cache directory for the caller to handle.
     */
    suspend fun exportToTempFile(context: Context): File? {
        val bitmap = generateFinalBitmap(context) ?: return null
        return withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "wrap_export_${System.currentTimeMillis()}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file
        }
    }

    /**
     * Returns the new design id, or null on every failure: not logged in (which starts the login
     * flow), no model selected, rendering failed, upload rejected, or id not parseable. Errors are
     * reported through NotificationManager and not thrown.
     */
    suspend fun shareDesign(context: Context, title: String, description: String): Int? {
        if (!UserSession.isLoggedIn) {
            LoginCoordinator.login()
            return null
        }
        val model = selectedModelData ?: run {
            NotificationManager.showWarning("请选择车型")
            return null
        }
        val bitmap = generateFinalBitmap(context) ?: run {
            NotificationManager.showError("分享失败", "无法生成图片")
            return null
        }
        // Set only after the pre-checks, so the early returns never leave it true; the finally
        // block resets it.
        isUploading = true
        return try {
            val tempFile = withContext(Dispatchers.IO) {
                val file = File(context.cacheDir, "wrap_share_${System.currentTimeMillis()}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                file
            }
            val uri = Uri.fromFile(tempFile)
            // The rendered PNG is uploaded first, and the resulting full URL is then registered
            // with the design API.
            val path = QiniuUploadManager.uploadUri(context, uri, "tesla-wrap")
            val fullUrl = QiniuUploadManager.getFullFileURL(path)
            tempFile.delete()

            val uploadResult = wrapApiService.uploadDesign(
                modelId = model.id,
                imageUrl = fullUrl,
                title = title.ifBlank { null },
                description = description.ifBlank { null }
            )
            if (uploadResult.isSuccess()) {
                val designId = parseDesignId(uploadResult.data)
                if (designId != null) {
                    NotificationManager.showSuccess("分享成功", "你的设计已分享到资源库！")
                    designId
                } else {
                    NotificationManager.showError("分享失败", "无法解析设计ID")
                    null
                }
            } else {
                NotificationManager.showError("分享失败", uploadResult.message ?: "上传失败")
                null
            }
        } catch (e: Exception) {
            NotificationManager.showError("分享失败", e.message ?: "网络错误")
            null
        } finally {
            isUploading = false
        }
    }

    /**
     * Returns true only when an image is generated, downloaded, decoded and applied to the
     * preview.
     */
    suspend fun generateAiWrap(context: Context, prompt: String): Boolean {
        if (UserSession.isLoggedIn.not()) {
            LoginCoordinator.login()
            return false
        }
        if (prompt.isBlank()) {
            NotificationManager.showWarning("请输入提示词")
            return false
        }
        val free = remainingFreeCount
        val balance = integralBalance
        Log.d(
            "AI_WRAP",
            "generateAiWrap start prompt=$prompt free=$free balance=$balance price=$wrapPricePerImage"
        )
        // The balance check runs only when the server has reported that free uses are exhausted;
        // an unknown free count (null) lets the request through. Example: free=0, balance=1,
        // price=2 blocks the request, and a null balance counts as 0.
        if (free != null && free <= 0) {
            val available = integralBalance ?: 0
            if (available < wrapPricePerImage) {
                Log.e(
                    "AI_WRAP",
                    "generateAiWrap blocked: insufficient balance=$available price=$wrapPricePerImage"
                )
                NotificationManager.showError("特友币不足")
                return false
            }
        }
        isAiGenerating = true
        return try {
            val result = wrapAiApiService.generateWrapAi(prompt)
            Log.d("AI_WRAP", "generateAiWrap response success=${result.isSuccess()} message=${result.message} data=${result.data}")
            // A return inside try still runs finally, so isAiGenerating is always reset.
            if (!result.isSuccess()) {
                val friendly = AiFriendlyErrorHelper.friendlyMessage(result.message, "生成失败，请稍后重试")
                if (AiFriendlyErrorHelper.isServiceBusy(result.message)) {
                    NotificationManager.showWarning("服务繁忙，请稍后再试")
                } else {
                    NotificationManager.showError("生成失败", friendly)
                }
                return false
            }
            val data = result.data
            val imageUrl = data?.imageUrl
            val remainingAfter = data?.remainingFree
            val balanceAfter = data?.integralBalance
            val cost = data?.cost
            val unitPrice = data?.price
            Log.d(
                "AI_WRAP",
                "generateAiWrap parsed imageUrl=$imageUrl remainingFree=$remainingAfter balance=$balanceAfter cost=$cost price=$unitPrice"
            )
            if (imageUrl.isNullOrBlank()) {
                Log.e("AI_WRAP", "generateAiWrap missing imageUrl message=${result.message}")
                NotificationManager.showError("生成失败", result.message ?: "未获取到图片")
                return false
            }
            val bitmap = loadBitmapFromUrl(imageUrl)
            if (bitmap == null) {
                Log.e("AI_WRAP", "generateAiWrap bitmap decode failed url=$imageUrl")
                NotificationManager.showError("生成失败", "无法解析图片")
                return false
            }
            val trimmedPrompt = prompt.trim()
            if (trimmedPrompt.isNotEmpty()) {
                // Stored under the URL so that picking this image again later restores its prompt.
                aiPromptByImageUrl[imageUrl] = trimmedPrompt
                selectedAiPrompt = trimmedPrompt
            } else {
                selectedAiPrompt = null
            }
            // fromAi = true keeps the prompt set just above, because a plain picture update would
            // clear it.
            updateUserImage(bitmap, fromAi = true)
            // Moves the new URL to the front of the history list.
            addAiGeneratedImage(imageUrl)
            selectedAiImageUrl = imageUrl
            // Counters are overwritten only when the response carries them; a non-positive price
            // is ignored as in history loading.
            remainingAfter?.let { remainingFreeCount = it }
            balanceAfter?.let { integralBalance = it }
            unitPrice?.takeIf { it > 0 }?.let { wrapPricePerImage = it }
            // Branches are checked in order: cost with balance, cost alone, remaining free uses,
            // then a generic text. Example: cost=2 and balanceAfter=10 selects the first branch,
            // while cost=0 with remainingAfter=3 selects the third.
            val message = when {
                (cost ?: 0) > 0 && balanceAfter != null -> "已扣除${cost}特友币，余额${balanceAfter}"
                (cost ?: 0) > 0 -> "已扣除${cost}特友币"
                remainingAfter != null -> "剩余免费${remainingAfter}次"
                else -> "已应用到预览"
            }
            NotificationManager.showSuccess("生成成功", message)
            Log.d("AI_WRAP", "generateAiWrap success message=$message")
            true
        } catch (e: Exception) {
            Log.e("AI_WRAP", "generateAiWrap exception: ${e.message}", e)
            val friendly = AiFriendlyErrorHelper.friendlyMessage(e, "生成失败，请稍后重试")
            if (AiFriendlyErrorHelper.isServiceBusy(e.message)) {
                NotificationManager.showWarning("服务繁忙，请稍后再试")
            } else {
                NotificationManager.showError("生成失败", friendly)
            }
            false
        } finally {
            isAiGenerating = false
        }
    }

    /**
     * isAiGenerating is reused as the busy flag during the download. A blank URL returns false
     * without touching any state.
     */
    suspend fun applyAiGeneratedImage(context: Context, url: String): Boolean {
        if (url.isBlank()) return false
        isAiGenerating = true
        Log.d("AI_WRAP", "applyAiGeneratedImage start url=$url")
        return try {
            val bitmap = loadBitmapFromUrl(url)
            if (bitmap == null) {
                Log.e("AI_WRAP", "applyAiGeneratedImage decode failed url=$url")
                NotificationManager.showError("加载失败", "无法解析图片")
                false
            } else {
                updateUserImage(bitmap, fromAi = true)
                selectedAiImageUrl = url
                // Becomes null when no prompt is known for this URL.
                selectedAiPrompt = aiPromptByImageUrl[url]
                Log.d("AI_WRAP", "applyAiGeneratedImage success url=$url")
                true
            }
        } catch (e: Exception) {
            Log.e("AI_WRAP", "applyAiGeneratedImage exception: ${e.message}", e)
            NotificationManager.showError("加载失败", e.message ?: "网络错误")
            false
        } finally {
            isAiGenerating = false
        }
    }

    /**
     * Keeps the list most-recent-first, without duplicates, and capped at 12. Example: adding b to
     * [a, b, c] gives [b, a, c].
     */
    private fun addAiGeneratedImage(url: String) {
        if (url.isBlank()) return
        val updated = ArrayList<String>(aiGeneratedImages.size + 1)
        updated.add(url)
        aiGeneratedImages.forEach { existing ->
            if (existing != url) {
                updated.add(existing)
            }
        }
        aiGeneratedImages = updated.take(12)
    }

    /**
     * Prefers the selected AI image's prompt, then the given model name, then a generic title.
     */
    fun suggestedShareTitle(modelName: String): String {
        val prompt = selectedAiPrompt?.trim().orEmpty()
        if (prompt.isNotEmpty()) {
            return "$prompt DALROREL AI"
        }
        if (modelName.isNotBlank()) {
            return "我的${modelName}贴膜设计"
        }
        return "我的贴膜设计"
    }

    /**
     * Returns null only when there is no user picture. A missing or unloadable template gives an
     * unmasked render.
     */
    suspend fun generateFinalBitmap(context: Context): Bitmap? {
        val user = userBitmap ?: return null
        val mask = selectedModelData?.templateImage?.let { loadTemplateBitmap(context, it) }
        return renderBitmap(
            source = user,
            mask = mask,
            scale = imageScale,
            offset = imageOffset,
            previewCanvasSize = previewCanvasSize
        )
    }

    /**
     * Any failure to open or decode is turned into null by runCatching; decodeStream can also
     * return null itself.
     */
    private suspend fun loadTemplateBitmap(context: Context, name: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            runCatching {
                val path = resolveTemplatePath(name)
                // Paths starting with "http" are fetched over the network. Anything else is opened
                // from the app's assets.
                val inputStream: InputStream = if (path.startsWith("http")) {
                    URL(path).openStream()
                } else {
                    context.assets.open(path)
                }
                inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }

    private suspend fun loadBitmapFromUrl(url: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            runCatching {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }

    /**
     * Examples: "templates/model3" becomes "model3.png", "a/b.jpg" becomes "b.jpg", and http URLs
     * are returned unchanged. Directory parts are dropped, so the asset must sit at the assets
     * root.
     */
    internal fun resolveTemplatePath(name: String): String {
        if (name.startsWith("http")) return name
        val file = name.substringAfterLast("/")
        return if (file.contains(".")) file else "$file.png"
    }

    /**
     * Checks id, then design_id at the top level, then design_id, then id inside a nested "data"
     * object. asInt throws on non-numeric values, and shareDesign's catch reports that error.
     */
    private fun parseDesignId(data: JsonElement?): Int? {
        if (data == null || data.isJsonNull) return null
        if (data.isJsonObject) {
            val obj = data.asJsonObject
            obj.get("id")?.let { return it.asInt }
            obj.get("design_id")?.let { return it.asInt }
            val nested = obj.get("data")
            if (nested != null && nested.isJsonObject) {
                nested.asJsonObject.get("design_id")?.let { return it.asInt }
                nested.asJsonObject.get("id")?.let { return it.asInt }
            }
        }
        return null
    }

    /**
     * Returns an empty list when data is absent or in neither the array nor the wrapped form; Gson
     * maps the array to WrapModel.
     */
    private fun parseModels(data: JsonElement?): List<WrapModel> {
        if (data == null || data.isJsonNull) return emptyList()
        val listElement = when {
            data.isJsonArray -> data
            data.isJsonObject && data.asJsonObject.has("data") -> data.asJsonObject.get("data")
            else -> null
        } ?: return emptyList()

        if (listElement.isJsonArray) {
            val type = object : TypeToken<List<WrapModel>>() {}.type
            return gson.fromJson<List<WrapModel>>(listElement, type) ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Draws the picture into a transparent 1024 by 1024 ARGB square, then optionally masks it.
     */
    private fun renderBitmap(
        source: Bitmap,
        mask: Bitmap?,
        scale: Float,
        offset: Offset,
        previewCanvasSize: Float
    ): Bitmap {
        val outputSize = 1024
        val result = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Uses the larger ratio so the picture covers the whole square, cropping the overflow.
        // Example: a 2048x1024 source gives ratios 0.5 and 1, so baseScale is 1 and the drawn
        // width is 2048 with left at -512, which centres it.
        val baseScale = max(outputSize / source.width.toFloat(), outputSize / source.height.toFloat())
        val scaledWidth = source.width * baseScale * scale
        val scaledHeight = source.height * baseScale * scale
        // Maps the preview-space offset to output pixels. Example: with a preview size of 360,
        // outputScale is about 2.84, so a 36-unit pan becomes about 102 pixels. A size of zero or
        // less leaves the offset unscaled.
        val outputScale = if (previewCanvasSize > 0f) {
            outputSize / previewCanvasSize
        } else {
            1f
        }
        val scaledOffsetX = offset.x * outputScale
        val scaledOffsetY = offset.y * outputScale
        val left = (outputSize - scaledWidth) / 2 + scaledOffsetX
        val top = (outputSize - scaledHeight) / 2 + scaledOffsetY
        val dest = RectF(left, top, left + scaledWidth, top + scaledHeight)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(source, null, dest, paint)

        mask?.let {
            // The mask is stretched to the square whatever its aspect ratio.
            val maskScaled = Bitmap.createScaledBitmap(it, outputSize, outputSize, true)
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // 手动抠图效果：用车型遮罩裁剪用户图，只保留遮罩覆盖区域
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            // DST_IN keeps the already drawn picture only where the mask has alpha, scaled by that
            // alpha, so transparent mask areas become transparent.
            canvas.drawBitmap(maskScaled, 0f, 0f, maskPaint)
        }

        return result
    }
}
