/*
 * Builds the message tab from MessageViewModel flows: notification shortcuts, content entries,
 * custom slot entries and chat sessions. Pull-to-refresh reloads both the view model and the
 * custom slot. Secondary screens are shown while a piece of local state is set, and each one's
 * onBack clears that state, often refreshing the list as well. A pending push route is turned into
 * the same kind of state once and then reported as consumed. Batch sending for admins moves
 * between BatchPage values, and the chosen chat is drawn last, as AIChatScreen or ChatDetailScreen
 * depending on its type.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.ui.active.ActiveDetailScreen
import com.dalrorel.ty.ui.active.ActiveListScreen
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.ChatCardMessageCodec
import com.dalrorel.ty.data.SystemNotificationFilter
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.CustomContentSlotKeys
import com.dalrorel.ty.data.api.NotifyCounts
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.push.PushChatRoute
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.push.SystemNotificationOpenRequest
import com.dalrorel.ty.ui.components.rememberCustomContentSlotState
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.trip.TripPlanNotificationsScreen
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.MessageViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Pages of the admin batch-send flow. The sending and detail pages carry the task id they show,
 * and a null batchPage means the flow is closed.
 */
private sealed class BatchPage {
    data object History : BatchPage()
    data object Create : BatchPage()
    data class Sending(val taskId: Int) : BatchPage()
    data class Detail(val taskId: Int) : BatchPage()
}

/**
 * 消息首页（底部「消息」标签）：会话列表（私聊、群聊、AI 助手，置顶在前、未读角标）、互动通知入口、
 * 系统通知 / 行程 / 活动 / 车辆提醒入口、搜索、创建群聊；管理员可进入批量群发。下拉刷新。
 * [pendingRoute] 为推送或深链要打开的消息页，处理后调用 [onRouteConsumed]。
 */
