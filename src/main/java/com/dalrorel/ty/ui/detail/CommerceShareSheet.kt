/*
 * Builds the commerce sharing UI in Compose: a bottom sheet of share options, a contact picker
 * that sends the item as a chat message, and the non-UI actions for copying a link and sharing to
 * a mini program. CommerceShareSheet only maps each option tap to one of its callbacks, so the
 * caller decides what each option does, such as opening CommerceMessagePickerSheet or calling
 * copyCommerceLink. The picker loads contacts once, filters them in memory by tab and search text,
 * and hands a tapped contact to sendCommerceMessage, which picks either a team send or a
 * one-to-one send. Network calls run on Dispatchers.IO, exceptions are turned into null, and
 * results are shown through NotificationManager notices. The CommerceSharePayload passed in
 * supplies all item data: name, prices, URLs, ids and message text.
 */
package com.dalrorel.ty.ui.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.share.PostShareData
import com.dalrorel.ty.share.PostShareManager
import com.dalrorel.ty.ui.components.DalrorelShareOptionButton
import com.dalrorel.ty.ui.components.DalrorelShareSheetHeader
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.utils.NotificationManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the share option row in a modal sheet with no drag handle. From the payload only
 * sheetTitle is read, and both the header close and an outside tap call onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommerceShareSheet(
    payload: CommerceSharePayload,
    onDismiss: () -> Unit,
    onSendMessage: () -> Unit,
    onMiniProgram: () -> Unit,
    onGeneratePoster: () -> Unit,
    onCopyLink: () -> Unit
) {
    val context = LocalContext.current
    // skipPartiallyExpanded makes the sheet open fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Checked once for the lifetime of this composition because remember has no key, so a change
    // while the sheet stays open is not picked up.
    val isWechatInstalled = remember { PostShareManager.isWechatInstalled(context) }

    // Built once, in display order. The mini program entry is added only when isWechatInstalled
    // was true, so the row holds three or four buttons. Each key must match a branch of the when
    // below, or tapping it does nothing.
    val options = remember {
        buildList {
            add(CommerceShareOption(key = "send_message", title = "\u79c1\u4fe1", iconRes = R.drawable.ic_share_dm))
            if (isWechatInstalled) {
                add(CommerceShareOption(key = "mini_program", title = "\u5c0f\u7a0b\u5e8f", iconRes = R.drawable.ic_share_miniprogram))
            }
            add(CommerceShareOption(key = "poster", title = "\u751f\u6210\u6d77\u62a5", iconRes = R.drawable.ic_share_poster))
            add(
                CommerceShareOption(
                    key = "copy_link",
                    title = "\u590d\u5236\u94fe\u63a5",
                    iconRes = R.drawable.ic_share_link_chain
                )
            )
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 18.dp)
        ) {
            DalrorelShareSheetHeader(
                title = payload.sheetTitle,
                onDismiss = onDismiss
            )

            // Each button gets weight 1f, so the three or four buttons share the row width
            // equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each option's click lambda is remembered, keyed on the option and all four
                // callbacks, so the button receives the same lambda across recompositions unless
                // one of those changes.
                options.forEach { option ->
                    val onOptionClick = remember(option, onSendMessage, onMiniProgram, onGeneratePoster, onCopyLink) {
                        {
                            // Dispatches on the string key. The when has no else, so an unknown
                            // key is ignored without error.
                            when (option.key) {
                                "send_message" -> onSendMessage()
                                "mini_program" -> onMiniProgram()
                                "poster" -> onGeneratePoster()
                                "copy_link" -> onCopyLink()
                            }
                        }
                    }
                    CommerceShareOptionButton(
                        item = option,
                        modifier = Modifier.weight(1f),
                        onClick = onOptionClick
                    )
                }
            }
        }
    }
}

/**
 * Renders an item card with a thumbnail, name, an optional subtitle, the current price and, when
 * discounted, the original price struck through.
 */
