package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearHighlightAfterDelay(
    highlightedMessageId: MutableState<String?>,
    highlightSequence: MutableState<Int>
) {
    // The id and sequence are captured together so a later highlight survives this timer.
    val currentId = highlightedMessageId.value ?: return
    val currentSequence = highlightSequence.value
    delay(1600)
    // Only clear if no newer highlight replaced this one during the delay
    if (highlightSequence.value == currentSequence && highlightedMessageId.value == currentId) {
        highlightedMessageId.value = null
    }
}
