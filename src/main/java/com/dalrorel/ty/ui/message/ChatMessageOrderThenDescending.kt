/*
 * Extends an existing message comparator with a tie-breaker that orders equal messages by
 * messageOrderKey, largest first.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.viewmodel.ChatMessageUi

import java.util.Comparator

internal fun Comparator<ChatMessageUi>.thenDescendingByOrderKey(): Comparator<ChatMessageUi> =
    Comparator { a, b ->
        val c = this@thenDescendingByOrderKey.compare(a, b)
        // Swapping a and b makes the tie-break descending.
        if (c != 0) c else messageOrderKey(b).compareTo(messageOrderKey(a))
    }
