/*
 * Arms a scroll: a non-null target id becomes pending with attempts reset to zero; null changes
 * nothing.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.runtime.MutableState

internal fun applyScrollTarget(
    scrollTargetId: Long?,
    pendingScrollTargetId: MutableState<Long?>,
    scrollAttempts: MutableState<Int>
) {
    if (scrollTargetId != null) {
        pendingScrollTargetId.value = scrollTargetId
        scrollAttempts.value = 0
    }
}
