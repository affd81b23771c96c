/*
 * Plays a list of video posts in a full-screen vertical pager, with one ExoPlayer per page and
 * only the current page playing. VideoDetailScreen and VideoListScreen both route into VideoPager,
 * which holds the state shared across pages: the comments-panel position as a pixel Animatable,
 * the overlay kind, the post whose action sheets are open, and a per-post map of comment counts
 * read by both page and panel. Each VideoPage loads its video URL, comment count and like state,
 * tracks zoom and taps, and draws the like, comment and share overlay. Opening comments slides
 * VideoCommentsPanel up from the bottom, and drag, settle and close helpers move that same
 * Animatable and clear the overlay once it is down. Back closes the panel before it leaves the
 * screen.
 */
package com.dalrorel.ty.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.UserNameWithBadge
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.LikeStatusManager
import com.dalrorel.ty.utils.asAvatarUrl

import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 视频详情的浮层面板种类
 */
internal enum class VideoDetailOverlayKind { Comments }

/**
 * 视频详情：竖向翻页播放 posts，从 initialIndex 开始。
 */
@Composable
fun VideoDetailScreen(
    posts: List<Post>,
    initialIndex: Int,
    onBack: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null,
    onHashtagClick: ((String) -> Unit)? = null
) {
    // Both entry points share VideoPager and differ only in the back icon they pass.
    VideoPager(posts, initialIndex, onBack, onUserClick, onHashtagClick, ComposableSingletonsVideoDetailScreen.backIcon)
}

/**
 * 首页视频流：与视频详情同一翻页播放器。
 */
@Composable
fun VideoListScreen(
    posts: List<Post>,
    initialIndex: Int,
    onBack: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null,
    onHashtagClick: ((String) -> Unit)? = null
) {
    VideoPager(posts, initialIndex, onBack, onUserClick, onHashtagClick, ComposableSingletonsVideoListScreen.backIcon)
}

@Composable
private fun VideoPager(
    posts: List<Post>,
    initialIndex: Int,
    onBack: () -> Unit,
    onUserClick: ((Long) -> Unit)?,
    onHashtagClick: ((String) -> Unit)?,
    backIcon: @Composable () -> Unit
) {
    // The start page is clamped into range: with 5 posts and initialIndex 9 it opens on page 4,
    // and with an empty list the range collapses to 0.
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, (posts.size - 1).coerceAtLeast(0))) { posts.size }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val detailOverlayKind = remember { mutableStateOf<VideoDetailOverlayKind?>(null) }
    val sharePost = remember { mutableStateOf<Post?>(null) }
    // A plain map, not state, that hands out one MutableState per post id, so the page and the
    // panel read and write the same count. An entry is seeded from the post's own count the first
    // time its id is seen.
    val commentCounts = remember { mutableMapOf<Long, MutableState<Int>>() }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Panel positions are top offsets in pixels. On a 2000 px tall screen, expanded is 300,
        // default is 700 and closed is 2000, fully below the bottom edge.
        val heightPx = constraints.maxHeight.toFloat()
        val expandedPanelTopPx = heightPx * 0.15f
        val defaultPanelTopPx = heightPx * 0.35f
        val closedPanelTopPx = heightPx
        // Starts at the closed position, so an opened panel rises from below the screen.
        val panelTop = remember { Animatable(closedPanelTopPx) }
        val overlayActive = detailOverlayKind.value != null

        // Back closes an open comments panel first; only with no overlay does it leave the screen.
        BackHandler {
            if (overlayActive) CloseDetailOverlayAction2(scope, panelTop, closedPanelTopPx, detailOverlayKind)() else onBack()
        }
        // Keyed on both the overlay flag and the closed position, so the effect runs again
        // whenever either changes.
        LaunchedEffect(overlayActive, closedPanelTopPx) {
            PanelSnapToClosed(overlayActive, panelTop, closedPanelTopPx).snapClosed()
        }

        // Paging is off while the panel is open, so drags on the panel cannot flip videos and the
        // panel always belongs to the current page. Pages are keyed by post id, which must be
        // unique in posts; page state then follows its post instead of its index.
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !overlayActive,
            key = { posts[it].id }
        ) { page ->
            val post = posts[page]
            // isActive is true only for the current page, and it is what lets that page's player
            // play. Opening comments sets the overlay kind, which composes the panel at the closed
            // position, and then animates it up to the default height.
            VideoPage(
                post = post,
                isActive = page == pagerState.currentPage,
                commentCount = commentCounts.getOrPut(post.id) { mutableStateOf(post.commentCount) },
                onUserClick = onUserClick,
                onHashtagClick = onHashtagClick,
                onOpenComments = {
                    detailOverlayKind.value = VideoDetailOverlayKind.Comments
                    scope.launch { panelTop.animateTo(defaultPanelTopPx) }
                },
                onShare = { sharePost.value = post },
                onBack = onBack,
                backIcon = backIcon
            )
        }

        val currentPost = posts.getOrNull(pagerState.currentPage)
        // The panel is drawn over the pager for the current post only; getOrNull covers an empty
        // list.
        if (detailOverlayKind.value == VideoDetailOverlayKind.Comments && currentPost != null) {
            VideoCommentsPanel(
                post = currentPost,
                commentCount = commentCounts.getOrPut(currentPost.id) { mutableStateOf(currentPost.commentCount) },
                panelTop = panelTop,
                expandedPanelTopPx = expandedPanelTopPx,
                defaultPanelTopPx = defaultPanelTopPx,
                closedPanelTopPx = closedPanelTopPx,
                density = density,
                scope = scope,
                detailOverlayKind = detailOverlayKind,
                onUserClick = onUserClick
            )
        }
    }

    // Deleting the post leaves the screen through onBack, and dismissing every sheet clears
    // sharePost, which removes them.
    sharePost.value?.let { post ->
        PostActionSheets(post = post, onDismiss = { sharePost.value = null }, onDeleted = onBack, onEdited = {})
    }
}

