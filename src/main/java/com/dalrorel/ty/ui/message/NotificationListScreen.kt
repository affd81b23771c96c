/*
 * Shows a paged list of notifications for one numeric category (`action`), using a view model
 * built for that category. The composable collects the view model's flows into local state and
 * picks one of four views: a skeleton, an error state with retry, an empty state, or the list
 * itself. Tapping a row's avatar, name or post preview sets one of four overlay states, and the
 * matching detail screen is then composed after the Scaffold. `BackHandler` clears those overlays
 * one at a time before back reaches `onBack`. Helper extensions choose which user, avatar and time
 * text a row shows for each action.
 */
package com.dalrorel.ty.ui.message

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.NotificationAiteInfo
import com.dalrorel.ty.data.api.NotificationItem
import com.dalrorel.ty.data.api.NotificationPostInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.ImageInfo
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.ProgressiveSkeletonList
import com.dalrorel.ty.ui.components.TextFollowButton
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.detail.ImageDetailScreen
import com.dalrorel.ty.ui.detail.VideoDetailScreen
import com.dalrorel.ty.ui.profile.UserDetailScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.NotificationListViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun NotificationListScreen(
    action: Int,
    onBack: () -> Unit
) {
    // The view model is built directly and remembered with `action` as the key, so a new action
    // value produces a new instance with fresh flows. It lives only as long as this composition
    // keeps the remembered value.
    val viewModel = remember(action) { NotificationListViewModel(action) }
    val notifications by viewModel.notifications.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val isFirstLoad by viewModel.isFirstLoad.collectAsState()
    val isCacheLoaded by viewModel.isCacheLoaded.collectAsState()
    // These four overlay states drive the detail screens composed after the Scaffold. A non-null
    // value shows its screen, and setting it back to null closes that screen.
    var imagePost by remember { mutableStateOf<Post?>(null) }
    var videoPost by remember { mutableStateOf<Post?>(null) }
    var userUid by remember { mutableStateOf<Long?>(null) }
    var chatItem by remember { mutableStateOf<UnifiedMessageItem?>(null) }

    // The handler intercepts back only while an overlay is open, so back goes to the outer handler
    // when none is open. The branch order matches how the overlays are stacked: chat is composed
    // last and drawn on top, then video, image and user. For example, with the user screen open
    // and a video opened from it, the first back press closes the video and the second closes the
    // user screen.
    BackHandler(enabled = imagePost != null || videoPost != null || userUid != null || chatItem != null) {
        when {
            chatItem != null -> chatItem = null
            videoPost != null -> videoPost = null
            imagePost != null -> imagePost = null
            userUid != null -> userUid = null
        }
    }

    // The effect restarts when `action` changes. The one-second delay begins only after
    // `loadInitial` returns. If the screen leaves composition or `action` changes before the delay
    // ends, the coroutine is cancelled and `markRead` is not called.
    LaunchedEffect(action) {
        Log.d("NotifyList", "open action=$action")
        viewModel.loadInitial()
        // 延迟1秒后标记为已读
        delay(1000)
        viewModel.markRead()
    }

    // The returned object serves as this effect's `DisposableEffectResult`. Its dispose step runs
    // when `action` changes or when the screen leaves composition.
    DisposableEffect(action) {
        NotificationListDisposable("NotifyList", action, viewModel)
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = notificationTitle(action),
                        color = ThemeColor.font,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = ThemeColor.font
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = ThemeColor.bg
                )
            )
        },
        containerColor = ThemeColor.bg
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.bg)
                .padding(paddingValues)
        ) {
            // Branch order matters. A non-empty list always reaches the list branch, even while
            // loading or with an error. Worked example: with an empty list, `isFirstLoad` false,
            // `isLoading` true, `isCacheLoaded` true and no error, the first two conditions are
            // false, so the empty state is shown.
            when {
                (isFirstLoad && notifications.isEmpty()) ||
                    (isLoading && notifications.isEmpty() && !isCacheLoaded) -> {
                    ProgressiveSkeletonList(
                        modifier = Modifier.fillMaxSize(),
                        count = 5,
                        itemSpacing = 12.dp,
                        horizontalPadding = 16.dp,
                        topPadding = 12.dp,
                        bottomPadding = 12.dp,
                        lineCount = 2
                    )
                }
                // The error view appears only after the first load has finished and nothing is in
                // the list. Its retry link calls `refresh`.
                errorMessage != null && notifications.isEmpty() && !isFirstLoad -> {
                    NotificationEmptyState(
                        icon = R.drawable.ic_message_badge,
                        title = "加载失败",
                        description = errorMessage ?: "请稍后重试",
                        onRetry = viewModel::refresh
                    )
                }
                // When the list is empty with no error, the view shows the action-specific empty
                // text. No retry link is offered because `onRetry` is null.
                notifications.isEmpty() && !isFirstLoad -> {
                    NotificationEmptyState(
                        icon = emptyStateIcon(action),
                        title = emptyStateTitle(action),
                        description = emptyStateDescription(action),
                        onRetry = null
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // Rows are keyed by `nid`, so each `nid` must be unique in the list,
                        // because `LazyColumn` rejects duplicate keys. Keying also keeps each
                        // row's effects attached to its notification when items shift.
                        items(notifications.size, key = { index -> notifications[index].nid }) { index ->
                            val item = notifications[index]
                            NotificationRow(
                                item = item,
                                action = action,
                                onUserClick = { uid ->
                                    userUid = uid
                                },
                                onPostClick = { post ->
                                    Log.d("NotifyList", "openPost nid=${item.nid} pid=${post.pid}")
                                    val targetPost = post.toPost()
                                    if (post.isVideoPost()) {
                                        videoPost = targetPost
                                    } else {
                                        imagePost = targetPost
                                    }
                                }
                            )
                            // Paging is triggered when the last row is composed, more items exist,
                            // and no load is already running. The effect is keyed on size and
                            // `hasMore`, so it fires once per list length. Example: with 20 items,
                            // row 19 calls `loadMore`; if 20 more arrive, row 39 triggers the next
                            // call.
                            if (index == notifications.lastIndex && hasMore && !isLoadingMore) {
                                LaunchedEffect(notifications.size, hasMore) {
                                    viewModel.loadMore()
                                }
                            }
                        }
                        // While the next page loads, a footer item with a spinner is added after
                        // the last row.
                        if (isLoadingMore) {
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    LoadingIndicator(modifier = Modifier.padding(8.dp), size = 40.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The overlays are composed after the Scaffold in this order, so each later one draws above
    // the earlier ones. Each log line runs on every recomposition while its state is set. Posts
    // opened from the user screen are routed by their own `isVideo` flag.
    userUid?.let { uid ->
        Log.d("NotifyList", "openUser uid=$uid")
        UserDetailScreen(
            userUid = uid,
            onBack = { userUid = null },
            onPostClick = { post -> if (post.isVideo == 1) videoPost = post else imagePost = post },
            onOpenChat = { item -> chatItem = item }
        )
    }
    imagePost?.let { post ->
        Log.d("NotifyList", "openImageDetail pid=${post.id}")
        ImageDetailScreen(post = post, onBack = { imagePost = null })
    }
    videoPost?.let { post ->
        Log.d("NotifyList", "openVideoDetail pid=${post.id}")
        VideoDetailScreen(posts = listOf(post), initialIndex = 0, onBack = { videoPost = null })
    }
    // An `itemType` of exactly "ai_avatar" opens the AI chat screen. Every other type opens the
    // regular chat detail.
    chatItem?.let { item ->
        if (item.itemType == "ai_avatar") {
            AIChatScreen(
                item = item,
                onBack = { chatItem = null }
            )
        } else {
            ChatDetailScreen(
                item = item,
                onBack = { chatItem = null }
            )
        }
    }
}

@Composable
private fun NotificationRow(
    item: NotificationItem,
    action: Int,
    onUserClick: (Long) -> Unit,
    onPostClick: (NotificationPostInfo) -> Unit
) {
    // Keyed on `nid`, this log runs once when the row enters composition, not on each
    // recomposition.
    LaunchedEffect(item.nid) {
        Log.d("NotifyList", "row nid=${item.nid} action=$action isread=${item.isread}")
    }
    // Only an `isread` value of 0 counts as unread, and any other value is drawn as read. Unread
    // rows get a tinted background and an accent border.
    val isUnread = item.isread == 0
    val rowBackground = if (isUnread) ThemeColor.bgt.copy(alpha = 0.9f) else ThemeColor.surface
    val rowBorder = if (isUnread) ThemeColor.accent.copy(alpha = 0.4f) else ThemeColor.font.copy(alpha = 0.06f)
    // The name, id and avatar shown depend on `action`. For likes (2) they come from the first
    // liker, and for comments (4) from the commenter. Each falls back to the notification's own
    // `uname`, `sender` or `avatar`.
    val displayName = item.displayName(action)
    val displayUserId = item.displayUserId(action)
    val displayAvatar = item.displayAvatar(action)
    // A non-positive user id disables the avatar and name clicks and hides the follow button.
    val canOpenProfile = displayUserId > 0
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(rowBackground, shape = RoundedCornerShape(12.dp))
            .border(1.dp, rowBorder, shape = RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = displayAvatar,
                contentDescription = displayName,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(ThemeColor.bgs)
                    .clickable(enabled = canOpenProfile) { onUserClick(displayUserId) },
                contentScale = ContentScale.Crop
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(enabled = canOpenProfile) { onUserClick(displayUserId) }
                )
                Text(
                    text = item.atime.formatNotificationTime(),
                    color = ThemeColor.fontSecondary,
                    fontSize = 11.sp
                )
            }
            // The follow button appears only in the follow list (action 1), and only for a valid
            // user id.
            if (action == 1 && canOpenProfile) {
                TextFollowButton(
                    targetUserId = displayUserId
                )
            }
        }
        // A post preview is shown whenever the notification carries a post, whatever the action.
        item.post?.let { postInfo ->
            Spacer(Modifier.height(12.dp))
            NotificationPostPreview(
                info = postInfo,
                onClick = { onPostClick(postInfo) }
            )
        }
        // The comment text is shown only in the comment list (action 4), even if other actions
        // carry a comment.
        if (action == 4) {
            item.comment?.let { comment ->
                Spacer(Modifier.height(12.dp))
                CommentPreview(text = comment.content)
            }
        }
        // In the mention list (action 3), null mention lists count as empty, and the whole block
        // is skipped when both are empty.
        if (action == 3) {
            val posts = item.aites ?: emptyList()
            val comments = item.aites2 ?: emptyList()
            if (posts.isNotEmpty() || comments.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                AiteUsersView(posts = posts, comments = comments)
            }
        }
    }
}

@Composable
private fun NotificationPostPreview(
    info: NotificationPostInfo,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ThemeColor.bgs)
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail is drawn only for a non-blank `imgsrc`. Without it, the weighted text
        // column takes the freed width.
        info.imgsrc?.takeIf { it.isNotBlank() }?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = info.content.orEmpty(),
                modifier = Modifier
                    .size(width = 60.dp, height = 80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeColor.bgs),
                contentScale = ContentScale.Crop
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // Content is trimmed first. Blank or null content falls back to a video or image
            // label, chosen by `isVideoPost`.
            val text = info.content?.trim().orEmpty().ifBlank { if (info.isVideoPost()) "视频" else "图片" }
            Text(
                text = text,
                color = ThemeColor.fontSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "查看",
            tint = ThemeColor.fontSecondary
        )
    }
}

