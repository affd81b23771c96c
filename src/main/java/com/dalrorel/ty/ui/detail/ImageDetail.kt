/*
 * Renders the full-screen detail for an image post: a top bar with the author, an image pager, the
 * post text, a paged comment list and a bottom bar for typing comments and liking. Per-post state
 * is created with remember keyed on post.id, so showing a different post resets it. Two effects
 * load the post detail and the first comment page when the screen opens. A broadcast listener
 * keeps the like state in step with changes made elsewhere. The comment rows, the input bar and
 * the helpers at the end of the file all share the same reply-target, focus and keyboard holders.
 * Sending a comment reloads the list from page 1 and, for a top-level comment, scrolls to the
 * comments.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.share.resolvePostImageUrls
import com.dalrorel.ty.ui.components.TextFollowButton
import com.dalrorel.ty.ui.components.UserNameWithBadge
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.LikeStatusManager
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 图文详情：图片、正文（@ 与 # 可点）、作者与关注、点赞、评论与回复、分享。
 */
@Composable
fun ImageDetailScreen(
    post: Post,
    onBack: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null,
    onHashtagClick: ((String) -> Unit)? = null
) {
    val apiService = DalrorelApplication.apiService
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holders keyed on post.id start over when another post is shown. Those with a bare remember
    // (the sending flag, viewer, share sheet and focus requester) keep their values across posts.
    val postState = remember(post.id) { mutableStateOf(post) }
    val isLiked = remember(post.id) { mutableStateOf(post.isLike == 1) }
    val likeCount = remember(post.id) { mutableStateOf(post.likeCount) }
    val shareCount = remember(post.id) { mutableStateOf(post.shareCount) }
    val comments = remember(post.id) { mutableStateOf<List<Comment>>(emptyList()) }
    // Per-comment maps keyed by comment id: whether replies are expanded, which replies have been
    // fetched, and which comments have a reply fetch in progress.
    val expandedComments = remember(post.id) { mutableStateMapOf<Long, Boolean>() }
    val cachedReplies = remember(post.id) { mutableStateMapOf<Long, List<CommentReply>>() }
    val loadingReplies = remember(post.id) { mutableStateMapOf<Long, Boolean>() }
    val isLoading = remember(post.id) { mutableStateOf(false) }
    val hasMore = remember(post.id) { mutableStateOf(true) }
    // Page of the next comment request, starting at 1; loadComments reads and advances it through
    // this holder.
    val page = remember(post.id) { mutableStateOf(1) }
    val isInitialLoading = remember(post.id) { mutableStateOf(true) }
    val commentCount = remember(post.id) { mutableStateOf(post.commentCount) }
    val activeReplyTarget = remember(post.id) { mutableStateOf<ImageReplyTarget?>(null) }
    val isCommentInputFocused = remember { mutableStateOf(false) }
    val commentInputFocusRequester = remember { FocusRequester() }
    val commentText = remember(post.id) { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val showFullscreenViewer = remember { mutableStateOf(false) }
    val fullscreenStartIndex = remember { mutableStateOf(0) }
    val showShareSheet = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Read from postState rather than the post parameter, so a detail fetch or an edit recomposes
    // the header and text with the newer data.
    val currentPost = postState.value
    val onCommentCountChanged: (Int) -> Unit = { commentCount.value = it }

    // Refreshes the post and its like and share counts from the server, replacing the values the
    // caller passed in.
    LaunchedEffect(post.id) {
        fetchPostDetailAndUpdate(apiService, postState, isLiked, likeCount, shareCount)
    }
    // First comment load. Later pages are started by the footer item inside the list.
    LaunchedEffect(post.id) {
        loadComments(scope, isLoading, hasMore, apiService, post.id, page, comments, isInitialLoading, onCommentCountChanged)
    }
    // Whenever a load that shows the initial placeholder begins, reply caches from the previous
    // list are dropped so expanded rows cannot show replies from before the reload.
    LaunchedEffect(isInitialLoading.value) {
        if (isInitialLoading.value) cachedReplies.clear()
    }
    // Mirrors like changes broadcast from other screens, but only for this post id. The receiver
    // goes to LikeStatusReceiverDisposable as the effect's disposal, which runs when post.id
    // changes or the screen leaves composition.
    DisposableEffect(post.id) {
        val receiver = LikeStatusManager.registerListener(context) { postId, liked, count ->
            if (postId == post.id) {
                isLiked.value = liked
                likeCount.value = count
            }
        }
        LikeStatusReceiverDisposable(context, receiver)
    }
    // System back does the same as the top-left back button.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack, content = `ComposableSingletons$ImageDetailScreenKt`.`lambda$2035926866`)
            AsyncImage(
                model = currentPost.authorAvatar.asAvatarUrl(),
                contentDescription = currentPost.authorName,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(ThemeColor.bgs)
                    .clickable { onUserClick?.invoke(currentPost.authorId) }
            )
            UserNameWithBadge(
                username = currentPost.authorName,
                teslaVerified = currentPost.authorIstla,
                companyVerified = currentPost.authorIsCompany,
                color = ThemeColor.font,
                onClick = { onUserClick?.invoke(currentPost.authorId) },
                modifier = Modifier.weight(1f)
            )
            // The follow button is hidden when the author is the signed-in user.
            if (!UserSession.isMyself(currentPost.authorId)) {
                TextFollowButton(targetUserId = currentPost.authorId)
            }
            Icon(
                painter = painterResource(R.drawable.ic_share),
                contentDescription = "分享",
                tint = ThemeColor.font,
                modifier = Modifier.size(24.dp).clickable { showShareSheet.value = true }
            )
        }

        // The comment list is read once per composition, and the same snapshot drives the item
        // count, the keys and the empty check. The LazyColumn below installs a tap handler with
        // pointerInput(Unit), so the handler is set up once and is not restarted on recomposition.
        val list = comments.value
        // One renderer for every comment row. It shares the expansion and reply caches, the reply
        // target and the input focus requester with the input bar, so choosing a reply in a row
        // changes the bar's placeholder.
        val itemContent = CommentItemContent(
            list, expandedComments, cachedReplies, loadingReplies, scope, keyboardController,
            { userId -> onUserClick?.invoke(userId) }, apiService, activeReplyTarget, isCommentInputFocused,
            commentInputFocusRequester
        )
        // Four items come before the comments (spacer, images, text, comment header), which is
        // where scrollToSentComment lands.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .pointerInput(Unit) { handleDismissKeyboardTaps(focusManager, keyboardController, view, isCommentInputFocused) }
        ) {
            item(content = `ComposableSingletons$ImageDetailScreenKt`.`lambda$28376180`)
            // Renders nothing when the post has no resolvable images.
            item { PostImagePager(currentPost, fullscreenStartIndex, showFullscreenViewer) }
            item {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Text and location each appear only when they are non-blank; an empty post
                    // leaves only the padded column.
                    if (currentPost.content.isNotBlank()) {
                        InteractivePostText(
                            text = currentPost.content,
                            post = currentPost,
                            onUserClick = onUserClick,
                            onHashtagClick = onHashtagClick
                        )
                    }
                    currentPost.location?.takeIf { it.isNotBlank() }?.let {
                        Text(text = it, color = ThemeColor.fontt, fontSize = 12.sp)
                    }
                }
            }
            item {
                Text(
                    text = "共 ${commentCount.value} 条评论",
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // A single placeholder row is shown while the first page loads or when there are no
            // comments.
            if (isInitialLoading.value || list.isEmpty()) {
                item { CommentListBody(isInitialLoading.value, list.isEmpty(), Modifier.padding(24.dp)) {} }
            }
            // Keys are comment ids, so a row's state and scroll position follow its comment across
            // reloads. LazyColumn requires these ids to be unique.
            items(count = list.size, key = { list[it].id }) { index -> itemContent.invoke(this, index) }
            // Load-more footer. It exists only while more pages remain and the list is not empty.
            // Its effect runs when the footer is composed, that is when it scrolls into view, and
            // runs again if page changes while the footer is still on screen.
            if (hasMore.value && list.isNotEmpty()) {
                item {
                    `ComposableSingletons$ImageDetailScreenKt`.`lambda$-2105587930`(this)
                    LaunchedEffect(page.value) {
                        loadComments(scope, isLoading, hasMore, apiService, post.id, page, comments, isInitialLoading, onCommentCountChanged)
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.background(ThemeColor.bg)) {
            CommentInputBar(
                text = commentText,
                placeholder = replyHint(activeReplyTarget.value?.asCommentReplyTarget()),
                isSending = isSending.value,
                focusRequester = commentInputFocusRequester,
                onFocusChanged = { isCommentInputFocused.value = it },
                onSend = {
                    sendImageComment(
                        scope, commentText, isSending, activeReplyTarget, focusManager, keyboardController, view,
                        isCommentInputFocused, post.id, listState
                    ) {
                        // Waits for any page load in flight to finish, so its result cannot land
                        // on top of the reset below.
                        snapshotFlow { isLoading.value }.first { !it }
                        page.value = 1
                        hasMore.value = true
                        expandedComments.clear()
                        cachedReplies.clear()
                        // The placeholder comes back only if the list was empty, so existing
                        // comments stay visible while they reload.
                        isInitialLoading.value = list.isEmpty()
                        loadComments(scope, isLoading, hasMore, apiService, post.id, page, comments, isInitialLoading, onCommentCountChanged)
                        // Returns only once loading is idle again, so the caller's scroll happens
                        // against the reloaded list.
                        snapshotFlow { isLoading.value }.first { !it }
                    }
                },
                modifier = Modifier.weight(1f)
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .clickable { scope.launch { toggleLikeRequest(currentPost, apiService, context, isLiked, likeCount) } }
            ) {
                Icon(
                    painter = painterResource(if (isLiked.value) R.drawable.ic_heart else R.drawable.ic_heart_off),
                    contentDescription = "点赞",
                    tint = if (isLiked.value) Color.Red else ThemeColor.font,
                    modifier = Modifier.size(24.dp)
                )
                Text(text = likeCount.value.toString(), color = ThemeColor.font, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }

    // The viewer opens at the image that was tapped in the pager, via fullscreenStartIndex.
    if (showFullscreenViewer.value) {
        FullscreenImageViewer(resolvePostImageUrls(currentPost), fullscreenStartIndex.value) { showFullscreenViewer.value = false }
    }
    if (showShareSheet.value) {
        // Deleting the post closes this screen. Editing it refetches the detail so the header and
        // text show the saved values.
        PostActionSheets(
            post = currentPost,
            onDismiss = { showShareSheet.value = false },
            onDeleted = onBack,
            onEdited = { scope.launch { fetchPostDetailAndUpdate(apiService, postState, isLiked, likeCount, shareCount) } }
        )
    }
}

@Composable
private fun PostImagePager(
    post: Post,
    fullscreenStartIndex: MutableState<Int>,
    showFullscreenViewer: MutableState<Boolean>
) {
    // Returns early, before any layout, when there are no images.
    val images = resolvePostImageUrls(post)
    if (images.isEmpty()) return
    val pagerState = rememberPagerState { images.size }
    // aspectRatio rejects values that are not positive, so 0, negative values and NaN fall back to
    // 0.75. On a 360dp-wide screen that gives 480dp of height.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(post.getAspectRatio().takeIf { it > 0f } ?: 0.75f)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            AsyncImage(
                model = images[page],
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .background(ThemeColor.bgs)
                    .pointerInput(page) { handleFullscreenTaps(page, fullscreenStartIndex, showFullscreenViewer) }
            )
        }
        // The counter appears only for two or more images. On the second of three images it reads
        // "2/3".
        if (images.size > 1) {
            Text(
                text = "${pagerState.currentPage + 1}/${images.size}",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }
}

@Composable
private fun FullscreenImageViewer(images: List<String>, startIndex: Int, onClose: () -> Unit) {
    // Turning off the platform default width lets the black viewer fill the screen instead of a
    // dialog-sized box.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Clamps the start page into range. For example, with 3 images and startIndex 5 the viewer
        // opens on page 2. With no images the upper bound is raised to 0, so coerceIn(0, 0) does
        // not throw.
        val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0))) { images.size }
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(model = images[page], contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
            IconButton(
                onClick = onClose,
                modifier = Modifier.statusBarsPadding().padding(8.dp),
                content = `ComposableSingletons$ImageDetailScreenKt`.`lambda$1488149889`
            )
        }
    }
}

