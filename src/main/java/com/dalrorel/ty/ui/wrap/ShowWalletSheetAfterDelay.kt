/*
 * Waits 200 ms in the calling coroutine, then shows the wallet sheet.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showWalletSheetAfterDelay(showWalletSheet: MutableState<Boolean>) {
    delay(200)
    showWalletSheet.value = true
}
