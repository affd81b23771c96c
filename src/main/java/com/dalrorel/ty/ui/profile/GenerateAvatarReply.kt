package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalrorel.ty.data.AIAvatarCoordinator
import com.dalrorel.ty.data.AIAvatarLocalStore
import com.dalrorel.ty.data.UserSession

import kotlinx.coroutines.delay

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
