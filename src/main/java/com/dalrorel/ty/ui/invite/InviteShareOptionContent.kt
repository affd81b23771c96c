/*
 * Renders one share choice per lazy-list index and connects it to a click handler. The object is
 * built once with every share-sheet input and then called like a function for each index. Each
 * call picks the option, builds or reuses an InviteShareOptionClick from those inputs, and hands
 * it to InviteShareOptionItem. The poster-generation flag, bitmap and sheet-visibility
 * MutableState holders are passed through to that handler, so its writes reach whoever reads them.
 */
package com.dalrorel.ty.ui.invite

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.dalrorel.ty.data.api.InviteInfoResponse
import com.dalrorel.ty.share.InviteShareData
import kotlinx.coroutines.CoroutineScope

internal class InviteShareOptionContent(
    private val items: List<InviteShareOption>,
    private val context: Context,
    private val shareData: InviteShareData,
    private val onDismiss: () -> Unit,
    private val inviteInfo: InviteInfoResponse?,
    private val coroutineScope: CoroutineScope,
    private val clipboard: ClipboardManager,
    private val isGeneratingPoster: MutableState<Boolean>,
    private val posterBitmap: MutableState<Bitmap?>,
    private val showPosterSheet: MutableState<Boolean>
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val item = items[index]
        // Rebuilt only when a listed key changes; the three MutableState holders are not keys, so
        // a cached handler keeps the holders it was built with.
        val handleClick = remember(item, context, shareData, onDismiss, inviteInfo, coroutineScope, clipboard) {
            InviteShareOptionClick(
                item = item,
                context = context,
                shareData = shareData,
                onDismiss = onDismiss,
                inviteInfo = inviteInfo,
                coroutineScope = coroutineScope,
                clipboard = clipboard,
                isGeneratingPoster = isGeneratingPoster,
                posterBitmap = posterBitmap,
                showPosterSheet = showPosterSheet
            )
        }
        
        InviteShareOptionItem(
            item = item,
            onClick = handleClick
        )
    }
}
