/*
 * Builds the private and group chat screen and the parts it draws: message rows and content cards,
 * invitation cards, the emoji panel, the report dialog and full-screen image and video viewers.
 * ChatDetailScreen gets a ChatDetailViewModel keyed by conversation and sorts its messages newest
 * first. It shows them in a reverse-layout list, so index 0 sits at the bottom and reaching the
 * oldest row asks for more history. A scroll request, from scrollTargetId or from group settings,
 * goes into the ViewModel's scrollToMessageId, then into pendingScrollTargetId; an effect resolves
 * it against the sorted list as a highlight that a later effect clears. Every send, revoke,
 * delete, block, clear and report goes through the ViewModel with notification callbacks.
 */
package com.dalrorel.ty.ui.message

import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.data.api.TripPlanInvitePayload
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.data.GroupJoinSystemMessageHelper
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.share.saveVideoToGallery
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.ChatDetailViewModel
import com.dalrorel.ty.viewmodel.ChatMessageUi
import com.google.gson.Gson
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 私聊 / 群聊页：分页历史、发送文字表情图片视频、撤回删除、卡片消息、WebSocket 实时消息；离开时全部标记已读。
 * [scrollTargetId] 为搜索结果等指定的消息，打开后定位并高亮。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatDetailScreen(
    item: UnifiedMessageItem,
    onBack: () -> Unit,
    scrollTargetId: Long? = null
) {
    // Keyed by item type and id, so each conversation gets its own ViewModel. The factory lambda
    // builds it from this item only when no instance exists yet for that key.
    val viewModel = viewModel(key = "chat_${item.itemType}_${item.id}") { ChatDetailViewModel(item) }
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val isBlocked by viewModel.isBlocked.collectAsState()
    val requestedScrollId by viewModel.scrollToMessageId.collectAsState()
    // A chat counts as a group only with both the group_chat type and a teamId. A group_chat item
    // without a teamId is treated as private, so its more button opens the private menu.
    val isGroup = item.itemType == "group_chat" && item.teamId != null
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Sorting is redone only when the messages list changes. Index 0 is the newest message, which
    // reverseLayout places at the bottom, and messages in the same second fall back to
    // messageOrderKey.
    val sorted = remember(messages) { messages.sortedWith(compareByTimeThenDescending().thenDescendingByOrderKey()) }
    var inputText by remember { mutableStateOf("") }
    var showEmoji by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showBlockDialog by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showGroupSettings by remember { mutableStateOf(false) }
    var fullScreenImage by remember { mutableStateOf<String?>(null) }
    var fullScreenVideo by remember { mutableStateOf<String?>(null) }
    // These four are plain MutableState holders rather than delegated vars because they are passed
    // to helper functions that read and write them.
    val pendingScrollTargetId = remember { mutableStateOf<Long?>(null) }
    val scrollAttempts = remember { mutableStateOf(0) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    // The clearing effect below is keyed on this counter, so changing it cancels any clear still
    // running and starts a new one.
    val highlightSequence = remember { mutableStateOf(0) }
    // Shared failure callback for the ViewModel actions; it shows the given message under a
    // generic failure title.
    val onError: (String) -> Unit = { NotificationManager.showError("操作失败", it) }
    // GetContent yields null when the user backs out, so then nothing is sent. The MIME type comes
    // from the content resolver and may itself be null.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.sendMediaMessage(uri, context.contentResolver.getType(uri), onError)
    }

    // Runs once per conversation: it loads the first page, then the block status.
    LaunchedEffect(item.itemType, item.id) {
        viewModel.loadInitial()
        viewModel.loadBlockStatus()
    }
    // Only a non-null scrollTargetId asks the ViewModel to open that message's surrounding
    // context. If the message cannot be located, a warning is shown.
    LaunchedEffect(scrollTargetId) {
        scrollTargetId?.let { viewModel.openMessageContext(it) { message -> NotificationManager.showWarning("定位失败", message) } }
    }
    // Copies each new id requested by the ViewModel into the pending target that the next effect
    // works on.
    LaunchedEffect(requestedScrollId) { applyScrollTarget(requestedScrollId, pendingScrollTargetId, scrollAttempts) }
    // Restarts whenever the sorted list, the pending target, hasMore or isLoading changes. A
    // target not yet in the list therefore gets another attempt after each page arrives, and the
    // ViewModel and list state are passed along for loading and scrolling.
    LaunchedEffect(sorted, pendingScrollTargetId.value, hasMore, isLoading) {
        scrollToPendingTarget(sorted, viewModel, listState, pendingScrollTargetId, scrollAttempts, highlightSequence, highlightedMessageId, hasMore, isLoading)
    }
    // Runs again for every new highlight sequence value, and the previous delayed clear is
    // cancelled.
    LaunchedEffect(highlightSequence.value) { clearHighlightAfterDelay(highlightedMessageId, highlightSequence) }
    // 新消息到达时回到底部（正在定位某条消息时不动）
    LaunchedEffect(sorted.firstOrNull()?.id) {
        // scrollToItem(0) jumps to the newest message because of reverseLayout. The effect is
        // keyed on the newest id, so loading older pages, which only adds at the end of sorted,
        // does not trigger it.
        if (pendingScrollTargetId.value == null && highlightedMessageId.value == null) listState.scrollToItem(0)
    }
    // Keyed on the conversation, so the dispose step runs when the screen leaves composition or
    // the conversation changes.
    DisposableEffect(item.itemType, item.id) { MarkAllReadOnDispose(viewModel) }
    // While the emoji panel is open, back only closes it; otherwise back falls through to the next
    // handler.
    BackHandler(enabled = showEmoji) { showEmoji = false }

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.chatBg)) {
        TopAppBar(
            title = {
                Text(
                    if (isGroup && (item.memberCount ?: 0) > 0) "${item.name}(${item.memberCount})" else item.name,
                    color = ThemeColor.font, fontSize = 16.sp, maxLines = 1
                )
            },
            navigationIcon = { IconButton(onClick = onBack, content = ChatInputBarSingletons.backArrowIcon) },
            actions = {
                Box {
                    // Groups open the full settings screen instead of the dropdown, so the block,
                    // clear and report items are reachable only in private chats.
                    IconButton(onClick = { if (isGroup) showGroupSettings = true else showMenu = true }, content = ChatInputBarSingletons.moreIcon)
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Each item closes the menu before raising its dialog, so the menu and the
                        // dialog are never shown together.
                        DropdownMenuItem(text = { Text(if (isBlocked) "解除拉黑" else "拉黑") }, onClick = { showMenu = false; showBlockDialog = true })
                        DropdownMenuItem(text = { Text("清空聊天记录") }, onClick = { showMenu = false; showClearDialog = true })
                        DropdownMenuItem(text = { Text("举报") }, onClick = { showMenu = false; showReport = true })
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
        )
        // With reverseLayout, index 0 sits at the bottom and scrolling up moves toward older
        // messages.
        LazyColumn(
            state = listState,
            reverseLayout = true,
            modifier = Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { detectTapToCollapse { showEmoji = false } }
        ) {
            // Message ids are the keys, so sorted must not hold two messages with the same id.
            items(sorted, key = { it.id }) { message ->
                ChatMessageRow(
                    message = message,
                    isGroup = isGroup,
                    highlighted = highlightedMessageId.value == message.id,
                    onOpenImage = { fullScreenImage = it },
                    onOpenVideo = { fullScreenVideo = it },
                    onAction = { action ->
                        when (action) {
                            MessageAction.Revoke -> viewModel.revokeMessage(message, onError)
                            MessageAction.Delete -> viewModel.deleteMessage(message, onError)
                        }
                    }
                )
                // 最早一条出现时加载更早的历史
                if (message.id == sorted.last().id && hasMore && !isLoading) {
                    // Keyed on the oldest id, so each new oldest row asks for at most one more
                    // page while it stays composed. The hasMore and isLoading checks above stop
                    // repeats during a load and after the last page.
                    LaunchedEffect(message.id) { requestLoadMore(viewModel) }
                }
            }
            // The loading row comes after all messages, so with reverseLayout it shows at the top,
            // where older history will appear.
            if (isLoading) item(content = ChatDetailScreenSingletons.chatLoadingRow)
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(ThemeColor.bg).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { showEmoji = !showEmoji }, content = ChatInputBarSingletons.emojiIcon)
            TextField(
                value = inputText,
                onValueChange = { inputText = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("发消息", color = ThemeColor.fontSecondary) },
                maxLines = 4,
                colors = themeFieldColors()
            )
            // Any file type can be picked, and the result goes to the picker callback above.
            IconButton(onClick = { mediaPicker.launch("*/*") }) {
                Icon(Icons.Filled.AddCircle, contentDescription = "图片/视频", tint = ThemeColor.font)
            }
            // Sending is disabled for blank input. The field is cleared right after the text is
            // handed over, without waiting for the result, so a failed send shows an error but
            // leaves the field empty.
            TextButton(
                enabled = inputText.isNotBlank(),
                onClick = {
                    viewModel.sendTextMessage(inputText) { NotificationManager.showError("发送失败", it) }
                    inputText = ""
                }
            ) { Text("发送") }
        }
        if (showEmoji) {
            // A picked emoji is appended to the end of the input, not inserted at the cursor.
            EmojiPanel(onPick = { emoji -> inputText += emoji })
        }
    }

    // Title, text, labels and the confirm action all switch on isBlocked, calling unblockUser or
    // blockUser. The dialog closes before the request finishes, and the outcome appears as a
    // notification.
    if (showBlockDialog) {
        AlertDialog(
            onDismissRequest = { showBlockDialog = false },
            title = if (isBlocked) ChatDetailScreenSingletons.unblockTitle else ChatDetailScreenSingletons.blockTitle,
            text = if (isBlocked) ChatDetailScreenSingletons.unblockMessage else ChatDetailScreenSingletons.blockMessage,
            confirmButton = {
                TextButton(onClick = {
                    showBlockDialog = false
                    if (isBlocked) viewModel.unblockUser(onError) { NotificationManager.showSuccess("已解除拉黑") }
                    else viewModel.blockUser(onError) { NotificationManager.showSuccess("已拉黑") }
                }, content = if (isBlocked) ChatDetailScreenSingletons.confirmLabel2 else ChatDetailScreenSingletons.confirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { showBlockDialog = false }, content = if (isBlocked) ChatDetailScreenSingletons.cancelLabel2 else ChatDetailScreenSingletons.cancelLabel)
            }
        )
    }
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = ChatDetailScreenSingletons.clearTitle,
            text = ChatDetailScreenSingletons.clearMessage,
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    viewModel.clearChatHistory(onError) { NotificationManager.showSuccess("已清空聊天记录") }
                }, content = ChatDetailScreenSingletons.clearButtonLabel)
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }, content = ChatDetailScreenSingletons.cancelLabel3) }
        )
    }
    // The dialog stays open until the ViewModel reports success. On failure only onError runs, so
    // the user can submit again.
    if (showReport) {
        ChatReportDialog(
            onDismiss = { showReport = false },
            onSubmit = { reason, text ->
                viewModel.reportChat(reason.ctype, text, onError) {
                    showReport = false
                    NotificationManager.showSuccess("举报成功")
                }
            }
        )
    }
    // The viewers are drawn after the Column so they cover the chat; setting the URL back to null
    // closes them.
    fullScreenImage?.let { url -> FullScreenImage(url) { fullScreenImage = null } }
    fullScreenVideo?.let { url -> FullScreenVideo(url) { fullScreenVideo = null } }
    if (showGroupSettings) {
        // Settings render only when teamId exists. onLeft also leaves this chat. Opening a message
        // from settings closes them and goes through openMessageContext, the same path
        // scrollTargetId uses.
        item.teamId?.let { teamId ->
            GroupChatSettingsScreen(
                teamId = teamId,
                onBack = { showGroupSettings = false },
                onLeft = { showGroupSettings = false; onBack() },
                onClearHistory = { viewModel.clearGroupChatHistory(onError) { NotificationManager.showSuccess("已清空聊天记录") } },
                onOpenMessage = { messageId -> showGroupSettings = false; viewModel.openMessageContext(messageId) }
            )
        }
    }
}

