/*
 * Shows one post's comments in a bottom sheet with an input bar. CommentListSheet holds all list,
 * paging, reply and focus state as Compose state and passes it into plain top-level functions.
 * loadComments fetches pages into the list, and loadAllReplies fills a reply cache kept per
 * comment. sendComment posts through postCommentOrReply and then reloads from page 1. Focus moves
 * between the input and the sheet's own focusable column through focusReplyInput and
 * dismissKeyboard. openUserDetail closes the sheet before handing a user id to the caller.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import com.dalrorel.ty.data.model.EmptyResponse
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Comments are requested 20 per page. A page that returns fewer than 20 marks the end of the list.
 */
private const val COMMENT_PAGE_SIZE = 20
/**
 * Lower bound on how many replies loadAllReplies asks for in its single request.
 */
private const val REPLY_PAGE_SIZE = 50

/**
 * 帖子评论列表弹层：分页加载评论、展开回复、回复评论或回复，点击用户时关闭弹层再打开用户主页。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun CommentListSheet(
    postId: Long,
    onDismiss: () -> Unit,
    onUserClick: ((Long) -> Unit)? = null
) {
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holds the comments shown so far. Page 1 replaces this list, and later pages append only ids
    // that are not yet present.
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    // Keyed by comment id. sendComment clears it after a successful post, so no comment keeps an
    // expanded entry across the reload.
    val expandedComments = remember { mutableStateMapOf<Long, Boolean>() }
    // Holds the replies fetched by loadAllReplies, keyed by comment id. It is emptied whenever a
    // reload starts.
    val cachedReplies = remember { mutableStateMapOf<Long, List<CommentReply>>() }
    // A flag per comment that stops a second reply fetch for the same comment while one is already
    // running.
    val loadingReplies = remember { mutableStateMapOf<Long, Boolean>() }
    val isLoading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    // The next page to request. loadComments advances it only after a successful response.
    val page = remember { mutableStateOf(1) }
    // True until the first load ends, and set again by sendComment before its reload. While it is
    // true, the body shows a spinner instead of the list.
    val isInitialLoading = remember { mutableStateOf(true) }
    // Null means the input posts a top-level comment. Otherwise it names the comment or reply
    // being answered, and it drives the input's hint.
    val activeReplyTarget = remember { mutableStateOf<CommentReplyTarget?>(null) }
    val keyboardCaptureMode = remember { mutableStateOf(false) }
    val isInputFocused = remember { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }
    // Attached to the sheet's focusable column, which gives dismissKeyboard a place to move focus
    // when it pulls focus out of the input.
    val clearFocusRequester = remember { FocusRequester() }
    val commentText = remember { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }

    // Keyed on postId, so opening the sheet for another post starts a fresh load.
    LaunchedEffect(postId) {
        loadInitialComments(scope, isLoading, hasMore, apiService, postId, page, comments, isInitialLoading)
    }
    // A reload starts from page 1, so replies fetched for the old list are dropped with it.
    LaunchedEffect(isInitialLoading.value) {
        if (isInitialLoading.value) cachedReplies.clear()
    }
    // Keyed on postId, so the effect is disposed and created again when the post changes, and
    // disposed when the sheet leaves the composition.
    DisposableEffect(postId) { CommentListSheetDisposable() }

    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg
    ) {
        // The column takes three quarters of the available height. Because it is focusable and
        // carries clearFocusRequester, it is where focus goes when the keyboard is dismissed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .focusRequester(clearFocusRequester)
                .focusable()
        ) {
            Text(
                text = "评论",
                color = ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 8.dp)
            )
            // The list is read once per composition, so the empty check, the item count and the
            // item keys all see the same list.
            val list = comments.value
            val itemContent = CommentListSheetItemContent(
                list, expandedComments, cachedReplies, loadingReplies, view, keyboardController, focusManager,
                onUserClick, onDismiss, scope, apiService, postId, activeReplyTarget, keyboardCaptureMode,
                isInputFocused, inputFocusRequester, clearFocusRequester, comments, hasMore, isLoading, page,
                isInitialLoading
            )
            CommentListBody(
                isInitialLoading = isInitialLoading.value,
                isEmpty = list.isEmpty(),
                modifier = Modifier.weight(1f)
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Items are keyed by comment id, so when a reload or a new page changes the
                    // list, rows keep their identity by comment rather than by position.
                    items(count = list.size, key = { list[it].id }) { index -> itemContent.invoke(this, index) }
                }
            }
            // The hint follows activeReplyTarget, so choosing a comment or reply to answer changes
            // the placeholder at once.
            CommentInputBar(
                text = commentText,
                placeholder = replyHint(activeReplyTarget.value),
                isSending = isSendingComment.value,
                focusRequester = inputFocusRequester,
                onFocusChanged = { isInputFocused.value = it },
                onSend = SendCommentClick(
                    scope, commentText, isSendingComment, activeReplyTarget, comments, focusManager,
                    keyboardController, view, isInputFocused, keyboardCaptureMode, clearFocusRequester, apiService,
                    postId, expandedComments, isLoading, hasMore, page, isInitialLoading
                )
            )
        }
    }
}

/**
 * 评论区主体：首次加载中显示加载动画，没有评论时显示提示，否则显示列表。
 */
