/*
 * Shows a chat with an AI persona: a view model keyed by the item id supplies the avatar profile,
 * messages and loading and streaming flags, and this screen renders them. It also sends the user's
 * text, or a tapped quick question, through that view model. The header shows the avatar image or
 * an initial, plus the AI name. Tapping the header stores a uid that opens a user detail screen,
 * emitted after the Scaffold. A chat picked from that screen opens either another AIChatScreen or
 * a ChatDetailScreen, depending on its itemType.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.AIChatMessage
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.profile.UserDetailScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.AIChatViewModel

/**
 * AI Avatar chat screen.
 * Shows message bubbles, quick questions, and typing indicator.
 */
@Composable
fun AIChatScreen(
    item: UnifiedMessageItem,
    onBack: () -> Unit
) {
    // The view model is built again only when item.id changes, so recompositions reuse the same
    // instance and its flows. It lives only as long as this composable stays in composition.
    val viewModel = remember(item.id) { AIChatViewModel(item) }
    val aiAvatar by viewModel.aiAvatar.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isStreaming by viewModel.isStreaming.collectAsState()
    val hasLoadedHistory by viewModel.hasLoadedHistory.collectAsState()
    var messageText by remember { mutableStateOf("") }
    // Null means no profile is open; a value opens UserDetailScreen at the bottom of this
    // function.
    var selectedChatUserUid by remember { mutableStateOf<Long?>(null) }
    // Holds the chat chosen from the opened profile; a non-null value emits a nested chat screen.
    var selectedUserPostDetail by remember { mutableStateOf<UnifiedMessageItem?>(null) }
    val listState = rememberLazyListState()

    // Runs loadInitial once per item id; the coroutine is cancelled if the screen leaves
    // composition or the id changes.
    LaunchedEffect(item.id) {
        viewModel.loadInitial()
    }

    // Keyed on the message count and the streaming flag, so it scrolls when a message is added or
    // streaming starts or stops, but not when a message's text changes at the same count. With 3
    // messages it scrolls to index 2, the last message, not the streaming indicator row at index
    // 3.
    LaunchedEffect(messages.size, isStreaming) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    // The header row is clickable only when the avatar uid is above zero; a null avatar maps to 0,
    // so the row stays disabled until the profile has loaded.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(
                        modifier = Modifier
                            .wrapContentWidth()
                            .clickable(
                                enabled = (aiAvatar?.uid ?: 0L) > 0L,
                                onClick = {
                                    selectedChatUserUid = aiAvatar?.uid ?: 0L
                                }
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Uses the loaded avatar image and falls back to the item's image; if both
                        // are null or blank, an initial is drawn instead.
                        val avatarUrl = aiAvatar?.userAvatar ?: item.avatar
                        if (!avatarUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = avatarUrl.asAvatarUrl(),
                                contentDescription = aiAvatar?.userName ?: item.name,
                                modifier = Modifier.size(32.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(ThemeColor.bgs),
                                contentAlignment = Alignment.Center
                            ) {
                                // take(1) on an empty name yields an empty string, so the
                                // placeholder shows a blank circle rather than failing.
                                Text(
                                    text = (aiAvatar?.userName ?: item.name).take(1),
                                    color = ThemeColor.font,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        // The title uses aiName, while the image description and initial use
                        // userName, each falling back to item.name.
                        Text(
                            text = aiAvatar?.aiName ?: item.name,
                            color = ThemeColor.font,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = ThemeColor.font
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = ThemeColor.shopBg
                )
            )
        },
        bottomBar = {
            AIChatInputBar(
                text = messageText,
                onTextChange = { messageText = it },
                onSend = {
                    val trimmed = messageText.trim()
                    if (trimmed.isNotEmpty()) {
                        // Only trimmed text is sent, so "  hi " sends "hi". Whitespace-only input
                        // is neither sent nor cleared.
                        viewModel.sendMessage(trimmed)
                        messageText = ""
                    }
                }
            )
        },
        containerColor = ThemeColor.shopBg
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.shopBg)
                .padding(paddingValues)
        ) {
            // Loading placeholder when history not yet loaded
            if (isLoading && !hasLoadedHistory) {
                // The spinner shows only while loading before history has arrived; once
                // hasLoadedHistory is true, later loads show no spinner here.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    TyLoadingIndicator(
                        modifier = Modifier.size(32.dp), color = ThemeColor.accent,
                        strokeWidth = 2.dp
                    )
                }
            }

            // Messages
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // Items are addressed by index with no keys, so rows are identified by position in
                // the list.
                items(messages.size) { index ->
                    AIChatMessageBubble(message = messages[index])
                }
                // The indicator is an extra row after the last message, at index messages.size.
                if (isStreaming) {
                    item {
                        AIChatStreamingIndicator()
                    }
                }
            }

            // Quick questions (only show when no messages yet)
            val quickQuestions = aiAvatar?.quickQuestions
            // The chips appear only when the avatar has questions, the list is empty and nothing
            // is loading, so they disappear once messages becomes non-empty. A tapped chip is sent
            // as-is, without trimming, and leaves messageText untouched.
            if (!quickQuestions.isNullOrEmpty() && messages.isEmpty() && !isLoading) {
                QuickQuestionsBar(
                    questions = quickQuestions,
                    onQuestionClick = { question ->
                        viewModel.sendMessage(question)
                    }
                )
            }
        }
    }

    // A non-null uid of 0 or less shows nothing. Post clicks from the profile are ignored; only
    // chat clicks are acted on.
    selectedChatUserUid?.let { uid ->
        if (uid > 0L) {
            UserDetailScreen(
                uid = uid,
                onBack = { selectedChatUserUid = null },
                onPostDetailClick = { _ -> },
                onChatClick = { chatItem ->
                    selectedUserPostDetail = chatItem
                }
            )
        }
    }

    // itemType "ai_avatar" opens this same screen with the new item, which gets its own view
    // model; any other type opens ChatDetailScreen. Back from it clears only this selection, so
    // the profile stays open underneath.
    selectedUserPostDetail?.let { postItem ->
        if (postItem.itemType == "ai_avatar") {
            AIChatScreen(
                item = postItem,
                onBack = { selectedUserPostDetail = null }
            )
        } else {
            ChatDetailScreen(
                item = postItem,
                onBack = { selectedUserPostDetail = null }
            )
        }
    }
}