/**
 * Draws one message. Revoked, pat and group-join messages appear as centred grey text. All others
 * appear as a bubble aligned by direction, with a long-press action menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatMessageRow(
    message: ChatMessageUi,
    isGroup: Boolean,
    highlighted: Boolean,
    onOpenImage: (String) -> Unit,
    onOpenVideo: (String) -> Unit,
    onAction: (MessageAction) -> Unit
) {
    // 撤回、拍一拍、入群提示居中显示
    if (message.isRevoked || message.msgType == 13 || message.msgType == GroupJoinSystemMessageHelper.MESSAGE_TYPE) {
        // A join notice that is not revoked gets its text from the sender fields rather than
        // content; revoked messages always show their stored content.
        val text = if (message.msgType == GroupJoinSystemMessageHelper.MESSAGE_TYPE && !message.isRevoked) {
            GroupJoinSystemMessageHelper.previewText(message.senderId, message.senderName, message.isOutgoing)
        } else {
            message.content
        }
        Text(
            text, color = ThemeColor.fontSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
        )
        // Returning here means system lines get no avatar, bubble or action menu.
        return
    }
    // Menu state is remembered per row, and because rows are keyed by id it stays with its message
    // when the list shifts.
    var showActions by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (highlighted) ThemeColor.accent.copy(alpha = 0.15f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = if (message.isOutgoing) Arrangement.End else Arrangement.Start
    ) {
        // Only incoming messages show the sender avatar, on the leading side.
        if (!message.isOutgoing) {
            AsyncImage(
                model = message.senderAvatar.asAvatarUrl(),
                contentDescription = message.senderName,
                modifier = Modifier.size(36.dp).clip(CircleShape).background(ThemeColor.bgs),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (message.isOutgoing) Alignment.End else Alignment.Start) {
            // The sender name appears only on incoming messages in groups.
            if (isGroup && !message.isOutgoing) {
                Text(message.senderName.orEmpty(), color = ThemeColor.fontSecondary, fontSize = 11.sp)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (message.isOutgoing) ThemeColor.accent.copy(alpha = 0.2f) else ThemeColor.bg)
                    .combinedClickable(
                        onClick = {
                            val media = message.mediaSrc?.let { QiniuUploadManager.getFullFileURL(it) }
                            if (media != null && message.msgType == 2) onOpenImage(media)
                            if (media != null && message.msgType == 3) onOpenVideo(media)
                        },
                        onLongClick = { showActions = true }
                    )
                    .padding(10.dp)
            ) {
                ChatMessageContent(message)
                DropdownMenu(expanded = showActions, onDismissRequest = { showActions = false }) {
                    // Revoke is offered only for outgoing messages, while delete is offered for
                    // every message.
                    if (message.isOutgoing) {
                        DropdownMenuItem(text = { Text("撤回") }, onClick = { showActions = false; onAction(MessageAction.Revoke) })
                    }
                    DropdownMenuItem(text = { Text("删除") }, onClick = { showActions = false; onAction(MessageAction.Delete) })
                }
            }
        }
    }
}

/**
 * Picks one rendering by testing in order: image, video, group invitation JSON, incoming trip
 * invite, post, product, activity card, other card summary, then plain text. The first match wins,
 * so a message with both a postId and an activity id shows as a post card.
 */
