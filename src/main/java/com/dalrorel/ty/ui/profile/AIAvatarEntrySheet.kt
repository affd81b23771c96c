package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.AIAvatarEntryConfig
import com.dalrorel.ty.data.AIAvatarEntryMode
import com.dalrorel.ty.data.AIAvatarLocalStore
import com.dalrorel.ty.data.UserProfileCompletionStore
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录后的昵称与 AI 头像设置：先问昵称（或头像描述），再生成头像供选择。
 * [onDismiss] 在完成或跳过后调用。
 */
@Composable
fun AIAvatarEntrySheet(
    config: AIAvatarEntryConfig,
    onDismiss: () -> Unit
) {
    val onComplete = onDismiss
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf(AIAvatarChatMessage("ai_greeting", config.greetingText, isUser = false)) }
    val step = remember { mutableStateOf(if (config.startInAvatar) AIAvatarStep.AVATAR else AIAvatarStep.USERNAME) }
    val generatedAvatars = remember { mutableStateOf(config.initialAvatars) }
    val selectedAvatar = remember { mutableStateOf(config.initialAvatars.firstOrNull()) }
    val accountUname = remember { mutableStateOf(config.profileUname.ifBlank { UserSession.getUserInfo()?.username.orEmpty() }) }
    val isTyping = remember { mutableStateOf(false) }
    val isGenerating = remember { mutableStateOf(false) }
    val isUpdating = remember { mutableStateOf(false) }
    val isInputLocked = remember { mutableStateOf(config.startInAvatar) }
    val input = remember { mutableStateOf("") }

    fun send() {
        val trimmed = input.value.trim()
        if (trimmed.isEmpty() || isInputLocked.value) return
        input.value = ""
        isInputLocked.value = true
        messages.add(AIAvatarChatMessage("user_${System.currentTimeMillis()}", trimmed, isUser = true))
        isTyping.value = true
        scope.launch {
            val replyText = if (config.mode == AIAvatarEntryMode.NICKNAME) {
                accountUname.value = trimmed
                updateProfileAvatar(trimmed)
                "你好，$trimmed！正在用 ${config.modelDisplayName} 为你生成专属头像..."
            } else {
                "收到，正在用 ${config.modelDisplayName} 生成头像..."
            }
            generateAvatarReply(
                messages, replyText, trimmed, onComplete, isTyping, isGenerating,
                generatedAvatars, selectedAvatar, step, isInputLocked
            )
        }
    }

    ModalBottomSheet(
        onDismissRequest = { scope.launch { completeAvatarEntry(onComplete, config, step, accountUname) } },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.surface
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { scope.launch { completeAvatarEntry(onComplete, config, step, accountUname) } }) {
                    ComposableSingletonsAIAvatarEntrySheetKt.backIcon()
                }
                ComposableSingletonsAIAvatarEntrySheetKt.titleText()
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(messages, key = { it.id }) { ChatBubble(it) }
                if (isTyping.value) item(key = "typing", content = ComposableSingletonsAIAvatarEntrySheetKt.typingRowItem)
                if (isGenerating.value) item(key = "generating", content = ComposableSingletonsAIAvatarEntrySheetKt.generatingRowItem)
            }
            if (step.value == AIAvatarStep.AVATAR && generatedAvatars.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(generatedAvatars.value) { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "AI头像",
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(ThemeColor.bgs)
                                .border(2.dp, if (url == selectedAvatar.value) ThemeColor.primary else ThemeColor.bgs, CircleShape)
                                .clickable { selectedAvatar.value = url }
                        )
                    }
                }
                Button(
                    onClick = { selectedAvatar.value?.let { scope.launch { applyAvatarUpdate(it, config, onComplete, isUpdating, accountUname) } } },
                    enabled = selectedAvatar.value != null && !isUpdating.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.bg)
                ) { Text(if (isUpdating.value) "设置中..." else "使用这个头像") }
                TextButton(onClick = { scope.launch { completeAvatarEntry(onComplete, config, step, accountUname) } }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("暂不设置", color = ThemeColor.fontSecondary)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        placeholder = { Text(config.placeholderText) },
                        singleLine = true,
                        enabled = !isInputLocked.value,
                        modifier = Modifier.weight(1f),
                        colors = themeFieldColors()
                    )
                    TextButton(onClick = { send() }, enabled = !isInputLocked.value) { Text("发送", color = ThemeColor.font) }
                }
            }
        }
    }
}