@Composable
private fun CommentPreview(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.bgs, RoundedCornerShape(8.dp))
            .padding(12.dp),
        color = ThemeColor.fontSecondary,
        fontSize = 13.sp,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun AiteUsersView(
    posts: List<NotificationAiteInfo>,
    comments: List<NotificationAiteInfo>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.bgs, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Post mentions and comment mentions each get their own labelled row, and a row is omitted
        // when its list is empty. Each user is shown as "@" followed by `uname`.
        if (posts.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "帖子中@了：", color = ThemeColor.fontSecondary, fontSize = 11.sp)
                posts.forEach { info ->
                    Text(text = "@${info.uname}", color = ThemeColor.accent, fontSize = 11.sp)
                }
            }
        }
        if (comments.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "评论中@了：", color = ThemeColor.fontSecondary, fontSize = 11.sp)
                comments.forEach { info ->
                    Text(text = "@${info.uname}", color = ThemeColor.accent, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun NotificationEmptyState(
    icon: Int,
    title: String,
    description: String,
    onRetry: (() -> Unit)?
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 60.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UnifiedEmptyStateIcon(modifier = Modifier.size(40.dp))
        Text(
            text = title,
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = description,
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
        // The retry link is added only when a callback is given. The error branch passes
        // `refresh`, and the empty branch passes null.
        if (onRetry != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "重试",
                color = ThemeColor.accent,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onRetry)
            )
        }
    }
}

