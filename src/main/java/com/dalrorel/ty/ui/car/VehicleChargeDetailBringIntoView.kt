/*
 * Suspends until the requester's attached content has been brought into view, delegating wholly to
 * the requester.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun bringFocusedChargeIntoView(bringIntoViewRequester: BringIntoViewRequester) {
    bringIntoViewRequester.bringIntoView()
}