@Composable
private fun ChatBubble(message: AIAvatarChatMessage) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (message.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            message.content,
            color = ThemeColor.font,
            fontSize = 14.sp,
            modifier = Modifier
                .background(if (message.isUser) ThemeColor.bgf else ThemeColor.bgs, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

@Composable
internal fun TypingRow() {
    Text(
        "···",
        color = ThemeColor.fontSecondary,
        modifier = Modifier.background(ThemeColor.bgs, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp)
    )
}

@Composable
internal fun GeneratingRow() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TyLoadingIndicator(modifier = Modifier.size(24.dp))
        Text("头像生成中...", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}

/**
 * Pairs the generated avatar list with whether the caller should close afterwards.
 */
private data class AvatarGenerationResult(
    val avatars: List<String>,
    val shouldDismiss: Boolean
)

/** Asks the AI client for avatars; a reply without any closes the sheet, an error lets the user try again. */
private suspend fun generateAvatars(prompt: String): AvatarGenerationResult = try {
    val response = DalrorelApplication.aiApiService.generateAIAvatar(prompt)
    if (response.isSuccess) {
        AvatarGenerationResult(response.data.orEmpty(), shouldDismiss = response.data.isNullOrEmpty())
    } else {
        NotificationManager.showError("头像生成失败", response.message)
        AvatarGenerationResult(emptyList(), shouldDismiss = false)
    }
} catch (e: Exception) {
    NotificationManager.showError("头像生成失败", "网络错误，请稍后重试")
    AvatarGenerationResult(emptyList(), shouldDismiss = false)
}

/** Saves name and avatar with the rest of the profile unchanged; true when the server took it. */
private suspend fun updateUserProfile(uname: String, avatar: String): Boolean {
    val info = UserSession.getUserInfo() ?: return false
    return try {
        val response = DalrorelApplication.apiService.updateUserProfile(
            type = "", uname = uname, intro = info.intro.orEmpty(), sex = info.sex.orEmpty(),
            date = info.birthday.orEmpty(), city = info.city.orEmpty(), height = info.height.orEmpty(),
            profession = info.profession.orEmpty(), tags = info.tags.orEmpty(), avatar = avatar,
            carnumber = info.carnumber.orEmpty(), xiaohongshuUrl = info.xiaohongshuUrl.orEmpty(),
            xiaohongshuUserId = info.xiaohongshuUserId.orEmpty(), douyinUrl = info.douyinUrl.orEmpty(),
            douyinUserId = info.douyinUserId.orEmpty()
        )
        if (response.isSuccess) {
            UserSession.updateUserInfo(info.copy(username = uname, avatar = avatar))
        } else {
            NotificationManager.showError("保存失败", response.message)
        }
        response.isSuccess
    } catch (e: Exception) {
        NotificationManager.showError("保存失败", "网络错误，请稍后重试")
        false
    }
}

/** The profile counts as set up from now on; a new account is greeted when [shouldShowSuccess]. */
private fun handleCompletion(uname: String, avatar: String, shouldShowSuccess: Boolean, onComplete: () -> Unit) {
    UserSession.getCurrentUserId()?.let { UserProfileCompletionStore.markCompleted(it) }
    if (shouldShowSuccess) NotificationManager.showSuccess("注册成功", "欢迎你，${uname.ifBlank { "特友" }}")
    println("✅ [AIAvatarEntrySheet] completed uname=$uname avatar=$avatar")
    onComplete()
}

/** Skipping also counts as done, so the sheet is not offered again on the next start. */
private fun handleSkip(onComplete: () -> Unit) {
    UserSession.getCurrentUserId()?.let { UserProfileCompletionStore.markCompleted(it) }
    onComplete()
}

/**
 * Changes only the name; the current avatar is resent unchanged, or empty if none.
 */
private suspend fun updateProfileAvatar(trimmed: String) {
    updateUserProfile(
        trimmed,
        UserSession.getUserInfo()?.avatar.orEmpty())
}

private suspend fun generateAvatarReply(
    messages: SnapshotStateList<AIAvatarChatMessage>,
    replyText: String,
    trimmed: String,
    onComplete: () -> Unit,
    isTyping: MutableState<Boolean>,
    isGenerating: MutableState<Boolean>,
    generatedAvatars: MutableState<List<String>>,
    selectedAvatar: MutableState<String?>,
    step: MutableState<AIAvatarStep>,
    isInputLocked: MutableState<Boolean>
) {
    // Short pause before the AI reply appears, then the typing indicator is cleared.
    delay(300L)
    isTyping.value = false
    messages.add(
        AIAvatarChatMessage(
            id = "ai_${System.currentTimeMillis()}",
            content = replyText,
            isUser = false
        )
    )
    // The flag stays set for the whole generateAvatars call.
    isGenerating.value = true
    val result = generateAvatars(trimmed)
    isGenerating.value = false
    if (result.avatars.isNotEmpty()) {
        generatedAvatars.value = result.avatars
        // First generated avatar is preselected.
        selectedAvatar.value = result.avatars.firstOrNull()
        // Results are stored and announced only for a known positive user id.
        UserSession.getCurrentUserId()?.let { userId ->
            if (userId > 0) {
                AIAvatarLocalStore.saveGenerated(userId, result.avatars)
                AIAvatarCoordinator.notifyAvatarGenerated()
            }
        }
        // The avatar step is entered only when at least one avatar came back.
        step.value = AIAvatarStep.AVATAR
    } else if (result.shouldDismiss) {
        handleSkip(onComplete)
    } else {
        // Generation failed without dismissing: let the user try again
        isInputLocked.value = false
    }
}

private suspend fun applyAvatarUpdate(
    targetAvatar: String,
    config: AIAvatarEntryConfig,
    onComplete: () -> Unit,
    isUpdating: MutableState<Boolean>,
    accountUname: MutableState<String>
) {
    // The flag is set around the update call only.
    isUpdating.value = true
    val success = updateUserProfile(accountUname.value, targetAvatar)
    isUpdating.value = false
    // On failure nothing is announced and onComplete is not called, so the user stays on this
    // screen.
    if (success) {
        AIAvatarCoordinator.notifyAvatarUpdated(targetAvatar)
        handleCompletion(
            uname = accountUname.value,
            avatar = targetAvatar,
            shouldShowSuccess = config.showRegisterSuccess,
            onComplete = onComplete
        )
    }
}

private suspend fun completeAvatarEntry(
    onComplete: () -> Unit,
    config: AIAvatarEntryConfig,
    step: MutableState<AIAvatarStep>,
    accountUname: MutableState<String>
) {
    // Still on the username step means no account name was set, so treat it as a skip.
    if (step.value == AIAvatarStep.USERNAME) {
        handleSkip(onComplete)
        return
    }
    // Missing user info or avatar falls back to an empty string.
    val currentAvatar = UserSession.getUserInfo()?.avatar.orEmpty()
    handleCompletion(
        uname = accountUname.value,
        avatar = currentAvatar,
        shouldShowSuccess = config.showRegisterSuccess,
        onComplete = onComplete
    )
}