/**
 * Actions 1 to 4 map to the follow, like, mention and comment titles. Any other value gets a
 * generic title. The three empty-state helpers below follow the same mapping and fallback.
 */
private fun notificationTitle(action: Int): String {
    return when (action) {
        1 -> "新增关注"
        2 -> "赞"
        3 -> "@提醒"
        4 -> "评论"
        else -> "通知"
    }
}

private fun emptyStateTitle(action: Int): String {
    return when (action) {
        1 -> "暂无新关注"
        2 -> "暂无点赞"
        3 -> "暂无@提醒"
        4 -> "暂无评论"
        else -> "暂无通知"
    }
}

private fun emptyStateDescription(action: Int): String {
    return when (action) {
        1 -> "当有人关注你时，会在这里显示"
        2 -> "当有人点赞你的内容时，会在这里显示"
        3 -> "当有人@你时，会在这里显示"
        4 -> "当有人评论你的内容时，会在这里显示"
        else -> "暂无新的通知消息"
    }
}

private fun emptyStateIcon(action: Int): Int {
    return when (action) {
        1 -> R.drawable.ic_follow
        2 -> R.drawable.ic_heart
        3 -> R.drawable.ic_message_badge
        4 -> R.drawable.ic_comments
        else -> R.drawable.ic_message_badge
    }
}

