/*
 * Shows the posts related to an activity: it fetches them once per activity id, shows a spinner,
 * an error, an empty note or the list, and can open a comment sheet for one post. All state is
 * keyed on the resolved id, so a new id resets the list, the error, the loading flag and any open
 * sheet together.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.detail.CommentListSheet
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 活动的关联动态列表：按活动 id 取动态，点击打开动态；showComments 时显示评论数，点评论数打开该动态的评论弹层
 */
@Composable
fun RelatedPostsSection(
    activeAid: Long,
    activeDataId: Long?,
    title: String,
    headerActionText: String?,
    showComments: Boolean,
    onOpenPost: (Post) -> Unit
) {
    // activeDataId wins when present; activeAid is used only when it is null.
    val activeId = activeDataId ?: activeAid
    var posts by remember(activeId) { mutableStateOf<List<Post>>(emptyList()) }
    var errorMessage by remember(activeId) { mutableStateOf<String?>(null) }
    // The flag starts true, so the spinner shows until the first fetch finishes.
    var isLoading by remember(activeId) { mutableStateOf(true) }
    var commentPostId by remember(activeId) { mutableStateOf<Long?>(null) }
    LaunchedEffect(activeId) {
        // runCatching turns any failure of the fetch or of decoding into errorMessage, and posts
        // stay empty in that case.
        runCatching {
            val raw = DalrorelApplication.apiService.getActivityPostsByActiveIdRaw(activeId, System.currentTimeMillis().toString())
            RelatedPostsPayloadParser.decodePosts(raw, title)
        }.onSuccess { posts = it }.onFailure { errorMessage = it.message ?: "获取相关动态失败" }
        // This runs after either outcome, so the spinner always gives way to the error, the empty
        // note or the list.
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            headerActionText?.let { Text(it, color = ThemeColor.fontSecondary, fontSize = 13.sp) }
        }
        when {
            // Branch order matters: loading hides any error, and an error hides the empty note.
            isLoading -> TyLoadingIndicator(Modifier.padding(16.dp).size(24.dp))
            errorMessage != null -> Text(errorMessage.orEmpty(), color = ThemeColor.fontSecondary, fontSize = 13.sp)
            posts.isEmpty() -> Text("暂无关联动态", color = ThemeColor.fontSecondary, fontSize = 13.sp)
            else -> posts.forEach { post ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenPost(post) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = resolvePostCover(post),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.bgs),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(post.content, color = ThemeColor.font, fontSize = 14.sp, maxLines = 2)
                        Text(post.authorName, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        if (showComments) {
                            // This inner clickable takes the tap, so tapping the count opens the
                            // comment sheet instead of the post.
                            Text("${post.commentCount} 条评论", color = ThemeColor.fontSecondary, fontSize = 12.sp, modifier = Modifier.clickable { commentPostId = post.id })
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed outside the column while an id is set, and dismissing it clears the
    // id.
    commentPostId?.let { CommentListSheet(postId = it, onDismiss = { commentPostId = null }) }
}