@Composable
internal fun CommentListBody(
    isInitialLoading: Boolean,
    isEmpty: Boolean,
    modifier: Modifier = Modifier,
    list: @Composable () -> Unit
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The spinner takes priority over the empty hint, so an empty list during the first load
        // never shows the no-comments text.
        when {
            isInitialLoading -> TyLoadingIndicator(modifier = Modifier.size(24.dp), color = ThemeColor.fontSecondary)
            isEmpty -> Text(text = "暂无评论，快来抢沙发吧", color = ThemeColor.fontt, fontSize = 14.sp)
            else -> list()
        }
    }
}

/**
 * 评论输入栏；空白内容时发送不可点。
 */
@Composable
internal fun CommentInputBar(
    text: MutableState<String>,
    placeholder: String,
    isSending: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ThemeColor.bg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(ThemeColor.bgs)
                .padding(horizontal = 14.dp, vertical = 9.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { onFocusChanged(it.isFocused) },
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder shows only while the text is fully empty. A field holding
                    // only spaces hides the placeholder, yet sending stays disabled.
                    if (text.value.isEmpty()) Text(text = placeholder, color = ThemeColor.fontt, fontSize = 14.sp)
                    innerTextField()
                }
            }
        )
        // Sending is enabled only when no send is running and the text contains a non-space
        // character, which matches the trim check in sendComment. The label turns the accent color
        // on the same non-blank condition.
        Text(
            text = if (isSending) "发送中..." else "发送",
            color = if (text.value.isNotBlank()) ThemeColor.accent else ThemeColor.fontt,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(start = 12.dp)
                .clickable(enabled = !isSending && text.value.isNotBlank(), onClick = onSend)
        )
    }
}

/**
 * Builds the input hint from the user name of the comment or reply being answered, or gives a
 * general prompt when there is no target.
 */
internal fun replyHint(target: CommentReplyTarget?): String = when (target) {
    is CommentReplyTarget.CommentTarget -> "回复 @${target.comment.userName}"
    is CommentReplyTarget.ReplyTarget -> "回复 @${target.reply.userName}"
    null -> "说点什么…"
}

/**
 * 一条评论及其回复预览，超过两条回复时可展开或收起。
 */
@Composable
internal fun CommentThreadItem(
    comment: Comment,
    allReplies: List<CommentReply>,
    displayReplies: List<CommentReply>,
    totalReplies: Int,
    isExpanded: Boolean,
    isLoadingMore: Boolean,
    onCommentClick: () -> Unit,
    onUserClick: (Long) -> Unit,
    onReplyToReply: (CommentReply) -> Unit,
    onReplyUserClick: (Long) -> Unit,
    onToggleMore: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        CommentRow(
            avatar = comment.userAvatar,
            name = comment.userName,
            content = comment.content,
            time = comment.createTime,
            avatarSize = 34,
            onClick = onCommentClick,
            onUserClick = { onUserClick(comment.userId) }
        )
        Column(
            modifier = Modifier.padding(start = 44.dp, top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Only the replies the caller chose to show are drawn here; allReplies is used just
            // for the count below.
            displayReplies.forEach { reply ->
                CommentRow(
                    avatar = reply.userAvatar,
                    name = reply.userName,
                    content = reply.content,
                    time = reply.createTime,
                    avatarSize = 24,
                    onClick = { onReplyToReply(reply) },
                    onUserClick = { onReplyUserClick(reply.userId) }
                )
            }
            // Takes the larger of the server count and the cached list, so a low totalReplies does
            // not hide replies already fetched. For example, totalReplies 1 with 4 cached gives 4.
            val total = maxOf(totalReplies, allReplies.size)
            if (total > 2) {
                // The toggle appears only when there are more than two replies. With 5 in total
                // and 2 shown it reads 展开3条回复. While a fetch runs, it shows the loading text and
                // ignores taps.
                Text(
                    text = when {
                        isLoadingMore -> "加载中..."
                        isExpanded -> "收起回复"
                        else -> "展开${total - displayReplies.size}条回复"
                    },
                    color = ThemeColor.fontt,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(enabled = !isLoadingMore, onClick = onToggleMore)
                )
            }
        }
    }
}