/**
 * One pager page: a PlayerView without controls under a full-screen gesture layer, a double-tap
 * heart, and either the info overlay or, in fullscreen mode, a single exit button. States keyed on
 * post.id start over when the page shows another post, and the player is created per post and
 * plays only while isActive.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VideoPage(
    post: Post,
    isActive: Boolean,
    commentCount: MutableState<Int>,
    onUserClick: ((Long) -> Unit)?,
    onHashtagClick: ((String) -> Unit)?,
    onOpenComments: () -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit
) {
    val context = LocalContext.current
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Starts from the URL in the post and may be replaced by fetchVideoUrl. A blank value is
    // skipped by the media effect below.
    val actualVideoUrl = remember(post.id) { mutableStateOf(post.videoUrl.orEmpty()) }
    val isLiked = remember(post.id) { mutableStateOf(post.isLike == 1) }
    val likeCount = remember(post.id) { mutableStateOf(post.likeCount) }
    val shareCount = remember(post.id) { mutableStateOf(post.shareCount) }
    val showLikeAnimation = remember { mutableStateOf(false) }
    val showDoubleTapLike = remember { mutableStateOf(false) }
    val likeAnimationScale = remember { mutableStateOf(0f) }
    val isVideoReady = remember { mutableStateOf(false) }
    val totalDurationMs = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val videoScale = remember { mutableFloatStateOf(1f) }
    val videoOffset = remember { mutableStateOf(Offset.Zero) }
    val isFullscreenMode = remember { mutableStateOf(false) }
    val videoViewportSize = remember { mutableStateOf(IntSize.Zero) }
    val commentText = remember { mutableStateOf("") }
    val isEditing = remember { mutableStateOf(false) }

    // The three requests run one after another in this order. They are cancelled if the page
    // leaves composition or its post changes.
    LaunchedEffect(post.id) {
        fetchVideoUrl(apiService, post, actualVideoUrl)
        fetchCommentCount(apiService, post, commentCount)
        fetchPostDetailLikeState(apiService, post, isLiked, likeCount, shareCount)
    }
    DisposableEffect(post.id) {
        // Like changes arrive here for any post; only those for this post id update the heart and
        // count, so this page follows likes made elsewhere.
        val receiver = LikeStatusManager.registerListener(context) { postId, liked, count ->
            if (postId == post.id) {
                setIsLiked(isLiked, liked)
                setLikeCount(likeCount, count)
            }
        }
        // The returned value is the effect's cleanup, run when the post changes or the page leaves
        // composition.
        LikeReceiverDisposable(context, receiver)
    }
    val exoPlayer = remember(post.id) {
        // REPEAT_MODE_ONE loops the single video.
        ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE }
    }
    DisposableEffect(exoPlayer) {
        // The listener copies readiness, duration and playing state from the player into Compose
        // state, and PlayerDisposable is the cleanup for this player.
        exoPlayer.addListener(VideoPageListener(exoPlayer, isVideoReady, totalDurationMs, isPlaying, null))
        PlayerDisposable(exoPlayer)
    }
    // Runs again whenever the URL changes, so a URL fetched after the first composition replaces
    // the initial one; a blank URL leaves the player without media.
    LaunchedEffect(actualVideoUrl.value) {
        if (actualVideoUrl.value.isNotBlank()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(actualVideoUrl.value))
            exoPlayer.prepare()
        }
    }
    // Neighbouring pages keep a prepared player but stay paused, and becoming current starts
    // playback as soon as the media is ready.
    LaunchedEffect(isActive) { exoPlayer.playWhenReady = isActive }
    LaunchedEffect(showLikeAnimation.value) {
        if (showLikeAnimation.value) resetLikeAnimation(showLikeAnimation)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // useController is false, which hides the built-in controls; taps are handled by the layer
        // above instead.
        AndroidView(
            factory = { viewContext -> PlayerView(viewContext).apply { player = exoPlayer; useController = false } },
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { videoViewportSize.value = it }
                .graphicsLayer {
                    scaleX = videoScale.floatValue
                    scaleY = videoScale.floatValue
                    translationX = videoOffset.value.x
                    translationY = videoOffset.value.y
                }
        )
        // Gestures sit on a layer over the player view: pinch zooms, a tap pauses, a double tap likes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(post.id) {
                    // Both detectors restart when the post id changes, so their handlers do not
                    // keep a previous post's state.
                    awaitEachGesture { trackVideoGesture(videoScale, videoOffset, isFullscreenMode, videoViewportSize) }
                }
                .pointerInput(post.id) {
                    // A single tap toggles playback straight on the player, and the listener then
                    // updates isPlaying. A double tap always shows the heart and hands its scale
                    // and visibility to animateLikeScale, even when the post is already liked.
                    detectTapGestures(
                        onTap = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                        onDoubleTap = {
                            showDoubleTapLike.value = true
                            scope.launch { animateLikeScale(likeAnimationScale, showDoubleTapLike) }
                            // A double tap only ever likes; it never takes a like back.
                            if (!isLiked(isLiked)) {
                                scope.launch { toggleLikeFromDoubleTap(apiService, post, context, isLiked, likeCount) }
                            }
                        }
                    )
                }
        )
        // Drawn at the centre while showDoubleTapLike is set, scaled by likeAnimationScale.
        if (showDoubleTapLike.value) {
            Icon(
                painter = painterResource(R.drawable.ic_heart),
                contentDescription = null,
                tint = Color.Red,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(96.dp)
                    .graphicsLayer {
                        scaleX = likeAnimationScale.value
                        scaleY = likeAnimationScale.value
                    }
            )
        }

        // Fullscreen mode hides the whole info overlay. Leaving it also resets zoom and pan, so
        // the video returns to its unscaled place.
        if (isFullscreenMode.value) {
            IconButton(
                onClick = {
                    isFullscreenMode.value = false
                    videoScale.floatValue = 1f
                    videoOffset.value = Offset.Zero
                },
                modifier = Modifier.statusBarsPadding().padding(8.dp),
                content = ComposableSingletonsVideoDetailScreen.exitFullscreenIcon
            )
        } else {
            VideoPageOverlay(
                post, scope, isLiked, likeCount, shareCount, commentCount, showLikeAnimation, commentText, isEditing,
                onUserClick, onHashtagClick, onOpenComments, onShare, onBack, backIcon
            )
        }
    }
}

/**
 * Back button, author, like / comment / share column, post text and the inline comment bar over
 * the video.
 */