/**
 * Converts the screen's reply target to the type used by replyHint and postCommentOrReply, keeping
 * the same comment and reply objects.
 */
private fun ImageReplyTarget.asCommentReplyTarget(): CommentReplyTarget = when (this) {
    is ImageReplyTarget.CommentTarget -> CommentReplyTarget.CommentTarget(comment)
    is ImageReplyTarget.ReplyTarget -> CommentReplyTarget.ReplyTarget(parentComment, reply)
}

/**
 * Sends the typed text as a comment or as a reply to the active target; blank text is not sent. A
 * new top-level comment scrolls the list to the first comment.
 */
private fun sendImageComment(
    scope: CoroutineScope,
    commentText: MutableState<String>,
    isSending: MutableState<Boolean>,
    activeReplyTarget: MutableState<ImageReplyTarget?>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    view: View,
    isCommentInputFocused: MutableState<Boolean>,
    postId: Long,
    listState: androidx.compose.foundation.lazy.LazyListState,
    reloadComments: suspend () -> Unit
) {
    val text = commentText.value.trim()
    // A second tap while a send is in flight is ignored.
    if (text.isEmpty() || isSending.value) return
    if (!UserSession.isLoggedIn) {
        // Not logged in: login is started and the typed text stays in the field.
        LoginCoordinator.login()
        return
    }
    // Set before launching, so a tap in the same frame already sees the send as busy.
    isSending.value = true
    // The target is captured now, so changing the reply target during the request does not
    // redirect this comment.
    val target = activeReplyTarget.value
    // After the send, focus and keyboard (views) are handled on the main thread.
    scope.launch(Dispatchers.Main) {
        val response = postCommentOrReply(DalrorelApplication.apiService, postId, target?.asCommentReplyTarget(), text)
        // Cleared on both success and failure, before the result is inspected.
        isSending.value = false
        if (response?.isSuccess == true) {
            commentText.value = ""
            activeReplyTarget.value = null
            dismissKeyboard(focusManager, keyboardController, view, isCommentInputFocused)
            // Awaited, so the list is reloaded before the scroll. Only a new top-level comment (no
            // target) scrolls; replies leave the position alone.
            reloadComments()
            if (target == null) scrollToSentComment(listState)
        } else {
            // Shows the server's message when there is one, otherwise a generic failure text.
            NotificationManager.showError("发送失败", response?.message ?: "评论发送失败")
        }
    }
}

/**
 * Makes [target] the reply target and moves focus into the comment input with the keyboard open.
 */
internal fun activateReplyTarget(
    activeReplyTargetState: MutableState<ImageReplyTarget?>,
    scope: CoroutineScope,
    isCommentInputFocusedState: MutableState<Boolean>,
    commentInputFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    target: ImageReplyTarget
) {
    activeReplyTargetState.value = target
    // The focused flag is set at once; the focus request and the keyboard show run later in a
    // coroutine on scope.
    isCommentInputFocusedState.value = true
    scope.launch {
        commentInputFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

/**
 * Clears focus from the comment input and hides the keyboard.
 */
internal fun dismissKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    view: View,
    isCommentInputFocusedState: MutableState<Boolean>
) {
    // force = true clears focus even if the focused element would otherwise hold on to it.
    // Clearing the View's focus as well covers focus held on the Android view side.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    view.clearFocus()
    isCommentInputFocusedState.value = false
}
