/*
 * Handles a tap on one invite share option by dispatching on the option's id. The WeChat, Moments
 * and mini-program options pass the shared InviteShareData to InviteShareManager. The copy option
 * writes a link to the Compose clipboard. Each of these then closes the sheet through onDismiss.
 * The poster option instead works through three MutableState holders owned by the caller:
 * isGeneratingPoster, posterBitmap and showPosterSheet, which a coroutine on the given scope
 * updates once the poster is built. The class is itself a () -> Unit, so an instance can be passed
 * straight in as an onClick lambda.
 */
package com.dalrorel.ty.ui.invite

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dalrorel.ty.data.api.InviteInfoResponse
import com.dalrorel.ty.share.InvitePosterGenerator
import com.dalrorel.ty.share.InviteShareData
import com.dalrorel.ty.share.InviteShareManager
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InviteShareOptionClick(
    private val item: InviteShareOption,
    private val context: Context,
    private val shareData: InviteShareData,
    private val onDismiss: () -> Unit,
    private val inviteInfo: InviteInfoResponse?,
    private val coroutineScope: CoroutineScope,
    private val clipboard: ClipboardManager,
    private val isGeneratingPoster: MutableState<Boolean>,
    private val posterBitmap: MutableState<Bitmap?>,
    private val showPosterSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Option ids not listed here do nothing and leave the sheet open.
        when (item.id) {
            "wechat" -> {
                // onDismiss runs as soon as the share call returns, because nothing is returned
                // from InviteShareManager for it to check.
                InviteShareManager.shareToWechat(context, shareData)
                onDismiss()
            }
            "moments" -> {
                InviteShareManager.shareToMoments(context, shareData)
                onDismiss()
            }
            "copy" -> {
                // Without a web URL, a fixed fallback link is copied.
                val url = shareData.webUrl ?: "https://www.invite-site.example/invite/GM3FT"
                clipboard.setText(AnnotatedString(url))
                NotificationManager.showSuccess("已复制", "邀请链接已复制")
                onDismiss()
            }
            "miniprogram" -> {
                InviteShareManager.shareToMiniProgram(context, shareData)
                onDismiss()
            }
            "poster" -> {
                // Ignores repeat taps while a poster is still being generated.
                if (!isGeneratingPoster.value) {
                    // The flag is set synchronously before the launch, so a second tap that
                    // arrives before the coroutine starts already sees true.
                    isGeneratingPoster.value = true
                    // Missing invite info falls back to a fixed code and zero counts.
                    val code = inviteInfo?.user?.code ?: "GM3FT"
                    val inviteCount = inviteInfo?.inviteCount ?: 0
                    val verifiedCount = inviteInfo?.verifiedCount ?: 0
                    // The poster path does not call onDismiss, so the dialog stays up for the
                    // poster sheet.
                    coroutineScope.launch {
                        val bitmap = InvitePosterGenerator.generateInvitePoster(
                            context, code, inviteCount, verifiedCount
                        )
                        // The flag is cleared before checking the result, so a failed generation
                        // still allows a retry.
                        isGeneratingPoster.value = false
                        // A null bitmap means generation failed; the sheet stays hidden and an
                        // error is shown.
                        if (bitmap != null) {
                            // The bitmap is stored before showPosterSheet is raised, so the sheet
                            // already has the new image when it opens.
                            posterBitmap.value = bitmap
                            showPosterSheet.value = true
                        } else {
                            NotificationManager.showError("生成失败", "海报生成失败，请重试")
                        }
                    }
                }
            }
        }
    }
}