@Composable
private fun CommercePreviewCard(
    payload: CommerceSharePayload
) {
    // The discount shows only when originalPrice is present, above price, and price is positive.
    // For example, 129.0 against 99.0 shows both prices; a null original becomes 0.0 and hides it;
    // a price of 0.0 hides it even when an original exists.
    val hasDiscount = (payload.originalPrice ?: 0.0) > payload.price && payload.price > 0.0
    // The outer 16dp horizontal padding comes before the glass background, so the card is inset
    // from the screen edges. The second padding then spaces the content inside the card.
    Row(
        modifier = commerceLiquidGlassBackground(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                cornerRadius = 12.dp
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        coil.compose.AsyncImage(
            model = payload.imageUrl,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = payload.name,
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A blank subtitle removes the line entirely instead of leaving an empty gap.
            if (payload.subtitle.isNotBlank()) {
                Text(
                    text = payload.subtitle,
                    color = ThemeColor.fontt,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "\u00a5${formatPrice(payload.price)}",
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (hasDiscount) {
                    // Here ?: 0.0 only satisfies the type, since hasDiscount already requires a
                    // non-null originalPrice.
                    Text(
                        text = "\u00a5${formatPrice(payload.originalPrice ?: 0.0)}",
                        color = ThemeColor.fontt,
                        fontSize = 11.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                }
            }
        }
    }
}

/**
 * Adapts an option to the shared option button. The send_message option is tinted with the accent
 * color; every other option uses the font color.
 */
@Composable
private fun CommerceShareOptionButton(
    item: CommerceShareOption,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    DalrorelShareOptionButton(
        title = item.title,
        modifier = modifier.padding(vertical = 4.dp),
        iconRes = item.iconRes,
        iconVector = item.iconVector,
        iconTint = if (item.key == "send_message") ThemeColor.accent else ThemeColor.font,
        onClick = onClick
    )
}

/**
 * Contact picker that loads contacts, lets the user narrow them by tab and search text, and sends
 * the payload to a tapped contact, dismissing itself after a successful send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommerceMessagePickerSheet(
    payload: CommerceSharePayload,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Read from the application object, and shared with the send and copy helpers below.
    val apiService = DalrorelApplication.apiService

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var contacts by remember { mutableStateOf<List<MessageContact>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    var selectedTab by remember { mutableStateOf(CommerceContactTab.Recent) }
    // Id of the contact whose send is in flight. A non-null value acts as a lock, so only one send
    // runs at a time.
    var sendingUserId by remember { mutableStateOf<Long?>(null) }

    // Keyed on Unit, so the fetch runs once when the sheet enters composition and does not rerun
    // when the tab or search text changes.
    LaunchedEffect(Unit) {
        isLoading = true
        val response = withContext(Dispatchers.IO) {
            MessageContactsRequest(apiService)()
        }
        // A null response and null data both leave the list empty, which then shows the
        // empty-state text.
        contacts = response?.data ?: emptyList()
        isLoading = false
    }

    // Recomputed only when contacts, search text or tab change. It first keeps contacts whose type
    // string matches the tab, then keeps those whose name or typeName contains the search text,
    // ignoring case. For example, the Friends tab with the search "an" keeps a friend named "Dana"
    // but drops a group named "Dana".
    val filteredContacts = remember(contacts, searchText, selectedTab) {
        contacts.filter { item ->
            when (selectedTab) {
                CommerceContactTab.Recent -> item.type == "recent"
                CommerceContactTab.Groups -> item.type == "group"
                CommerceContactTab.Friends -> item.type == "friend"
                CommerceContactTab.Following -> item.type == "following"
                CommerceContactTab.Followers -> item.type == "follower"
            }
        }.filter { item ->
            searchText.isBlank()
                    || item.name.contains(searchText, ignoreCase = true)
                    || item.typeName.contains(searchText, ignoreCase = true)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 18.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Matches the 24dp close icon, so the title stays centered between the two.
                Spacer(modifier = Modifier.size(24.dp))
                Text(
                    text = "\u9009\u62e9\u8054\u7cfb\u4eba",
                    color = ThemeColor.font,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
                // Has no ripple indication. Tapping it calls onDismiss, the same as a swipe or an
                // outside tap.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "\u5173\u95ed",
                    tint = ThemeColor.fontt,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss
                        )
                )
            }

            CommerceContactTabs(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it }
            )

            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = { Text(text = "\u641c\u7d22") },
                leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                textStyle = TextStyle(
                    color = ThemeColor.font
                )
            )

            // Loading is checked before the empty state, so the empty text cannot appear before
            // the first fetch finishes.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 36.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "\u52a0\u8f7d\u4e2d...", color = ThemeColor.fontt)
                    }
                }

                filteredContacts.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 36.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The text depends on whether a search is active, which separates having
                        // no contacts at all from having no matches.
                        Text(
                            text = if (searchText.isBlank()) "\u6682\u65e0\u8054\u7cfb\u4eba" else "\u672a\u627e\u5230\u8054\u7cfb\u4eba",
                            color = ThemeColor.fontt
                        )
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = 24.dp, top = 0.dp)
                    ) {
                        // A tap while another send is pending only shows a warning. Otherwise it
                        // marks this contact as sending, launches the send in the composable's
                        // scope, dismisses on success, and clears the lock on either outcome.
                        items(filteredContacts) { item ->
                            CommerceContactRow(
                                item = item,
                                isSending = sendingUserId == item.id,
                                onClick = {
                                    if (sendingUserId != null) {
                                        NotificationManager.showWarning("\u8bf7\u7a0d\u5019", "\u5f53\u524d\u5df2\u6709\u6d88\u606f\u6b63\u5728\u53d1\u9001\u4e2d")
                                    } else {
                                        // Set before launching, so a second tap in the same frame
                                        // already sees the lock.
                                        sendingUserId = item.id
                                        scope.launch {
                                            if (sendCommerceMessage(payload, item)) {
                                                onDismiss()
                                            }
                                            // Also runs after a failure, so the user can retry the
                                            // same contact or pick another.
                                            sendingUserId = null
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Horizontal tab strip. The selected tab gets the darker background, an accent-tinted icon and a
 * semibold title.
 */
@Composable
private fun CommerceContactTabs(
    selectedTab: CommerceContactTab,
    onTabSelected: (CommerceContactTab) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 6.dp),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Tabs appear in the enum's declaration order.
        items(CommerceContactTab.values().toList()) { tab ->
            val selected = selectedTab == tab
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) ThemeColor.bgd else ThemeColor.bg)
                    .clickable { onTabSelected(tab) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.Icon(
                    painter = painterResource(id = tab.iconResId),
                    contentDescription = null,
                    tint = if (selected) ThemeColor.accent else ThemeColor.fontt,
                    modifier = Modifier.size(14.dp)
                )
                Text(
                    text = tab.title,
                    color = if (selected) ThemeColor.font else ThemeColor.fontt,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Draws one contact line. The trailing label switches to a sending state while this contact's send
 * is in flight, but the row stays clickable; repeat taps are handled by the picker's lock.
 */
@Composable
private fun CommerceContactRow(
    item: MessageContact,
    isSending: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ThemeColor.bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar string is passed through asAvatarUrl before loading and is cropped into a
        // 46dp circle.
        coil.compose.AsyncImage(
            model = item.avatar.asAvatarUrl(),
            contentDescription = null,
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name,
                color = ThemeColor.font,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = item.typeName,
                color = ThemeColor.fontt,
                fontSize = 12.sp
            )
        }
        if (isSending) {
            Text(
                text = "\u53d1\u9001\u4e2d...",
                color = ThemeColor.fontt,
                fontSize = 12.sp
            )
        } else {
            Text(
                text = "\u53d1\u9001",
                color = ThemeColor.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Requests a short share code for the item and copies it to the clipboard, or copies the item's
 * webUrl when no usable code comes back, then shows a notice. It must be called from a coroutine.
 * The request runs on IO, and the clipboard write happens after control returns to the caller's
 * context.
 */
suspend fun copyCommerceLink(
    context: Context,
    payload: CommerceSharePayload
) {
    val apiService = DalrorelApplication.apiService
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val response = withContext(Dispatchers.IO) {
        // Any exception from the request becomes null, so a network failure takes the fallback
        // path instead of propagating.
        runCatching {
            apiService.getShareShortWord(payload.shortWordType, payload.itemId)
        }.getOrNull()
    }
    // Falls back to the plain web URL when no share code is returned
    val link = response?.data
        ?.result
        ?.takeIf { it.isNotBlank() }
        ?: payload.webUrl

    // "share_link" is only the clip's label; the copied text is link.
    val clip = ClipData.newPlainText("share_link", link)
    clipboard.setPrimaryClip(clip)
    // The success notice needs a non-null response with isSuccess set. Otherwise a warning is
    // shown, and its text names a group-buy link or a product link depending on payload.kind.
    if (response != null && response.isSuccess) {
        NotificationManager.showSuccess("\u590d\u5236\u6210\u529f", "\u6dd8\u53e3\u4ee4\u5df2\u590d\u5236\uff0c\u6253\u5f00\u7279\u53cbApp\u5373\u53ef\u67e5\u770b")
    } else {
        NotificationManager.showWarning("\u5df2\u590d\u5236\u666e\u901a\u94fe\u63a5", "\u53e3\u4ee4\u751f\u6210\u5931\u8d25\uff0c\u5df2\u590d\u5236${if (payload.kind == CommerceShareKind.GroupBuy) "\u56e2\u8d2d\u94fe\u63a5" else "\u5546\u54c1\u94fe\u63a5"}")
    }
}

/**
 * Builds share data from the payload and passes it to PostShareManager.shareToMiniProgram. It does
 * no install check itself; the share sheet offers this option only when that check passed.
 */
fun shareCommerceMiniProgram(context: Context, payload: CommerceSharePayload) {
    // Uses the subtitle when it is not blank. Otherwise it falls back by kind: one fixed text for
    // GroupBuy and another for every other kind.
    val description = if (payload.subtitle.isNotBlank()) payload.subtitle else if (payload.kind == CommerceShareKind.GroupBuy) {
        "\u7279\u53cb\u56e2\u8d2d\u7cbe\u9009"
    } else {
        "\u7279\u53cb\u5546\u57ce\u7cbe\u9009\u5546\u54c1"
    }

    // The arguments are positional, so reordering them changes which field of the share data
    // receives which value.
    val data = PostShareData(
        payload.name,
        description,
        payload.imageUrl,
        payload.webUrl,
        "YOUR_MINI_PROGRAM_ID",
        payload.miniProgramPath
    )
    PostShareManager.shareToMiniProgram(context, data)
}

/**
 * Sends the payload's message text and item id to one contact. It returns true only for a non-null
 * successful response and shows a success or error notice either way.
 */
private suspend fun sendCommerceMessage(
    payload: CommerceSharePayload,
    contact: MessageContact
): Boolean {
    val apiService = DalrorelApplication.apiService
    // A contact with a teamId goes straight to the team chat endpoint. Any other contact needs a
    // one-to-one session first.
    val response = if (contact.teamId != null) {
        withContext(Dispatchers.IO) {
            runCatching {
                apiService.sendTeamChatText(
                    teamId = contact.teamId ?: 0L,
                    msgType = payload.messageTypeCode,
                    content = payload.messageText,
                    prdId = payload.itemId
                )
            }.getOrNull()
        }
    } else {
        // If creating the session throws or returns null data, sessionId becomes 0L, and the send
        // still goes ahead with that id.
        val sessionId = withContext(Dispatchers.IO) {
            runCatching { apiService.createChatSession(receiverId = contact.id).data?.id ?: 0L }
                .getOrDefault(0L)
        }
        // Runs only after the session call has finished, so the send carries whatever id that call
        // resolved.
        withContext(Dispatchers.IO) {
            runCatching {
                apiService.sendChatText(
                    msgType = payload.messageTypeCode,
                    receiverId = contact.id,
                    content = payload.messageText,
                    sessionId = sessionId,
                    prdId = payload.itemId
                )
            }.getOrNull()
        }
    }

    // MessageSessionRefreshBus is signalled only after a successful send.
    if (response != null && response.isSuccess) {
        NotificationManager.showSuccess("\u5df2\u53d1\u9001", "\u5185\u5bb9\u5df2\u53d1\u9001\u7ed9 ${contact.name}")
        MessageSessionRefreshBus.emit()
        return true
    }

    // The server's message is used when there is one; a thrown exception or a null response falls
    // back to a fixed text.
    val message = response?.message ?: "\u53d1\u9001\u5931\u8d25"
    NotificationManager.showError("\u53d1\u9001\u5931\u8d25", message)
    return false
}

/**
 * Prints whole numbers without decimals and other values with two decimals. For example, 99.0
 * gives "99" and 99.5 gives "99.50", with the decimal separator following the default locale. NaN
 * and infinities print "0".
 */
private fun formatPrice(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return "0"
    return if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.getDefault(), "%.2f", value)
}

/**
 * Gives a frosted card look: a vertical gradient fill from bgt to bgs plus a fading hairline
 * border, both using the same rounded shape. With the default alpha of 0.92, the fill runs from
 * 0.92 to 0.874 opacity (0.92 × 0.95), and the border fades from 0.35 to 0.05.
 */
@Composable
private fun commerceLiquidGlassBackground(
    modifier: Modifier,
    cornerRadius: Dp,
    alpha: Float = 0.92f
): Modifier {
    val top = ThemeColor.bgt
    val bottom = ThemeColor.bgs
    val border = ThemeColor.fonts
    // The background is chained before the border, so the border draws on top of the fill.
    return modifier
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    top.copy(alpha = alpha),
                    bottom.copy(alpha = alpha * 0.95f)
                )
            ),
            shape = RoundedCornerShape(cornerRadius)
        )
        .border(
            width = 0.5.dp,
            brush = Brush.verticalGradient(
                colors = listOf(
                    border.copy(alpha = 0.35f),
                    border.copy(alpha = 0.05f)
                )
            ),
            shape = RoundedCornerShape(cornerRadius)
        )
}