/**
 * isOutgoing chooses the layout: user messages get a right-aligned rounded bubble, and AI messages
 * are plain full-width text.
 */
@Composable
private fun AIChatMessageBubble(message: AIChatMessage) {
    if (message.isOutgoing) {
        // Outgoing (user): right-aligned, soft rounded bubble
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The Box wraps its text, so the bubble's width follows the message up to the row
            // width minus its 16 dp side padding.
            Box(
                modifier = Modifier
                    .background(
                        color = ThemeColor.bts.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = message.content,
                    color = ThemeColor.font,
                    fontSize = 14.sp
                )
            }
        }
    } else {
        // Incoming (AI): left-aligned, no avatar, no bubble background
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // The 8 dp vertical padding adds to the column's 4 dp, so AI replies get more vertical
            // space than user bubbles.
            Text(
                text = message.content,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = ThemeColor.font,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Shows only a small spinner with no text; the chat list adds it while isStreaming is true.
 */
@Composable
internal fun AIChatStreamingIndicator() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        TyLoadingIndicator(
            modifier = Modifier.size(18.dp),
            color = ThemeColor.accent,
            strokeWidth = 2.dp
        )
    }
}

@Composable
private fun AIChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit
) {
    // The 44 dp value sizes only the send button; the text field has its own height range.
    val inputRowHeight = 44.dp
    val textFieldShape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeColor.shopBg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field grows from one to four lines within 40 to 112 dp. The keyboard's Send action
        // calls the same onSend as the button, so the caller's trimming check applies to both.
        TextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 40.dp, max = 112.dp)
                .clip(textFieldShape),
            placeholder = {
                Text(
                    text = "Ask me anything",
                    color = ThemeColor.font,
                    fontSize = 14.sp
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            singleLine = false,
            maxLines = 4,
            minLines = 1,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = ThemeColor.bts,
                unfocusedContainerColor = ThemeColor.bts,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                cursorColor = ThemeColor.accent
            )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The button appears only for text that is not blank after trimming, matching the check in
        // onSend. Blank input can still reach onSend through the keyboard action, where it is
        // ignored.
        if (text.trim().isNotEmpty()) {
            IconButton(
                onClick = onSend,
                modifier = Modifier
                    .size(inputRowHeight)
                    .clip(CircleShape)
                    .background(ThemeColor.surface)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "Send",
                    tint = ThemeColor.accent
                )
            }
        }
    }
}

/**
 * Lays the questions out in one horizontally scrolling row, so a long list stays on a single line.
 */
@Composable
private fun QuickQuestionsBar(
    questions: List<String>,
    onQuestionClick: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // clickable comes after background and padding, so the tap area is the text inside the 16
        // by 10 dp padding, not the whole chip.
        questions.forEach { question ->
            Text(
                text = question,
                modifier = Modifier
                    .background(
                        color = ThemeColor.tab,
                        shape = RoundedCornerShape(16.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clickable(onClick = { onQuestionClick(question) }),
                color = ThemeColor.font,
                fontSize = 13.sp
            )
        }
    }
}
