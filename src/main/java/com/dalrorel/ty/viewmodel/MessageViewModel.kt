/*
 * Builds the message home screen's state from three sources: the unified session list, the
 * interaction counts and the content entries. loadInitial shows the cached list first and then
 * calls refresh. refresh fetches the list and the counts, saves both back to the cache and then
 * calls loadEntries. WebSocket messages and the session refresh bus run refresh again, and the
 * published-content bus runs loadEntries again. Read events zero unread counts locally, with no
 * network call. latestIds holds the newest ids from the last entries load, so that markEntryViewed
 * can record them as seen.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.ChatReadEventBus
import com.dalrorel.ty.data.ChatWebSocketManager
import com.dalrorel.ty.data.MessageListCacheManager
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.PublishedContentEntryKind
import com.dalrorel.ty.data.PublishedContentEntryStateStore
import com.dalrorel.ty.data.PublishedContentRefreshBus
import com.dalrorel.ty.data.SystemNotificationFilter
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.NotifyCounts
import com.dalrorel.ty.data.api.UnifiedMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 消息首页：统一会话列表（私聊、群聊、AI 助手）、互动通知计数，以及系统通知、行程、活动、车辆提醒四个内容入口。
 * 先显示缓存，再从网络刷新；WebSocket 推来的计数和新消息、已读事件与刷新信号都会更新列表。
 */
class MessageViewModel : ViewModel() {
    internal val apiService: ApiService = DalrorelApplication.apiService

    private val _items = MutableStateFlow<List<UnifiedMessageItem>>(emptyList())
    val items: StateFlow<List<UnifiedMessageItem>> = _items.asStateFlow()

    private val _notifyCounts = MutableStateFlow(NotifyCounts())
    val notifyCounts: StateFlow<NotifyCounts> = _notifyCounts.asStateFlow()

    private val _entries = MutableStateFlow<List<UnifiedMessageItem>>(emptyList())
    val entries: StateFlow<List<UnifiedMessageItem>> = _entries.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Keyed by each entry's itemType. It stays empty until the first loadEntries succeeds, so
     * marking an entry before then records 0.
     */
    private var latestIds: Map<String, Long> = emptyMap()

    /** 四个内容入口（未发布时为 null）及各自最新的发布 id，键为入口的 itemType。 */
    data class PublishedContentEntriesResult(
        val items: List<UnifiedMessageItem?>,
        val latestIds: Map<String, Long>
    )

    /** 一个内容入口的快照；latestRequestId 只有行程入口使用（共同编辑申请）。 */
    data class PublishedContentEntrySnapshot(
        val item: UnifiedMessageItem?,
        val latestPublishedId: Long = 0L,
        val latestRequestId: Long = 0L
    )

    init {
        // Connecting here means the count and message collectors below listen on a live socket
        // from the moment the view model is created.
        ChatWebSocketManager.ensureConnected()
        viewModelScope.launch { ChatWebSocketManager.notifyCounts.collect { _notifyCounts.value = it } }
        // Any incoming message fetches the whole first page again rather than patching one row.
        viewModelScope.launch { ChatWebSocketManager.incomingMessages.collect { refresh() } }
        viewModelScope.launch { MessageSessionRefreshBus.events.collect { refresh() } }
        viewModelScope.launch { PublishedContentRefreshBus.events.collect { loadEntries() } }
        viewModelScope.launch {
            // 聊天页退出时标记已读：对应会话的未读数清零
            ChatReadEventBus.readEvents.collect { event ->
                _items.value = _items.value.map { item ->
                    val matches = (event.teamId != null && item.teamId == event.teamId && item.itemType == "group_chat") ||
                        (event.sessionId != null && item.sessionId == event.sessionId) ||
                        (event.teamId == null && event.toUid != null && item.toUid == event.toUid)
                    // A group read matches only group_chat rows, by teamId. A sessionId matches a
                    // row of any type. A read without a teamId matches private rows by toUid.
                    if (matches) item.copy(unreadCount = 0) else item
                }
            }
        }
    }