@Composable
private fun ChatMessageContent(message: ChatMessageUi) {
    // Blank media paths count as no media, so an image message without a path falls through to the
    // card and text checks.
    val media = message.mediaSrc?.takeIf { it.isNotBlank() }?.let { QiniuUploadManager.getFullFileURL(it) }
    // The three parses are remembered per content string, so recomposition does not repeat them.
    val invitation = remember(message.content) { parseGroupInvitation(message.content) }
    val activityId = remember(message.content) { ChatCardMessageCodec.activityId(message.content) }
    val tripInviteToken = remember(message.content) { ChatCardMessageCodec.tripInviteToken(message.content) }
    when {
        message.msgType == 2 && media != null -> AsyncImage(
            model = media, contentDescription = "[图片]",
            modifier = Modifier.size(160.dp).background(ThemeColor.bgs), contentScale = ContentScale.Crop
        )
        message.msgType == 3 -> Box(Modifier.size(160.dp, 100.dp).background(Color.Black), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.PlayArrow, contentDescription = "[视频]", tint = Color.White)
        }
        invitation != null -> GroupInvitationCard(invitation)
        // Trip invites sent by this user skip the card and fall through to the later checks.
        tripInviteToken != null && !message.isOutgoing -> TripInviteCard(tripInviteToken)
        message.postId > 0L -> ChatCard("帖子", message.content)
        message.prdId > 0L -> ChatCard("商品", message.content)
        activityId != null -> {
            // The title starts as null and is filled by the fetch. Until then, or if the fetch
            // gives null, the card shows the summary text or an empty string.
            var title by remember(activityId) { mutableStateOf<String?>(null) }
            LaunchedEffect(activityId) { title = fetchActivityDetail(activityId.toLong())?.active?.title }
            ChatCard("活动", title ?: ChatCardMessageCodec.summaryText(message.content).orEmpty())
        }
        // All leading and trailing square brackets are trimmed before ChatCard adds its own, so a
        // summary of [Card] shows as [Card], not [[Card]].
        ChatCardMessageCodec.summaryText(message.content) != null ->
            ChatCard(ChatCardMessageCodec.summaryText(message.content)!!.trim('[', ']'), "")
        else -> Text(message.content, color = ThemeColor.font, fontSize = 15.sp)
    }
}

