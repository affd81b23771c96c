/*
 * Renders one feed card for a wrap design post: a square cover image with a badge, then the title,
 * vehicle model, author row and like and download counters. Tapping like or download launches a
 * coroutine in the composition's scope. Like calls the wrap API and uses parseIsLiked to match the
 * local count to the server's liked flag. Download fetches the image on the IO dispatcher through
 * downloadBitmap, saves it to the gallery, raises the local count and then reports the download to
 * the API. The local like and download state is rebuilt whenever the post id or the matching
 * server values change.
 */
package com.dalrorel.ty.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonElement
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WrapDesignFeedCard(
    post: Post,
    onClick: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // When wrapId is null, the post id converted with toInt() is used for every API call and for
    // the saved file name.
    val wrapId = post.wrapId ?: post.id.toInt()

    val imageUrl = MediaUrlHelper.toAbsoluteUrl(
        post.thumbnailUrl ?: post.coverImage,
        baseUrl = "https://img.example"
    )
    // Downloads prefer the full-size imageUrl and fall back to the already-resolved thumbnail or
    // cover URL.
    val downloadImageUrl = MediaUrlHelper.toAbsoluteUrl(
        post.imageUrl ?: imageUrl,
        baseUrl = "https://img.example"
    )
    val avatarUrl = MediaUrlHelper.toAbsoluteUrl(
        post.authorAvatar.orEmpty(),
        baseUrl = "https://img.example"
    ).asAvatarUrl()

    // Keying remember on the post id and the server flag resets local state when the post is
    // rebound or refreshed. A null flag counts as not liked, and only the value 1 counts as liked.
    var isLiked by remember(post.id, post.wrapIsLiked) {
        mutableStateOf((post.wrapIsLiked ?: 0) == 1)
    }
    var likeCount by remember(post.id, post.likeCount) { mutableStateOf(post.likeCount) }
    // A null server download count starts the counter at 0.
    var downloadCount by remember(post.id, post.downloadCount) { mutableStateOf(post.downloadCount ?: 0) }

    // A logged-out user is sent to login and no request is made, so neither the count nor the
    // heart changes.
    fun toggleLike() {
        if (!UserSession.isLoggedIn()) {
            LoginCoordinator.login()
            return
        }
        coroutineScope.launch {
            try {
                val response = DalrorelApplication.wrapApiService.toggleLike(wrapId)
                if (response.isSuccess()) {
                    // The server's reply decides the final state rather than the local flip, so
                    // repeated or out-of-order taps converge on what the server reports.
                    val likedNow = parseIsLiked(response.data)
                    // The count changes only when the server state differs from the local one, so
                    // a reply that matches local state adds nothing. Unliking is clamped at zero:
                    // a local count of 0 with the server reporting unliked gives max(0, -1) = 0.
                    if (likedNow != isLiked) {
                        likeCount = if (likedNow) likeCount + 1 else max(0, likeCount - 1)
                    }
                    isLiked = likedNow
                    NotificationManager.showSuccess(if (likedNow) "已点赞" else "已取消")
                } else {
                    NotificationManager.showError("操作失败", response.message ?: "请求失败")
                }
            } catch (error: Exception) {
                // Network failures and parse errors, such as gson failing to read a non-numeric
                // is_liked, land here and leave local state unchanged.
                NotificationManager.showError("操作失败", error.message ?: "网络错误")
            }
        }
    }

    // The order is validate URL, download, save, count, report. The counter is raised only after
    // the image is actually in the gallery.
    fun downloadDesign() {
        coroutineScope.launch {
            if (downloadImageUrl.isBlank()) {
                NotificationManager.showError("下载失败", "图片地址无效")
                return@launch
            }
            val bitmap = downloadBitmap(downloadImageUrl)
            if (bitmap == null) {
                NotificationManager.showError("下载失败", "图片解析失败")
                return@launch
            }
            // A null URI means saving failed, and the name passed is "wrap_" followed by wrapId.
            val uri = saveBitmapToGallery(context, bitmap, "wrap_$wrapId")
            if (uri == null) {
                NotificationManager.showError("下载失败", "无法保存图片")
                return@launch
            }
            downloadCount += 1
            NotificationManager.showSuccess("下载成功", "设计已保存到相册")

            // A failed download report is swallowed, and the local count is not rolled back, so it
            // can run ahead of the server until the post is reloaded.
            runCatching { DalrorelApplication.wrapApiService.recordDownload(wrapId) }
        }
    }

    // The whole card opens the post, but the inner clickable like and download rows take their own
    // taps, so those taps do not also trigger onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        // The image area is forced square at full card width and cropped to fill it with rounded
        // corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
        ) {
            AsyncImage(
                model = imageUrl,
                contentDescription = post.title ?: post.content,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // The badge overlays the top-left corner of the image with a semi-transparent surface
            // background and a faint border.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(ThemeColor.surface.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
                    .border(1.dp, ThemeColor.font.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_publish_image),
                    contentDescription = null,
                    tint = ThemeColor.font,
                    modifier = Modifier.size(12.dp)
                )
                Text("Wrap", color = ThemeColor.font, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The title is omitted when it is null or blank, and the description falls back to
            // content only for the image.
            post.title?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = ThemeColor.font,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            post.modelName?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = "适用车型：$it",
                    color = ThemeColor.fontt,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The weight lets the author name take the width left after the avatar and ellipsize
            // there.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = post.authorName,
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = post.authorName,
                    color = ThemeColor.fontt,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.clickable(onClick = { toggleLike() }),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The heart icon and its red tint both follow isLiked, so they update together
                    // with the count after the server replies.
                    Icon(
                        painter = painterResource(if (isLiked) R.drawable.ic_heart else R.drawable.ic_heart_off),
                        contentDescription = null,
                        tint = if (isLiked) Color.Red else ThemeColor.fontSecondary,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(text = likeCount.toString(), color = ThemeColor.fontSecondary, fontSize = 10.sp)
                }

                Row(
                    modifier = Modifier.clickable(onClick = { downloadDesign() }),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_download),
                        contentDescription = null,
                        tint = ThemeColor.fontSecondary,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(text = downloadCount.toString(), color = ThemeColor.fontSecondary, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * Runs on the IO dispatcher so the blocking URL stream does not stall the caller. Any exception,
 * such as a malformed URL or a network error, becomes null. The stream is closed by use even when
 * decoding fails.
 */
internal suspend fun downloadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        URL(url).openStream().use { input -> BitmapFactory.decodeStream(input) }
    }.getOrNull()
}

// Reads "is_liked" from the nested "data" object first, then from the root object.
private fun parseIsLiked(data: JsonElement?): Boolean {
    // Any input that is not a JSON object yields false, which toggleLike treats as unliked.
    if (data == null || data.isJsonNull || !data.isJsonObject) return false
    val root = data.asJsonObject
    // The nested lookup wins and returns immediately when it finds a primitive, where any non-zero
    // number means liked. For example, {"data":{"is_liked":1},"is_liked":0} gives true.
    root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.get("is_liked")
        ?.let { if (it.isJsonPrimitive) return it.asInt != 0 }
    // This is reached only when no nested primitive flag exists, so {"is_liked":2} gives true.
    root.get("is_liked")?.let { element ->
        if (element.isJsonPrimitive) return element.asInt != 0
    }
    // With no readable flag in either place, the result is false.
    return false
}
