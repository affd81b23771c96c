/*
 * Runs a debounced keyword search over chat messages, conversations and contacts, and lists the
 * hits in one scrolling list with a section filter. Each change of the query restarts a keyed
 * effect. That effect waits 300 ms, fetches page 1 of all three sections and replaces the results.
 * When the last message row appears, loadMoreMessages fetches further message pages and appends
 * them to the same state holders. The query, filter and scroll position go to
 * MessageQuickSearchStateStore when the screen leaves composition and are read back on the next
 * entry. Tapping a hit turns it into a UnifiedMessageItem and passes it to the caller, with the
 * message id for message hits.
 */
package com.dalrorel.ty.ui.message

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.ChatSearchContactHit
import com.dalrorel.ty.data.api.ChatSearchConversationHit
import com.dalrorel.ty.data.api.ChatSearchConversationType
import com.dalrorel.ty.data.api.ChatSearchMessageHit
import com.dalrorel.ty.data.api.ChatSearchSectionKind
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Page size for message hits. The first request and every loadMoreMessages request use it, so page
 * numbers mean the same thing in both.
 */
private const val MESSAGE_PAGE_SIZE = 20

/**
 * 消息快捷搜索：按关键词搜索聊天记录、会话和联系人，可按分区筛选，聊天记录分页加载；
 * 离开时保存关键词、筛选与滚动位置，下次打开时恢复。选中结果打开对应聊天（聊天记录定位到该条消息）。
 */