@Composable
private fun BoxScope.VideoPageOverlay(
    post: Post,
    scope: CoroutineScope,
    isLiked: MutableState<Boolean>,
    likeCount: MutableState<Int>,
    shareCount: MutableState<Int>,
    commentCount: MutableState<Int>,
    showLikeAnimation: MutableState<Boolean>,
    commentText: MutableState<String>,
    isEditing: MutableState<Boolean>,
    onUserClick: ((Long) -> Unit)?,
    onHashtagClick: ((String) -> Unit)?,
    onOpenComments: () -> Unit,
    onShare: () -> Unit,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit
) {
    val context = LocalContext.current
    val apiService = DalrorelApplication.apiService
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // statusBarsPadding keeps the back button below the status bar.
    IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(8.dp), content = backIcon)

    // The action column sits 120dp above the bottom on the right. The text column below keeps 80dp
    // of end padding, which leaves room for it.
    Column(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 12.dp, bottom = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        AsyncImage(
            model = post.authorAvatar.asAvatarUrl(),
            contentDescription = post.authorName,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color.DarkGray)
                .clickable { onUserClick?.invoke(post.authorId) }
        )
        // The filled heart follows isLiked, and scale 1.2 is applied while showLikeAnimation is
        // set.
        VideoAction(
            icon = if (isLiked(isLiked)) R.drawable.ic_heart else R.drawable.ic_heart_off,
            label = "点赞",
            count = likeCount(likeCount),
            scale = if (showLikeAnimation.value) 1.2f else 1f
        ) {
            // The toggle finishes before the check, so the bump animation plays only when the
            // result is liked and never after an unlike.
            scope.launch {
                toggleLikeRequest(post, apiService, context, isLiked, likeCount)
                if (isLiked(isLiked)) setShowLikeAnimation(showLikeAnimation, true)
            }
        }
        // Comment and share counts read the shared holders, so changes from the panel show here at
        // once.
        VideoAction(icon = R.drawable.ic_comment, label = "评论", count = commentCount.value, onClick = onOpenComments)
        VideoAction(icon = R.drawable.ic_share, label = "分享", count = shareCount.value, onClick = onShare)
    }

    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(start = 16.dp, end = 80.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        UserNameWithBadge(
            username = "@${post.authorName}",
            teslaVerified = post.authorIstla,
            companyVerified = post.authorIsCompany,
            onClick = { onUserClick?.invoke(post.authorId) }
        )
        if (post.content.isNotBlank()) {
            InteractivePostText(
                text = post.content,
                post = post,
                color = Color.White,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 3,
                onUserClick = onUserClick,
                onHashtagClick = onHashtagClick
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.15f))
                .padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any edit sets isEditing. The placeholder is drawn beneath the text only while the
            // field is empty.
            BasicTextField(
                value = commentText.value,
                onValueChange = {
                    commentText.value = it
                    isEditing.value = true
                },
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                singleLine = true,
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box {
                        if (commentText.value.isEmpty()) ComposableSingletonsVideoDetailScreen.commentPlaceholder()
                        inner()
                    }
                }
            )
            // Send is enabled only for non-blank text.
            TextButton(
                onClick = {
                    // After the send, focus and keyboard (views) are handled on the main thread.
                    scope.launch(Dispatchers.Main) {
                        submitComment(apiService, post, focusManager, keyboardController, commentText, isEditing, commentCount)
                    }
                },
                enabled = commentText.value.isNotBlank(),
                content = ComposableSingletonsVideoDetailScreen.sendLabel
            )
        }
    }
}