@Composable
fun MessageScreen(
    pendingRoute: PushRoute? = null,
    onRouteConsumed: () -> Unit = {}
) {
    val viewModel: MessageViewModel = viewModel()
    val items by viewModel.items.collectAsState()
    val entries by viewModel.entries.collectAsState()
    val counts by viewModel.notifyCounts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val scope = rememberCoroutineScope()
    val sessionSlot = rememberCustomContentSlotState(CustomContentSlotKeys.MESSAGE_SESSION_LIST)
    // The chat to open. Session rows, search, push routes and group creation set it, and the chat
    // screen's back action clears it.
    var chatItem by remember { mutableStateOf<UnifiedMessageItem?>(null) }
    // Message id to scroll to when the chat opens. Only search sets it, and leaving a chat detail
    // clears it.
    var chatScrollTarget by remember { mutableStateOf<Long?>(null) }
    var notificationAction by remember { mutableStateOf<Int?>(null) }
    var systemFilter by remember { mutableStateOf<SystemNotificationFilter?>(null) }
    var systemDetail by remember { mutableStateOf<SystemNotificationOpenRequest?>(null) }
    var showSearch by remember { mutableStateOf(false) }
    var showTripNotifications by remember { mutableStateOf(false) }
    var showActiveList by remember { mutableStateOf(false) }
    var selectedActiveId by remember { mutableStateOf<Long?>(null) }
    var showCreateGroup by remember { mutableStateOf(false) }
    var batchPage by remember { mutableStateOf<BatchPage?>(null) }

    // Runs once on entering composition and loads the list and the custom session slot.
    LaunchedEffect(Unit) {
        viewModel.loadInitial()
        sessionSlot.load()
    }
    // A null route returns before onRouteConsumed, so nothing is reported. Any other route is
    // consumed after its state is set, even one this screen ignores.
    LaunchedEffect(pendingRoute) {
        when (val route = pendingRoute ?: return@LaunchedEffect) {
            is PushRoute.OpenChat -> chatItem = route.chat.toMessageItem()
            PushRoute.OpenMessageSearch -> showSearch = true
            is PushRoute.OpenNotification -> notificationAction = route.action
            is PushRoute.OpenSystemMessages -> systemFilter = SystemNotificationFilter.fromParameter(route.filter)
            is PushRoute.OpenSystemNotificationDetail -> systemDetail = route.request
            else -> Unit
        }
        onRouteConsumed()
    }
    // Enabled only while the batch flow is open. Back from the history page closes the flow, and
    // back from create, sending or detail returns to history.
    BackHandler(enabled = batchPage != null) {
        batchPage = when (batchPage) {
            BatchPage.History -> null
            else -> BatchPage.History
        }
    }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        CenterAlignedTopAppBar(
            title = ComposableSingletons_MessageScreenKt.`lambda$804201300`,
            actions = {
                if (UserSession.userInfo?.isAdmin == 1) {
                    IconButton(onClick = { batchPage = BatchPage.History }) {
                        Icon(Icons.Filled.Campaign, contentDescription = "批量群发", tint = ThemeColor.font)
                    }
                }
                IconButton(onClick = { showCreateGroup = true }, content = ComposableSingletons_MessageScreenKt.`lambda$622066918`)
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = ThemeColor.bg)
        )
        // The search bar is a clickable row, not a text field, and tapping it opens the quick
        // search screen.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(18.dp))
                .background(ThemeColor.bgs).clickable { showSearch = true }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ComposableSingletons_MessageScreenKt.`lambda$_896411115`()
            Spacer(Modifier.width(8.dp))
            ComposableSingletons_MessageScreenKt.`lambda$974487183`()
        }
        // Refresh reloads the view model list and, in a separate coroutine, the custom slot. The
        // spinner follows only the view model's isRefreshing.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                viewModel.refresh()
                scope.launch { refreshMessageSession(sessionSlot) }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                item(content = ComposableSingletons_MessageScreenKt.`lambda$_1404345536`)
                item { NotificationShortcuts(counts) { notificationAction = it } }
                // Entry rows are keyed by item type, so each type may appear only once.
                items(entries, key = { "entry_${it.itemType}" }) { entry ->
                    SessionRow(entry, entryIcon = true) {
                        // The entry is marked viewed before its screen opens. Types not matched
                        // below are only marked.
                        viewModel.markEntryViewed(entry.itemType)
                        when (entry.itemType) {
                            // System and vehicle entries open the same notification screen with
                            // different filters.
                            MessageContentEntryKind.SystemNotification.itemType -> systemFilter = SystemNotificationFilter.ALL
                            MessageContentEntryKind.VehicleAlert.itemType -> systemFilter = SystemNotificationFilter.VEHICLE_ALERTS
                            MessageContentEntryKind.Trip.itemType -> showTripNotifications = true
                            MessageContentEntryKind.Activity.itemType -> showActiveList = true
                            else -> Unit
                        }
                    }
                }
                // Flattens every resolved component of the slot into rows, keeping items whose
                // isEnabled is positive. A slot that has not loaded yet gives no rows.
                val customEntries = sessionSlot.slot?.resolvedComponents.orEmpty().flatMap { component ->
                    component.items.filter { it.isEnabled > 0 }.map { CustomMessageSessionEntry(sessionSlot.slotKey, component.id, it) }
                }
                items(customEntries, key = { it.id }) { entry ->
                    CustomSessionRow(entry) {
                        // Badge clearing runs in its own coroutine and routing does not wait for
                        // it. Items without a targetType only clear their badge.
                        scope.launch { clearBadge(entry.slotKey, entry.componentId, entry.item.id) }
                        entry.item.targetType?.let { PushRouter.openDirectTarget(targetType = it, targetId = entry.item.targetId?.toString()) }
                    }
                }
                when {
                    // The placeholder shows only while loading with nothing to show, so a reload
                    // keeps the old rows visible. Session rows are keyed by type and id, so a
                    // private chat and a group chat with the same id stay distinct.
                    isLoading && items.isEmpty() -> item(content = ComposableSingletons_MessageScreenKt.`lambda$945257501`)
                    // When not loading and the list is empty, the empty-state item is shown.
                    items.isEmpty() -> item(content = ComposableSingletons_MessageScreenKt.`lambda$942218789`)
                    else -> items(items, key = { "${it.itemType}_${it.id}" }) { item ->
                        SessionRow(item) { chatItem = item }
                    }
                }
                item(content = ComposableSingletons_MessageScreenKt.`lambda$_1864340378`)
            }
        }
    }

    // After a group is created the list refreshes and the new group opens at once from its id and
    // title.
    if (showCreateGroup) {
        CreateGroupChatSheet(
            onDismiss = { showCreateGroup = false },
            onCreated = { chatId, title ->
                showCreateGroup = false
                viewModel.refresh()
                chatItem = groupChatItem(chatId, title)
            }
        )
    }
    // Opening a hit sets the scroll target before the chat item. showSearch stays true, so search
    // remains composed and is still there when the chat is closed.
    if (showSearch) {
        MessageQuickSearchScreen(
            onBack = { showSearch = false },
            onOpenChat = { item, messageId ->
                chatScrollTarget = messageId
                chatItem = item
            }
        )
    }
    if (showActiveList) {
        ActiveListScreen(onBack = { showActiveList = false }, onActiveClick = { selectedActiveId = it.aid })
    }
    // Activity detail depends only on selectedActiveId, so closing the list does not close an open
    // detail.
    selectedActiveId?.let { activeId -> ActiveDetailScreen(activeId = activeId, onBack = { selectedActiveId = null }) }
    if (showTripNotifications) {
        // Leaving trip notifications reloads only the entries, not the session list.
        TripPlanNotificationsScreen(onBack = { showTripNotifications = false; viewModel.loadEntries() })
    }
    systemFilter?.let { filter ->
        SystemNotificationScreen(
            filter = filter,
            onBack = { systemFilter = null },
            onOpenDetail = { systemDetail = it }
        )
    }
    // A detail can come from the system list or from a push route. Its vehicle map action routes
    // away and closes the detail.
    systemDetail?.let { request ->
        SystemNotificationDetailScreen(
            request = request,
            onBack = { systemDetail = null },
            onVehicleMap = { PushRouter.openDirectTarget("vehicle_map"); systemDetail = null }
        )
    }
    // The action code from a shortcut or push route picks the list. Leaving it calls refresh on
    // the view model.
    notificationAction?.let { action ->
        NotificationListScreen(action = action, onBack = { notificationAction = null; viewModel.refresh() })
    }
    // Back from each batch page returns to history, except history itself, which closes the flow.
    // This matches the BackHandler above.
    when (val page = batchPage) {
        BatchPage.History -> BatchMessageHistoryScreen(
            onBack = { batchPage = null },
            onOpenCreate = { batchPage = BatchPage.Create },
            onOpenDetail = { batchPage = BatchPage.Detail(it) },
            onOpenSending = { batchPage = BatchPage.Sending(it) }
        )
        BatchPage.Create -> BatchMessageCreateScreen(onBack = { batchPage = BatchPage.History }, onCreated = { batchPage = BatchPage.Sending(it) })
        is BatchPage.Sending -> BatchMessageSendingScreen(page.taskId, onBack = { batchPage = BatchPage.History }, onOpenDetail = { batchPage = BatchPage.Detail(it) })
        is BatchPage.Detail -> BatchMessageDetailScreen(page.taskId, onBack = { batchPage = BatchPage.History }, onOpenUser = {})
        null -> Unit
    }
    // itemType decides which chat screen opens: "ai_avatar" opens the AI chat, and every other
    // type opens the chat detail with the optional scroll target.
    chatItem?.let { item ->
        if (item.itemType == "ai_avatar") {
            AIChatScreen(item = item, onBack = { chatItem = null; viewModel.refresh() })
        } else {
            ChatDetailScreen(
                item = item,
                onBack = { chatItem = null; chatScrollTarget = null; viewModel.refresh() },
                scrollTargetId = chatScrollTarget
            )
        }
    }
}