@Composable
private fun CommentRow(
    avatar: String,
    name: String,
    content: String,
    time: String,
    avatarSize: Int,
    onClick: () -> Unit,
    onUserClick: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AsyncImage(
            model = avatar.asAvatarUrl(),
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(avatarSize.dp)
                .clip(CircleShape)
                .background(ThemeColor.bgs)
                .clickable(onClick = onUserClick)
        )
        // Taps on the text column go to onClick. The name carries its own clickable inside the
        // column's, so a tap on the name opens the user, just as a tap on the avatar does.
        Column(modifier = Modifier.weight(1f).clickable(onClick = onClick)) {
            Text(
                text = name,
                color = ThemeColor.fontt,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onUserClick)
            )
            Text(text = content, color = ThemeColor.font, fontSize = 14.sp)
            Text(text = time, color = ThemeColor.fontt.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

/**
 * Loads the next page of comments into [comments]; page 1 replaces the list. Does nothing while a
 * load runs or when no page is left.
 */
internal fun loadComments(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    apiService: ApiService,
    postId: Long,
    page: MutableState<Int>,
    comments: MutableState<List<Comment>>,
    isInitialLoading: MutableState<Boolean>,
    onCommentCountChanged: ((Int) -> Unit)? = null
) {
    // Allows only one request in flight, and stops paging once a short page has been seen.
    if (isLoading.value || !hasMore.value) return
    isLoading.value = true
    scope.launch {
        try {
            // The page number is read when the request is built and advanced only after a success,
            // so a failed page is requested again on the next call.
            val response = apiService.getComments(postId, "1", "0", page.value, COMMENT_PAGE_SIZE)
            if (response.isSuccess) {
                val fetched = response.data.orEmpty()
                // Later pages add only items whose id is not already in the list, so any overlap
                // between pages does not produce duplicate rows.
                comments.value = if (page.value == 1) fetched else comments.value + fetched.filter { new -> comments.value.none { it.id == new.id } }
                // A full page of 20 keeps hasMore true and costs one more request, which may come
                // back empty. A page of 13 items ends paging.
                hasMore.value = fetched.size >= COMMENT_PAGE_SIZE
                page.value += 1
                // The reported count adds the number of loaded comments to their reply counts. For
                // example, 3 comments with replyCount 2, null and 5 give 3 + 7 = 10.
                onCommentCountChanged?.invoke(comments.value.size + comments.value.sumOf { it.replyCount ?: 0 })
            } else {
                println("❌ 评论加载失败: ${response.message}")
            }
        } catch (e: Exception) {
            println("❌ 评论加载失败: ${e.message}")
        } finally {
            // Runs on success, failure and exception alike. The spinner then always gives way to
            // the list or the empty hint, and later calls are not blocked.
            isLoading.value = false
            isInitialLoading.value = false
        }
    }
}

/**
 * Fetches every reply of [comment] into [cachedReplies], once at a time per comment.
 */
internal fun loadAllReplies(
    loadingReplies: SnapshotStateMap<Long, Boolean>,
    scope: CoroutineScope,
    apiService: ApiService,
    cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    comment: Comment
) {
    // The flag is set before the coroutine starts, so a second tap during the fetch returns here.
    if (loadingReplies[comment.id] == true) return
    loadingReplies[comment.id] = true
    scope.launch {
        try {
            // All replies are requested as one page. The size is the comment's replyCount, but
            // never less than 50: a comment with 80 replies asks for 80, and one with 3 asks for
            // 50.
            val response = apiService.getCommentReplies(comment.id, 0L, 1, maxOf(comment.replyCount ?: 0, REPLY_PAGE_SIZE))
            if (response.isSuccess) {
                // A failed response leaves the cache unchanged, so any replies already stored for
                // this comment remain.
                cachedReplies[comment.id] = response.data.orEmpty()
            }
        } catch (e: Exception) {
            println("❌ 回复加载失败: ${e.message}")
        } finally {
            // Cleared in finally, so an exception cannot leave the comment stuck in its loading
            // state.
            loadingReplies[comment.id] = false
        }
    }
}

/**
 * Posts [text] as a comment on the post, or as a reply to the target's comment or reply.
 */
internal suspend fun postCommentOrReply(
    apiService: ApiService,
    postId: Long,
    target: CommentReplyTarget?,
    text: String
): ApiResponse<EmptyResponse>? = runCatching {
    // Any exception thrown by the call is caught by runCatching and turned into null, which
    // callers treat as a failure. A comment target passes the comment id in all three id slots
    // with 1. A reply target passes the parent comment id twice and then the reply id, with 2.
    when (target) {
        null -> apiService.postComment(postId, "1", text)
        is CommentReplyTarget.CommentTarget ->
            apiService.postCommentReply(postId, "1", target.comment.id, target.comment.id, target.comment.id, 1, text, "")
        is CommentReplyTarget.ReplyTarget ->
            apiService.postCommentReply(postId, "1", target.parentComment.id, target.parentComment.id, target.reply.id, 2, text, "")
    }
}.getOrNull()

/**
 * Sends the typed text as a comment or reply; blank text is not sent. On success the input is
 * cleared and the comments reload from the first page.
 */
internal fun sendComment(
    scope: CoroutineScope,
    commentText: MutableState<String>,
    isSendingComment: MutableState<Boolean>,
    activeReplyTarget: MutableState<CommentReplyTarget?>,
    comments: MutableState<List<Comment>>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    view: View,
    isInputFocused: MutableState<Boolean>,
    keyboardCaptureMode: MutableState<Boolean>,
    clearFocusRequester: FocusRequester,
    apiService: ApiService,
    postId: Long,
    expandedComments: SnapshotStateMap<Long, Boolean>,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    isInitialLoading: MutableState<Boolean>
) {
    // The trimmed text is what gets posted, so leading and trailing spaces never reach the
    // request.
    val text = commentText.value.trim()
    if (text.isEmpty() || isSendingComment.value) return
    // A signed-out user is sent to login, and the typed text stays in the input.
    if (!UserSession.isLoggedIn) {
        LoginCoordinator.login()
        return
    }
    isSendingComment.value = true
    // The target is read before the coroutine starts, so the post goes to the comment or reply
    // that was chosen when the user tapped send.
    val target = activeReplyTarget.value
    // After the send, focus and keyboard (views) are handled on the main thread.
    scope.launch(Dispatchers.Main) {
        val response = postCommentOrReply(apiService, postId, target, text)
        // Cleared before the result is checked, so the send button works again after both success
        // and failure.
        isSendingComment.value = false
        if (response?.isSuccess == true) {
            commentText.value = ""
            activeReplyTarget.value = null
            isInputFocused.value = false
            keyboardCaptureMode.value = false
            dismissKeyboard(focusManager, keyboardController, view, clearFocusRequester)
            // loadComments returns at once while another load is in flight, so this waits until
            // isLoading turns false. Without the wait, the reload from page 1 would be skipped.
            while (isLoading.value) snapshotFlow { isLoading.value }.first { !it }
            // Resetting this state makes the reload replace the list from page 1. Setting
            // isInitialLoading also shows the spinner and, through the effect in CommentListSheet,
            // empties the reply cache.
            expandedComments.clear()
            page.value = 1
            hasMore.value = true
            isInitialLoading.value = true
            loadComments(scope, isLoading, hasMore, apiService, postId, page, comments, isInitialLoading)
        } else {
            // On failure the text and the target are kept, so the user can send again. The
            // server's message is shown when there is one.
            NotificationManager.showError("发送失败", response?.message ?: "评论发送失败")
        }
    }
}

/**
 * Closes the keyboard and the sheet, then opens the user.
 */
internal fun openUserDetail(
    onUserClick: ((Long) -> Unit)?,
    view: View,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    isInputFocused: MutableState<Boolean>,
    keyboardCaptureMode: MutableState<Boolean>,
    clearFocusRequester: FocusRequester,
    onDismiss: () -> Unit,
    userId: Long
) {
    // Keyboard, focus and input flags are all reset before onDismiss, so no input state remains
    // when the sheet closes.
    dismissKeyboard(focusManager, keyboardController, view, clearFocusRequester)
    isInputFocused.value = false
    keyboardCaptureMode.value = false
    onDismiss()
    // The sheet is asked to close before the user id is passed on. When onUserClick is null, the
    // sheet only closes.
    onUserClick?.invoke(userId)
}

/**
 * Moves focus into the reply input once the view has laid out the new hint, and opens the keyboard.
 */
internal fun focusReplyInput(
    view: View,
    keyboardController: SoftwareKeyboardController?,
    inputFocusRequester: FocusRequester
) {
    // Both steps run inside the posted runnable: focus is requested first, then the keyboard is
    // shown.
    view.post {
        inputFocusRequester.requestFocus()
        keyboardController?.show()
    }
}

/**
 * Overload used when a reply target is chosen. It marks the input as focused and in capture mode
 * right away, then defers the focus and keyboard request.
 */
internal fun focusReplyInput(
    view: View,
    keyboardCaptureMode: MutableState<Boolean>,
    isInputFocused: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    inputFocusRequester: FocusRequester
) {
    keyboardCaptureMode.value = true
    isInputFocused.value = true
    focusReplyInput(view, keyboardController, inputFocusRequester)
}

/**
 * Pulls focus out of the input onto [clearFocusRequester]'s container and hides the keyboard.
 */
internal fun dismissKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    view: View,
    clearFocusRequester: FocusRequester
) {
    // Focus first moves to the sheet's focusable column, so the text field loses focus. force =
    // true then clears focus whatever the focused node wants, and hiding the keyboard and clearing
    // the View's focus come last.
    clearFocusRequester.requestFocus()
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    view.clearFocus()
}