@Composable
fun MessageQuickSearchScreen(
    onBack: () -> Unit,
    onOpenChat: (item: UnifiedMessageItem, messageId: Long?) -> Unit
) {
    // Read once when the screen enters composition, with a default state on the first open. Later
    // recompositions never re-read the store.
    val saved = remember { MessageQuickSearchStateStore.state ?: MessageQuickSearchUiState() }
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Starts scrolled where the last visit ended, using the item index and pixel offset saved in
    // onDispose.
    val listState = rememberLazyListState(saved.firstVisibleItemIndex, saved.firstVisibleItemOffset)
    val query = remember { mutableStateOf(saved.query) }
    // Restores the filter by matching its saved raw value. A null value, or one that matches no
    // entry, gives null, and null means all sections are shown.
    val selectedFilter = remember { mutableStateOf(ChatSearchSectionKind.entries.firstOrNull { it.rawValue == saved.selectedFilterRawValue }) }
    val isSearching = remember { mutableStateOf(false) }
    val isLoadingMoreMessages = remember { mutableStateOf(false) }
    val hasMoreMessages = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Number of the last message page merged in. Each new search resets it to 1, and
    // loadMoreMessages advances it only after a page is accepted.
    val messagePage = remember { mutableStateOf(1) }
    val messageTotal = remember { mutableStateOf(0) }
    val messages = remember { mutableStateOf<List<ChatSearchMessageHit>>(emptyList()) }
    val conversations = remember { mutableStateOf<List<ChatSearchConversationHit>>(emptyList()) }
    val contacts = remember { mutableStateOf<List<ChatSearchContactHit>>(emptyList()) }

    // Keyed on the raw query, so each keystroke cancels the running block, even one still inside
    // delay, and starts a new one. Only a query left unchanged for 300 ms reaches the network.
    LaunchedEffect(query.value) {
        val keyword = query.value.trim()
        // A blank or whitespace-only query clears all three lists at once without sending a
        // request.
        if (keyword.isEmpty()) {
            messages.value = emptyList(); conversations.value = emptyList(); contacts.value = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        isSearching.value = true
        errorMessage.value = null
        try {
            val response = apiService.quickSearchMessages(keyword, 1, MESSAGE_PAGE_SIZE, 20, 20)
            val data = response.data
            // A failed response, or one without data, keeps the previous results on screen and
            // only sets the error text.
            if (response.isSuccess && data != null) {
                messages.value = data.messages.items
                messageTotal.value = data.messages.total
                hasMoreMessages.value = data.messages.hasMore
                // Page 1 is what was just loaded, so the next load-more asks for page 2.
                messagePage.value = 1
                conversations.value = data.conversations.items
                contacts.value = data.contacts.items
            } else {
                errorMessage.value = response.message
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "搜索失败"
        } finally {
            isSearching.value = false
        }
    }
    // Keyed on Unit, so it runs once per stay on screen. onDispose reads the state holders
    // themselves, not copies taken at start, so it saves the latest values.
    DisposableEffect(Unit) {
        onDispose {
            MessageQuickSearchStateStore.state = MessageQuickSearchUiState(
                query = query.value,
                selectedFilterRawValue = selectedFilter.value?.rawValue,
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                firstVisibleItemOffset = listState.firstVisibleItemScrollOffset
            )
        }
    }
    BackHandler(onBack = onBack)

    // Contacts carry no session, so one is created on the server first. Any exception, or a
    // response without data, yields null and shows an error instead of opening a chat.
    val openContact: (ChatSearchContactHit) -> Unit = { contact ->
        scope.launch {
            val session = runCatching { apiService.createChatSession(receiverId = contact.userId).data }.getOrNull()
            if (session == null) {
                NotificationManager.showError("创建会话失败")
            } else {
                // The new session id becomes the item id and the contact's user id becomes toUid.
                // No message id is passed because there is no message to scroll to.
                onOpenChat(chatItem("private_chat", contact.name, contact.avatar, session.id, contact.userId, null), null)
            }
        }
    }
    // True for every section when no filter is chosen, otherwise only for the selected section.
    val show: (ChatSearchSectionKind) -> Boolean = { selectedFilter.value == null || selectedFilter.value == it }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ChatInputBarSingletons.backArrowIcon2)
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("搜索聊天记录、会话、联系人", color = ThemeColor.fontSecondary, fontSize = 14.sp) },
                singleLine = true,
                modifier = Modifier.weight(1f),
                colors = themeFieldColors()
            )
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = selectedFilter.value == null, onClick = { selectedFilter.value = null }, label = { Text("全部") })
            ChatSearchSectionKind.entries.forEach { kind ->
                FilterChip(selected = selectedFilter.value == kind, onClick = { selectedFilter.value = kind }, label = { Text(kind.title) })
            }
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Shows four placeholder rows while a search runs. Old results stay below them until
            // the response replaces them.
            if (isSearching.value) items(4, itemContent = ChatInputBarSingletons.searchSkeletonItem)
            errorMessage.value?.let { item { Text(it, color = ThemeColor.fontSecondary, modifier = Modifier.padding(16.dp)) } }
            // Sections always appear in the order contacts, conversations, messages, whatever the
            // chip order. A header appears only when its list is non-empty and not filtered out.
            if (show(ChatSearchSectionKind.CONTACTS) && contacts.value.isNotEmpty()) {
                item { SectionTitle(ChatSearchSectionKind.CONTACTS.title) }
                // Rows are keyed by stableId so they keep their state as pages are appended.
                // stableId must therefore be unique within each list.
                items(contacts.value, key = { it.stableId }) { contact ->
                    SearchRow(contact.avatar, contact.name, contact.intro.orEmpty()) { openContact(contact) }
                }
            }
            if (show(ChatSearchSectionKind.CONVERSATIONS) && conversations.value.isNotEmpty()) {
                item { SectionTitle(ChatSearchSectionKind.CONVERSATIONS.title) }
                items(conversations.value, key = { it.stableId }) { hit ->
                    SearchRow(hit.avatar, hit.name, hit.lastMessage) {
                        onOpenChat(hitItem(hit.conversationType, hit.name, hit.avatar, hit.sessionId, hit.peerId, hit.teamId), null)
                    }
                }
            }
            if (show(ChatSearchSectionKind.MESSAGES) && messages.value.isNotEmpty()) {
                // The header shows the total reported by the server, not the number loaded: with
                // 20 rows loaded out of 57 it reads 57.
                item { SectionTitle("${ChatSearchSectionKind.MESSAGES.title}(${messageTotal.value})") }
                items(messages.value, key = { it.stableId }) { hit ->
                    SearchRow(hit.conversationAvatar, hit.conversationName, "${hit.senderName}: ${hit.content}") {
                        // Message hits pass their messageId so the chat opens at that message.
                        onOpenChat(hitItem(hit.conversationType, hit.conversationName, hit.conversationAvatar, hit.sessionId, hit.peerId, hit.teamId), hit.messageId)
                    }
                    // Only the row that matches the last loaded hit starts a page load, and only
                    // while more pages exist and no load is already running.
                    if (hit.stableId == messages.value.last().stableId && hasMoreMessages.value && !isLoadingMoreMessages.value) {
                        // Keyed on the list size, so the load fires once per list length. After a
                        // page is appended the size changes, and the new last row can trigger the
                        // next page.
                        LaunchedEffect(messages.value.size) {
                            loadMoreMessagesIfMessagesFilter(
                                selectedFilter.value, scope, query, hasMoreMessages, isSearching, isLoadingMoreMessages,
                                errorMessage, messagePage, apiService, messages, messageTotal
                            )
                        }
                    }
                }
            }
            // Shown only after a finished search for a non-blank query found nothing in any
            // section, whatever chip is selected. A filter that hides every non-empty section
            // shows neither results nor this hint.
            if (!isSearching.value && query.value.isNotBlank() && messages.value.isEmpty() && conversations.value.isEmpty() && contacts.value.isEmpty()) {
                item { SearchStatusHintCard("没有找到相关结果", "换个关键词试试", Modifier.fillMaxWidth().padding(top = 48.dp)) }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = ThemeColor.fontSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
}