/**
 * Example: for action 2 with an empty `likes` list and a null `uname`, both lookups yield null, so
 * the unknown-user placeholder is returned.
 */
private fun NotificationItem.displayName(action: Int): String {
    return when (action) {
        2 -> likes?.firstOrNull()?.uname ?: uname ?: "未知用户"
        4 -> comment?.uname ?: uname ?: "未知用户"
        else -> uname ?: "未知用户"
    }
}

/**
 * `sender` is the final fallback, so the result is never null. Callers treat values of 0 or below
 * as having no profile.
 */
private fun NotificationItem.displayUserId(action: Int): Long {
    return when (action) {
        2 -> likes?.firstOrNull()?.uid ?: sender
        4 -> comment?.uid ?: sender
        else -> sender
    }
}

/**
 * The avatar is looked up the same way as the name and id. The result can still be null when every
 * source is null.
 */
private fun NotificationItem.displayAvatar(action: Int): String? {
    return when (action) {
        2 -> likes?.firstOrNull()?.avatar ?: avatar
        4 -> comment?.avatar ?: avatar
        else -> avatar
    }
}

/**
 * Any one of three signals marks a post as video. Example: `viosrc` set to "", `ptype` 1 and
 * `isvio` 0 give an image post, while a non-blank `viosrc` alone makes it video.
 */
private fun NotificationPostInfo.isVideoPost(): Boolean {
    return !viosrc.isNullOrBlank() || ptype == 2 || isvio == 1
}

/**
 * This builds a minimal Post for the detail screens. Counts, the like flag and
 * the time are all zeroed. Null strings become empty. images holds the single image, or null when
 * there is none.
 */
private fun NotificationPostInfo.toPost(): Post {
    val images = if (!imgsrc.isNullOrBlank()) listOf(ImageInfo(src = imgsrc)) else null
    // `id` and `authorId` are copied from `pid` and `uid` unchanged. `videoUrl` may stay null,
    // unlike the string fields that go through `orEmpty`.
    return Post(
        id = pid,
        content = content.orEmpty(),
        coverImage = imgsrc.orEmpty(),
        images = images,
        videoUrl = viosrc,
        isVideo = if (isVideoPost()) 1 else 0,
        likeCount = 0,
        commentCount = 0,
        authorId = uid,
        authorName = uname.orEmpty(),
        authorAvatar = avatar.orEmpty(),
        isLike = 0,
        createTime = 0L
    )
}

/**
 * A null or blank input gives an empty string, and a non-numeric string is returned unchanged.
 */
private fun String?.formatNotificationTime(): String {
    if (isNullOrBlank()) return ""
    val timestamp = toLongOrNull() ?: return this
    // 10位以内按秒级时间戳处理
    val millis = if (timestamp <= 10_000_000_000L) timestamp * 1000 else timestamp
    // Both calendars use the default time zone and locale, so "same day" and "one day earlier" are
    // judged by the device's local calendar days.
    val now = Calendar.getInstance()
    val target = Calendar.getInstance().apply { timeInMillis = millis }
    // A same-day time is shown as HH:mm. If the year matches and the day of year is exactly one
    // less, for example now on day 100 and the target on day 99, the yesterday label is used.
    // Every other case is shown as MM/dd.
    return when {
        now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR) ->
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(target.time)
        now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) - target.get(Calendar.DAY_OF_YEAR) == 1 ->
            "昨天"
        else -> SimpleDateFormat("MM/dd", Locale.getDefault()).format(target.time)
    }
}

/**
 * This wraps the shared loading indicator and applies the given size on top of the caller's
 * modifier.
 */
@Composable
private fun LoadingIndicator(modifier: Modifier = Modifier, size: Dp) {
    TyLoadingIndicator(modifier = modifier.size(size))
}