/**
 * A tappable icon with its count below. scale enlarges the icon through graphicsLayer without
 * changing its layout size.
 */
@Composable
private fun VideoAction(icon: Int, label: String, count: Int, scale: Float = 1f, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            tint = Color.White,
            modifier = Modifier
                .size(32.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
        )
        Text(text = count.toString(), color = Color.White, fontSize = 12.sp)
    }
}

/**
 * A bottom panel drawn by hand: its top follows panelTop and its height is the distance down to
 * the closed position, so the bottom edge stays on the screen bottom. The handle and the header
 * row both drag and settle it. It loads the post's comments and hands list, reply, paging and
 * focus state to CommentItemsContent and to the send logic.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun VideoCommentsPanel(
    post: Post,
    commentCount: MutableState<Int>,
    panelTop: Animatable<Float, AnimationVector1D>,
    expandedPanelTopPx: Float,
    defaultPanelTopPx: Float,
    closedPanelTopPx: Float,
    density: Density,
    scope: CoroutineScope,
    detailOverlayKind: MutableState<VideoDetailOverlayKind?>,
    onUserClick: ((Long) -> Unit)?
) {
    val apiService = DalrorelApplication.apiService
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // List, reply and paging state are keyed on post.id and start over for a new post. The sending
    // and focus flags below are not keyed and carry over.
    val comments = remember(post.id) { mutableStateOf<List<Comment>>(emptyList()) }
    val expandedComments = remember(post.id) { mutableStateMapOf<Long, Boolean>() }
    val cachedReplies = remember(post.id) { mutableStateMapOf<Long, List<CommentReply>>() }
    val loadingReplies = remember(post.id) { mutableStateMapOf<Long, Boolean>() }
    val activeReplyTarget = remember(post.id) { mutableStateOf<CommentReplyTarget?>(null) }
    val isLoading = remember(post.id) { mutableStateOf(false) }
    val hasMore = remember(post.id) { mutableStateOf(true) }
    val page = remember(post.id) { mutableStateOf(1) }
    val isInitialLoading = remember(post.id) { mutableStateOf(true) }
    val commentText = remember(post.id) { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }
    val isInputFocused = remember { mutableStateOf(false) }
    val keyboardCaptureMode = remember { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }
    val clearFocusRequester = remember { FocusRequester() }
    // Every count change goes through the shared holder, so the page's comment button shows the
    // same number as the header.
    val onCommentCountChanged: (Int) -> Unit = { setCommentCount(commentCount, it) }

    LaunchedEffect(post.id) {
        // The first load starts when the panel opens for a post. The same paging holders go to the
        // list content below, so later loads continue from them.
        loadComments(scope, isLoading, hasMore, apiService, post.id, page, comments, isInitialLoading, onCommentCountChanged)
    }
    LaunchedEffect(isInitialLoading.value) {
        // Whenever an initial load begins again, the reply cache is emptied, so replies are
        // fetched fresh for the reloaded list.
        if (isInitialLoading.value) cachedReplies.clear()
    }

    // Example: on a 2000 px screen with panelTop at 700, the panel is offset 700 px and is 1300 px
    // tall; at 2000 the height clamps to 0. Being focusable lets clearFocusRequester take focus
    // off the input.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, panelTop.value.roundToInt()) }
            .height(with(density) { (closedPanelTopPx - panelTop.value).coerceAtLeast(0f).toDp() })
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(ThemeColor.bg)
            .focusRequester(clearFocusRequester)
            .focusable()
    ) {
        // A 20dp drag handle: dragging moves the panel and releasing settles it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .draggable(
                    state = rememberDraggableState(DragOverlayPanelAction(scope, panelTop, expandedPanelTopPx, closedPanelTopPx)),
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        SettleOverlayPanelAction(panelTop, defaultPanelTopPx, density, closedPanelTopPx, expandedPanelTopPx, scope, detailOverlayKind)()
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(ThemeColor.fontt))
        }
        // The header row is a second drag area with its own drag and settle actions, built from
        // the same positions and overlay state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .draggable(
                    state = rememberDraggableState(DragOverlayPanelAction2(scope, panelTop, expandedPanelTopPx, closedPanelTopPx)),
                    orientation = Orientation.Vertical,
                    onDragStopped = {
                        SettleOverlayPanelAction2(panelTop, defaultPanelTopPx, density, closedPanelTopPx, expandedPanelTopPx, scope, detailOverlayKind)()
                    }
                )
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${commentCount.value}条评论",
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = CloseDetailOverlayAction(scope, panelTop, closedPanelTopPx, detailOverlayKind),
                modifier = Modifier.clip(CircleShape).background(ThemeColor.fontt.copy(alpha = 0.5f)).size(28.dp),
                content = ComposableSingletonsVideoDetailScreen.closeIcon
            )
        }
        val list = comments.value
        val itemContent = CommentItemsContent(
            list, expandedComments, cachedReplies, loadingReplies, activeReplyTarget, view, keyboardController,
            focusManager, { userId -> onUserClick?.invoke(userId) }, scope, apiService, isLoading, hasMore, page,
            post.id, comments, onCommentCountChanged, isInitialLoading, inputFocusRequester, clearFocusRequester
        )
        // CommentListBody covers the initial-loading and empty cases; otherwise the list fills the
        // space above the input bar.
        CommentListBody(isInitialLoading = isInitialLoading.value, isEmpty = list.isEmpty(), modifier = Modifier.weight(1f)) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Items are keyed by comment id, which must be unique in the list.
                items(count = list.size, key = CommentItemsKey({ (it as Comment).id }, list)) { index -> itemContent.invoke(this, index) }
            }
        }
        // The placeholder follows the reply target. Sending receives the text, reply target, list,
        // paging and focus holders shared with the list content above.
        CommentInputBar(
            text = commentText,
            placeholder = replyHint(activeReplyTarget.value),
            isSending = isSendingComment.value,
            focusRequester = inputFocusRequester,
            onFocusChanged = { isInputFocused.value = it },
            onSend = {
                sendComment(
                    scope, commentText, isSendingComment, activeReplyTarget, comments, focusManager, keyboardController,
                    view, isInputFocused, keyboardCaptureMode, clearFocusRequester, apiService, post.id, expandedComments,
                    isLoading, hasMore, page, isInitialLoading
                )
            }
        )
    }
}

/**
 * Animates the panel down out of sight, then clears the overlay.
 */