@Composable
private fun SearchRow(avatar: String?, title: String, subtitle: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = avatar.asAvatarUrl(), contentDescription = title,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = ThemeColor.font, fontSize = 15.sp, maxLines = 1)
            if (subtitle.isNotBlank()) Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * Group hits open by teamId alone and drop sessionId and peerId. Any other type is treated as a
 * private chat keyed by session and peer.
 */
private fun hitItem(type: ChatSearchConversationType, name: String, avatar: String?, sessionId: Long, peerId: Long, teamId: Long) =
    if (type == ChatSearchConversationType.GROUP) chatItem("group_chat", name, avatar, null, null, teamId)
    else chatItem("private_chat", name, avatar, sessionId, peerId, null)

/**
 * Builds a bare item for opening a chat, with no preview, time or unread count. Its id is teamId,
 * else sessionId, else "0".
 */
private fun chatItem(type: String, name: String, avatar: String?, sessionId: Long?, toUid: Long?, teamId: Long?) = UnifiedMessageItem(
    id = (teamId ?: sessionId ?: 0L).toString(), itemType = type, name = name, avatar = avatar, lastMessage = "",
    lastMessageTime = 0L, unreadCount = 0, isPinned = false, pinOrder = 0, isOnline = false, aiAvatarId = null,
    conversationId = null, sessionId = sessionId, toUid = toUid, teamId = teamId, memberCount = null
)

/** 聊天记录命中的下一页，追加到已有结果之后。 */
internal fun loadMoreMessages(
    scope: CoroutineScope,
    query: MutableState<String>,
    hasMoreMessages: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    isLoadingMoreMessages: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    messagePage: MutableState<Int>,
    apiService: ApiService,
    messages: MutableState<List<ChatSearchMessageHit>>,
    messageTotal: MutableState<Int>
): Job? {
    // Returns null and does nothing when no further page exists, a fresh search is running, or a
    // page is already loading, so repeated triggers cannot stack requests.
    if (!hasMoreMessages.value || isSearching.value || isLoadingMoreMessages.value) return null
    // A blank query also returns null. The trimmed keyword is kept so it can be compared with the
    // query after the request.
    val keyword = query.value.trim().ifEmpty { return null }
    return scope.launch {
        isLoadingMoreMessages.value = true
        try {
            val nextPage = messagePage.value + 1
            // Only the messages section of the reply is used. A response without data leaves all
            // state unchanged.
            val section = apiService.quickSearchMessages(keyword, nextPage, MESSAGE_PAGE_SIZE, 0, 0).data?.messages
            // The page is dropped if the query changed while it was loading, so hits for an old
            // keyword never join the new results.
            if (section != null && keyword == query.value.trim()) {
                val known = messages.value.map { it.stableId }.toSet()
                // Hits already loaded are filtered out by stableId. A page that overlaps the
                // loaded hits adds only the new rows and never repeats a LazyColumn key.
                messages.value = messages.value + section.items.filter { it.stableId !in known }
                messageTotal.value = section.total
                hasMoreMessages.value = section.hasMore
                // The page counter moves only here, after a page is accepted, so a failed or
                // dropped load asks for the same page again next time.
                messagePage.value = nextPage
            }
        } catch (e: Exception) {
            // An error keeps the loaded hits and leaves hasMoreMessages and the page counter
            // unchanged.
            errorMessage.value = e.message ?: "加载失败"
        } finally {
            // Cleared in every outcome so the guard at the top does not block later loads.
            isLoadingMoreMessages.value = false
        }
    }
}