@Composable
private fun NotificationShortcuts(counts: NotifyCounts, onOpen: (Int) -> Unit) {
    // Each shortcut pairs the action code passed to NotificationListScreen with its icon, label
    // and unread count from NotifyCounts. The nested pairs are unpacked below.
    val targets = listOf(
        1 to NotificationTarget(R.drawable.ic_follow, "新增关注") to counts.follows,
        2 to NotificationTarget(R.drawable.ic_heart, "赞") to counts.likes,
        3 to NotificationTarget(R.drawable.ic_message_badge, "@我") to counts.aites,
        4 to NotificationTarget(R.drawable.ic_comments, "评论") to counts.comments
    )
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        targets.forEach { (pair, count) ->
            val (action, target) = pair
            Column(Modifier.clickable { onOpen(action) }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Icon(painterResource(target.iconRes), contentDescription = target.text, tint = ThemeColor.font, modifier = Modifier.size(28.dp))
                    // The badge appears only for a positive count.
                    if (count > 0) UnreadBadge(count, Modifier.align(Alignment.TopEnd))
                }
                Text(target.text, color = ThemeColor.font, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun SessionRow(item: UnifiedMessageItem, entryIcon: Boolean = false, onClick: () -> Unit) {
    // Pinned rows get the secondary background so they stand apart.
    Row(
        Modifier.fillMaxWidth().background(if (item.isPinned) ThemeColor.bgs else ThemeColor.bg)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            // Entry rows show the first character of their name in a colored circle instead of an
            // avatar. An empty name gives an empty circle.
            if (entryIcon) {
                Box(Modifier.size(48.dp).clip(CircleShape).background(ThemeColor.accent), contentAlignment = Alignment.Center) {
                    Text(item.name.take(1), color = ThemeColor.bg, fontSize = 18.sp)
                }
            } else {
                AsyncImage(
                    model = item.avatar.asAvatarUrl(), contentDescription = item.name,
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
                )
            }
            if (item.unreadCount > 0) UnreadBadge(item.unreadCount, Modifier.align(Alignment.TopEnd))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = ThemeColor.font, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                previewText(item), color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // A zero time hides the timestamp, as for items built locally to open a chat.
        if (item.lastMessageTime > 0L) {
            Text(formatSessionTime(item.lastMessageTime), color = ThemeColor.fontSecondary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun CustomSessionRow(entry: CustomMessageSessionEntry, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = entry.item.coverImage, contentDescription = entry.item.title,
            modifier = Modifier.size(48.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.item.title, color = ThemeColor.font, fontSize = 16.sp, maxLines = 1)
            Text(entry.item.summary, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 1)
        }
    }
}

@Composable
private fun UnreadBadge(count: Int, modifier: Modifier) {
    Box(modifier.size(18.dp).clip(CircleShape).background(ThemeColor.accent), contentAlignment = Alignment.Center) {
        // Counts above 99 are capped: 150 shows "99+".
        Text(if (count > 99) "99+" else count.toString(), color = ThemeColor.bg, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
}

/** 会话预览：表情、卡片消息显示摘要，空内容显示入口的默认或空状态文案。 */
private fun previewText(item: UnifiedMessageItem): String {
    // Content entries are recognized by item type. If the preview is blank, the entry shows its
    // default text when it has unread items and its empty text otherwise.
    MessageContentEntryKind.entries.firstOrNull { it.itemType == item.itemType }?.let { kind ->
        return item.lastMessage.ifBlank { if (item.unreadCount > 0) kind.defaultMessage else kind.emptyMessage }
    }
    // Other items try the card summary first. Failing that, emoji tokens are replaced: "hi
    // [jj:smile_1]" becomes "hi [表情]".
    return ChatCardMessageCodec.summaryText(item.lastMessage) ?: item.lastMessage.replace(Regex("\\[jj:[A-Za-z0-9_]+]"), "[表情]")
}

private fun formatSessionTime(seconds: Long): String {
    // Values above 10_000_000_000 are taken as milliseconds and smaller ones as seconds: 5_000
    // becomes 5_000_000 ms, while 20_000_000_000 is used unchanged.
    val millis = if (seconds > 10_000_000_000L) seconds else seconds * 1000
    // Same day is checked by comparing yyyyMMdd strings in the default time zone. New formatters
    // are created on every call.
    val sameDay = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).let { it.format(Date(millis)) == it.format(Date()) }
    // Today shows hour and minute, and other days show month and day, without the year.
    return SimpleDateFormat(if (sameDay) "HH:mm" else "MM/dd", Locale.getDefault()).format(Date(millis))
}

private fun PushChatRoute.toMessageItem(): UnifiedMessageItem {
    // A route with a teamId is a group chat. Otherwise it is private and keyed by its session id.
    val isGroup = teamId != null
    return UnifiedMessageItem(
        id = (teamId ?: sessionId).toString(), itemType = if (isGroup) "group_chat" else "private_chat",
        name = (if (isGroup) teamName else senderName).orEmpty(), avatar = senderAvatar, lastMessage = "", lastMessageTime = 0L,
        unreadCount = 0, isPinned = false, pinOrder = 0, isOnline = false, aiAvatarId = null, conversationId = null,
        sessionId = sessionId, toUid = senderId, teamId = teamId, memberCount = null
    )
}

/**
 * Builds the item for a group just created: teamId is the id, there is no session or peer, and the
 * member count is 1.
 */
private fun groupChatItem(teamId: Long, title: String) = UnifiedMessageItem(
    id = teamId.toString(), itemType = "group_chat", name = title, avatar = null, lastMessage = "", lastMessageTime = 0L,
    unreadCount = 0, isPinned = false, pinOrder = 0, isOnline = false, aiAvatarId = null, conversationId = null,
    sessionId = null, toUid = null, teamId = teamId, memberCount = 1
)

/** 搜索或列表为空时的提示卡片：标题与一行说明。 */
@Composable
internal fun SearchStatusHintCard(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // Both lines are centered and kept 32 dp from the sides.
    Column(modifier.padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = ThemeColor.font, fontSize = 16.sp, textAlign = TextAlign.Center)
        Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** 会话列表首次加载时的占位行。 */
@Composable
internal fun MessageHomeSkeletonList() {
    Column {
        // Six placeholder rows, reusing the search skeleton row.
        repeat(6) { PrivateSearchSkeletonRow() }
    }
}