internal fun closeDetailOverlay(
    scope: CoroutineScope,
    panelTop: Animatable<Float, AnimationVector1D>,
    closedPanelTopPx: Float,
    detailOverlayKind: MutableState<VideoDetailOverlayKind?>
) {
    // The kind is cleared only after the animation ends. The panel is composed only while the kind
    // is Comments, so clearing it first would remove the panel at once, with no slide.
    scope.launch {
        panelTop.animateTo(closedPanelTopPx)
        detailOverlayKind.value = null
    }
}

/**
 * Moves the panel with the finger, kept between the expanded and closed positions.
 */
internal fun dragOverlayPanel(
    scope: CoroutineScope,
    panelTop: Animatable<Float, AnimationVector1D>,
    expandedPanelTopPx: Float,
    closedPanelTopPx: Float,
    delta: Float
) {
    scope.launch {
        // A positive delta moves the panel down. Example: with expanded 300 and closed 2000, a top
        // of 320 and a delta of -50 snaps to 300, and a top of 1990 and a delta of 40 snaps to
        // 2000.
        panelTop.snapTo((panelTop.value + delta).coerceIn(expandedPanelTopPx, closedPanelTopPx))
    }
}

/**
 * On release the panel settles at the nearest of expanded, default and closed; dragged more than
 * 80dp below the default position it closes and clears the overlay.
 */