/**
 * A fixed-width card with the kind in brackets, plus up to three lines of text shown only when the
 * text is not blank.
 */
@Composable
private fun ChatCard(kind: String, text: String) {
    Column(Modifier.width(200.dp)) {
        Text("[$kind]", color = ThemeColor.accent, fontSize = 12.sp)
        if (text.isNotBlank()) Text(text, color = ThemeColor.font, fontSize = 14.sp, maxLines = 3)
    }
}

/**
 * Shows a group invitation with reject and join buttons. A status stored in local
 * SharedPreferences overrides inv.status from the message, and any unrecognised value is treated
 * as Pending.
 */
@Composable
private fun GroupInvitationCard(inv: GroupInvitationData) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("group_invitation_status", Context.MODE_PRIVATE) }
    // Remembered per invitation id, so a status written by the accept or reject helper survives
    // recomposition and changes which branch shows.
    val status = remember(inv.invitationId) {
        mutableStateOf(
            when (prefs.getString(groupInvitationStatusKey(inv.invitationId), inv.status)) {
                "accepted" -> GroupInvitationStatus.Accepted
                "rejected" -> GroupInvitationStatus.Rejected
                "expired" -> GroupInvitationStatus.Expired
                else -> GroupInvitationStatus.Pending
            }
        )
    }
    // The team id stored for this invitation, or 0 when none has been saved.
    val joinedTeamId = remember(inv.invitationId) { mutableStateOf(prefs.getLong(groupInvitationTeamIdKey(inv.invitationId), 0L)) }
    val api = DalrorelApplication.apiService
    Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("[群聊邀请]", color = ThemeColor.accent, fontSize = 12.sp)
        Text("${inv.inviterName} 邀请你加入「${inv.teamName}」", color = ThemeColor.font, fontSize = 14.sp)
        when (status.value) {
            GroupInvitationStatus.Pending -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both actions launch on this card's scope, so a request still running is
                // cancelled if the card leaves composition.
                TextButton(onClick = { scope.launch { rejectGroupInvitation(api, inv, prefs, status) } }) { Text("拒绝") }
                Button(onClick = { scope.launch { acceptGroupInvitation(api, inv, prefs, status, joinedTeamId) } }) { Text("加入") }
            }
            GroupInvitationStatus.Accepted -> Text("已加入", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            GroupInvitationStatus.Rejected -> Text("已拒绝", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            GroupInvitationStatus.Expired -> Text("已过期", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
    }
}

/** A trip collaboration invite sent to this user: it loads the invite, and accepting it opens the plan. */
@Composable
private fun TripInviteCard(token: String) {
    val scope = rememberCoroutineScope()
    var invite by remember(token) { mutableStateOf<TripPlanInvitePayload?>(null) }
    val inviteStatus = remember(token) { mutableStateOf(TripInviteStatus.Pending) }
    val isAccepting = remember(token) { mutableStateOf(false) }
    // Loads the invite once per token. A null result marks the invite Failed, and any unrecognised
    // status stays Pending.
    LaunchedEffect(token) {
        invite = tripCollaborationInvite(token)
        inviteStatus.value = when (invite?.status) {
            null -> TripInviteStatus.Failed
            "joined" -> TripInviteStatus.Joined
            "full" -> TripInviteStatus.Full
            "expired" -> TripInviteStatus.Expired
            else -> TripInviteStatus.Pending
        }
    }
    Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("[行程邀请]", color = ThemeColor.accent, fontSize = 12.sp)
        invite?.let { Text("邀请你共同编辑「${it.plan.title}」 ${it.memberCount}/${it.maxMembers}", color = ThemeColor.font, fontSize = 14.sp) }
        when (inviteStatus.value) {
            // Enabled only after the invite has loaded and while no accept is running. isAccepting
            // is set before the launch, so a second tap is ignored.
            TripInviteStatus.Pending -> Button(
                enabled = invite != null && !isAccepting.value,
                onClick = {
                    val payload = invite ?: return@Button
                    isAccepting.value = true
                    val onAccepted: (Long) -> Unit = { PushRouter.openRoute(PushRoute.OpenJourney(it)) }
                    scope.launch { TripInviteAcceptAction(onAccepted, payload.plan.id, token, isAccepting, inviteStatus).accept() }
                }
            ) { Text("加入共同编辑") }
            TripInviteStatus.Joined -> Text("已加入", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            TripInviteStatus.Full -> Text("成员已满", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            TripInviteStatus.Expired -> Text("已过期", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            TripInviteStatus.Failed -> Text("邀请已失效", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
    }
}

private fun parseGroupInvitation(content: String): GroupInvitationData? {
    // A quick check comes first: only content that starts with { after leading whitespace is
    // parsed.
    if (!content.trimStart().startsWith("{")) return null
    // Malformed JSON becomes null through runCatching. A parsed object is kept only if its type is
    // group_invitation and its invitationId is positive.
    return runCatching { Gson().fromJson(content, GroupInvitationData::class.java) }.getOrNull()
        ?.takeIf { it.type == "group_invitation" && it.invitationId > 0L }
}

/**
 * Invitation id 42 gives group_invitation_status_42 here and group_invitation_team_id_42 below;
 * GroupInvitationCard reads both.
 */
internal fun groupInvitationStatusKey(invitationId: Long): String = "group_invitation_status_$invitationId"

internal fun groupInvitationTeamIdKey(invitationId: Long): String = "group_invitation_team_id_$invitationId"

/**
 * 24 emoji, which fill three rows of the 8-column panel.
 */
private val unicodeEmojis = listOf(
    "😀", "😂", "🥰", "😍", "😎", "🤔", "😭", "😡", "👍", "👏", "🙏", "💪",
    "🎉", "❤️", "🔥", "🚗", "⚡", "🌟", "😴", "🤝", "👌", "😅", "😉", "😘"
)

@Composable
private fun EmojiPanel(onPick: (String) -> Unit) {
    // The cast below always holds, because this category is built only from unicodeEmojis wrapped
    // as EmojiItem.Unicode.
    val category = EmojiCategory("表情", unicodeEmojis.map { EmojiItem.Unicode(it) })
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = Modifier.fillMaxWidth().height(200.dp).background(ThemeColor.bg).padding(8.dp)
    ) {
        items(category.items) { emoji ->
            val value = (emoji as EmojiItem.Unicode).value
            Text(value, fontSize = 24.sp, textAlign = TextAlign.Center, modifier = Modifier.clickable { onPick(value) }.padding(6.dp))
        }
    }
}

@Composable
private fun ChatReportDialog(onDismiss: () -> Unit, onSubmit: (ReportReason, String) -> Unit) {
    // The reason defaults to Spam. Submit passes the reason and the optional text as they are, and
    // the dialog does not close itself on submit.
    var reason by remember { mutableStateOf(ReportReason.Spam) }
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ThemeColor.surface, titleContentColor = ThemeColor.font, textContentColor = ThemeColor.font,
        title = { Text("举报") },
        text = {
            Column {
                ReportReason.entries.forEach { option ->
                    Row(Modifier.fillMaxWidth().clickable { reason = option }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == option, onClick = { reason = option })
                        Text(option.title, color = ThemeColor.font)
                    }
                }
                OutlinedTextField(value = text, onValueChange = { text = it }, placeholder = SwapRequestDialogSingletons.supplementHint, colors = themeFieldColors())
            }
        },
        confirmButton = { Button(onClick = { onSubmit(reason, text) }, colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent), content = ChatReportDialogSingletons.submitReportLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = SwapRequestDialogSingletons.cancelLabel) }
    )
}

@Composable
private fun FullScreenImage(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    BackHandler(onBack = onDismiss)
    // A tap anywhere on the background closes the viewer, as do back and the close button.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss)) {
        AsyncImage(model = url, contentDescription = "图片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(16.dp), content = PrepareChainDialogSingletons.closeIconA)
        // The save button is disabled while isSaving is true, so a second save cannot start during
        // the first.
        TextButton(
            enabled = !isSaving.value,
            onClick = { scope.launch { context.saveFullScreenImage(url, isSaving) } },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
        ) { Text("保存", color = Color.White) }
    }
}

@Composable
private fun FullScreenVideo(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val duration = remember { mutableStateOf(0L) }
    val offsetY = remember { Animatable(0f) }
    // A new player is created for each url, and it is configured inside DisposableEffect so the
    // same effect can release it.
    val player = remember(url) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        // The listener is attached before the media item is set and prepared, so it receives the
        // first playback and duration changes; the player and listener are then handed to
        // FullScreenVideoPlayerDisposable for the dispose step.
        val listener = VideoPlayerListener(isPlaying, player, duration)
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        FullScreenVideoPlayerDisposable(player, listener)
    }
    BackHandler(onBack = onDismiss)
    // offsetY is animated by the drag handler and shifts the whole viewer vertically; the handler
    // also receives onDismiss and this scope.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .offset { IntOffset(0, offsetY.value.roundToInt()) }
            .pointerInput(Unit) { fullScreenVideoDragHandler(offsetY, 300f, onDismiss, scope) }
    ) {
        // The factory runs once, binding the PlayerView to the remembered player.
        AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(16.dp), content = PrepareChainDialogSingletons.closeIconB)
        TextButton(
            enabled = !isSaving.value,
            onClick = { scope.launch { saveVideoAfterPermission(context, url, isSaving) } },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
        ) { Text("保存", color = Color.White) }
    }
}