    fun loadInitial() {
        // The cache is read only while the list is empty, so a view model that already holds items
        // skips it.
        if (_items.value.isEmpty()) {
            MessageListCacheManager.loadCache()?.let { cached ->
                _items.value = sortItems(cached.items)
                cached.counts?.let { _notifyCounts.value = it }
            }
        }
        // The full-screen spinner shows only when neither memory nor the cache had items;
        // refresh's finally clears it.
        _isLoading.value = _items.value.isEmpty()
        refresh()
    }

    fun refresh() {
        // While signed out, nothing is fetched and the current list stays as it is.
        if (!UserSession.isLoggedIn()) return
        viewModelScope.launch {
            _isRefreshing.value = true
            _errorMessage.value = null
            try {
                // Only the first 50 sessions are fetched, and they replace the list rather than
                // merging into it.
                val response = apiService.getUnifiedMessageList(page = 1, size = 50)
                val data = response.data
                if (response.isSuccess && data != null) {
                    _items.value = sortItems(data.items)
                } else {
                    _errorMessage.value = response.message
                }
                // A failing counts call is swallowed, so it never overwrites the list's error
                // message; the counts then keep their previous value.
                runCatching { apiService.getNotifyCounts() }.getOrNull()?.data?.let { _notifyCounts.value = it }
                // Saved even when the list call reported an error, in which case the previous
                // items are written back to the cache.
                MessageListCacheManager.saveCache(_items.value, _notifyCounts.value)
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "加载失败"
            } finally {
                _isLoading.value = false
                _isRefreshing.value = false
            }
            // Placed after the try, so the entries reload even after a failed refresh.
            loadEntries()
        }
    }

    fun loadEntries() {
        val userId = UserSession.currentUserId ?: return
        viewModelScope.launch {
            // A failed load leaves both the entries and latestIds unchanged.
            runCatching { loadPublishedContentEntries(userId) }.getOrNull()?.let { result ->
                latestIds = result.latestIds
                _entries.value = result.items.filterNotNull()
            }
        }
    }

    /** 打开内容入口后记下已看到的最新 id，入口的红点随之消失。 */
    fun markEntryViewed(itemType: String) {
        val userId = UserSession.currentUserId ?: return
        // The trip entry covers two kinds, plans and edit requests, so both are marked as seen.
        // The notification entries have no stored mark and only lose their badge locally.
        val kinds = when (itemType) {
            PublishedContentEntryKind.TRIP.itemType -> listOf(PublishedContentEntryKind.TRIP, PublishedContentEntryKind.TRIP_REQUEST)
            PublishedContentEntryKind.ACTIVITY.itemType -> listOf(PublishedContentEntryKind.ACTIVITY)
            else -> emptyList()
        }
        kinds.forEach { kind ->
            PublishedContentEntryStateStore.markViewed(kind, userId, latestIds[kind.itemType] ?: 0L)
        }
        _entries.value = _entries.value.map { if (it.itemType == itemType) it.copy(unreadCount = 0) else it }
    }

    internal suspend fun loadSystemNotificationPublishedContentEntry(): PublishedContentEntrySnapshot =
        loadNotificationEntry("system_notification", "系统通知", SystemNotificationFilter.ALL)

    internal suspend fun loadVehicleAlertPublishedContentEntry(): PublishedContentEntrySnapshot =
        loadNotificationEntry("vehicle_alert_entry", "车辆提醒", SystemNotificationFilter.VEHICLE_ALERTS)