internal fun settleOverlayPanel(
    panelTop: Animatable<Float, AnimationVector1D>,
    defaultPanelTopPx: Float,
    density: Density,
    closedPanelTopPx: Float,
    expandedPanelTopPx: Float,
    scope: CoroutineScope,
    detailOverlayKind: MutableState<VideoDetailOverlayKind?>
) {
    // Example: at density 2.5 the threshold is 200 px. With expanded 300 and default 700, a
    // release at 950 closes, one at 450 expands because it is below the 500 midpoint, and one at
    // 800 returns to default.
    val closeThreshold = with(density) { 80.dp.toPx() }
    val top = panelTop.value
    val target = when {
        top > defaultPanelTopPx + closeThreshold -> closedPanelTopPx
        top < (expandedPanelTopPx + defaultPanelTopPx) / 2f -> expandedPanelTopPx
        else -> defaultPanelTopPx
    }
    // Closing goes through closeDetailOverlay, so the overlay kind is cleared after the slide
    // ends.
    if (target == closedPanelTopPx) {
        closeDetailOverlay(scope, panelTop, closedPanelTopPx, detailOverlayKind)
    } else {
        scope.launch { panelTop.animateTo(target) }
    }
}

/**
 * Keeps a zoomed video inside its viewport: the pan may reach at most (scale - 1) / 2 of the size
 * on each axis.
 */
internal fun clampVideoOffset(viewportSize: IntSize, offset: Offset, scale: Float): Offset {
    // Example: a 1080 x 1920 viewport at scale 2 allows ±540 horizontally and ±960 vertically, so
    // (700, -100) becomes (540, -100). At scale 1 both limits are 0 and the offset is held at
    // zero.
    val maxX = (scale - 1f) * viewportSize.width / 2f
    val maxY = (scale - 1f) * viewportSize.height / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * These one-line accessors read or write a MutableState passed in, letting helper code change page
 * state it does not own.
 */
internal fun setActualVideoUrl(state: MutableState<String>, value: String) { state.value = value }

internal fun actualVideoUrl(state: MutableState<String>): String = state.value

internal fun setCommentCount(state: MutableState<Int>, value: Int) { state.value = value }

internal fun setIsLiked(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setLikeCount(state: MutableState<Int>, value: Int) { state.value = value }

internal fun setShareCount(state: MutableState<Int>, value: Int) { state.value = value }

internal fun isLiked(state: MutableState<Boolean>): Boolean = state.value

internal fun likeCount(state: MutableState<Int>): Int = state.value

internal fun setShowLikeAnimation(state: MutableState<Boolean>, value: Boolean) { state.value = value }