/** 消息列表底部（最早一侧）的加载行。 */
@Composable
internal fun ChatLoadingRow() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        Text("加载中...", color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

/** 聊天记录搜索的占位行。 */
@Composable
internal fun PrivateSearchSkeletonRow() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(ThemeColor.skeletonBackground))
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(120.dp, 12.dp).background(ThemeColor.skeletonBackground))
            Box(Modifier.size(200.dp, 12.dp).background(ThemeColor.skeletonBackground))
        }
    }
}

/** 同一秒内的消息按 id 排序：服务端 id 为数字，本地临时消息以发送毫秒数排在最新。 */
internal fun messageOrderKey(message: ChatMessageUi): Long =
    message.id.removePrefix("local_pat_").removePrefix("local_").toLongOrNull() ?: 0L

/** 下载图片并存入相册；isSaving 在保存期间为 true。 */
internal suspend fun Context.runSaveImage(imageUrl: String, isSaving: MutableState<Boolean>) {
    // Set before any work starts; the finally block below clears it even if saving throws or the
    // coroutine is cancelled.
    isSaving.value = true
    try {
        // Download and decode run on the IO dispatcher. Any exception, or a stream that does not
        // decode, gives null and ends in the failure notice.
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        // A null result from saveBitmapToGallery also counts as failure.
        val saved = bitmap?.let { saveBitmapToGallery(this, it) }
        if (saved != null) NotificationManager.showSuccess("已保存到相册") else NotificationManager.showError("保存失败")
    } finally {
        isSaving.value = false
    }
}

/** 下载视频并存入相册；isSaving 在保存期间为 true。 */
internal suspend fun runSaveVideo(context: Context, videoUrl: String, isSaving: MutableState<Boolean>) {
    isSaving.value = true
    try {
        // The file name uses the current time in milliseconds, so saves made in different
        // milliseconds get different names.
        val saved = saveVideoToGallery(context, videoUrl, "dalrorel_${System.currentTimeMillis()}")
        if (saved != null) NotificationManager.showSuccess("已保存到相册") else NotificationManager.showError("保存失败")
    } finally {
        isSaving.value = false
    }
}