    private suspend fun loadNotificationEntry(
        itemType: String,
        title: String,
        filter: SystemNotificationFilter
    ): PublishedContentEntrySnapshot = runCatching {
        // The single row of the readStatus 0 query supplies the title and the id shown. The badge
        // number is the total of the readStatus 1 query; its size is 1 because only the total is
        // used.
        val latest = apiService.getSystemNotifications(page = 1, size = 1, readStatus = 0, notificationType = filter.notificationTypeParameter)
            .data?.data?.firstOrNull()
        val unread = apiService.getSystemNotifications(page = 1, size = 1, readStatus = 1, notificationType = filter.notificationTypeParameter)
            .data?.total ?: 0
        // If either call fails, getOrElse returns an entry with no text and no badge, so the entry
        // row is never dropped.
        PublishedContentEntrySnapshot(entryItem(itemType, title, latest?.title, unread), latest?.id ?: 0L)
    }.getOrElse { PublishedContentEntrySnapshot(entryItem(itemType, title, null, 0)) }

    internal suspend fun loadTripPublishedContentEntry(userId: Long): PublishedContentEntrySnapshot = runCatching {
        val latestPlan = fetchPublicTripPlans().data?.list?.maxByOrNull { it.id }
        // The inner runCatching keeps a failed request fetch from losing the plan; requestId then
        // falls back to 0.
        val latestRequest = runCatching { apiService.getTripEditRequests(page = 1, size = 20, type = "all") }
            .getOrNull()?.data?.list?.maxByOrNull { it.id }
        val planId = latestPlan?.id ?: 0L
        val requestId = latestRequest?.id ?: 0L
        // The badge is 1 or 0, never a count. Example: the last seen plan is 40 and the last seen
        // request is 7. A newest plan of 42 gives a badge of 1, even while the newest request is
        // still 7.
        val unread = planId > PublishedContentEntryStateStore.getLastSeenPublishedId(PublishedContentEntryKind.TRIP, userId) ||
            requestId > PublishedContentEntryStateStore.getLastSeenPublishedId(PublishedContentEntryKind.TRIP_REQUEST, userId)
        PublishedContentEntrySnapshot(
            entryItem(PublishedContentEntryKind.TRIP.itemType, "行程动态", latestPlan?.title, if (unread) 1 else 0),
            planId,
            requestId
        )
    }.getOrElse { PublishedContentEntrySnapshot(entryItem(PublishedContentEntryKind.TRIP.itemType, "行程动态", null, 0)) }

    internal suspend fun loadActivityPublishedContentEntry(userId: Long, cacheBust: String): PublishedContentEntrySnapshot = runCatching {
        // The newest activity is picked by aid among the first 20 returned; cacheBust is passed
        // straight through to the call.
        val latest = apiService.getActiveList(page = 1, size = 20, cacheBust = cacheBust).data?.maxByOrNull { it.aid }
        val latestId = latest?.aid ?: 0L
        val unread = latestId > PublishedContentEntryStateStore.getLastSeenPublishedId(PublishedContentEntryKind.ACTIVITY, userId)
        PublishedContentEntrySnapshot(
            entryItem(PublishedContentEntryKind.ACTIVITY.itemType, "活动动态", latest?.title, if (unread) 1 else 0),
            latestId
        )
    }.getOrElse { PublishedContentEntrySnapshot(entryItem(PublishedContentEntryKind.ACTIVITY.itemType, "活动动态", null, 0)) }

    /**
     * The id equals itemType, so each entry kind forms one row, and markEntryViewed finds that row
     * by its type.
     */
    private fun entryItem(itemType: String, title: String, latestTitle: String?, unread: Int) = UnifiedMessageItem(
        id = itemType, itemType = itemType, name = title, avatar = null, lastMessage = latestTitle.orEmpty(),
        lastMessageTime = 0L, unreadCount = unread, isPinned = false, pinOrder = 0, isOnline = false,
        aiAvatarId = null, conversationId = null, sessionId = null, toUid = null, teamId = null, memberCount = null
    )

    // 置顶会话在前（按 pinOrder），其余按最后一条消息时间倒序
    private fun sortItems(items: List<UnifiedMessageItem>): List<UnifiedMessageItem> =
        items.sortedWith(compareByDescending<UnifiedMessageItem> { it.isPinned }.thenBy { if (it.isPinned) it.pinOrder else 0 }
            .thenByDescending { it.lastMessageTime })
}
