/*
 * Runs the action for one chosen share-sheet option. The handler is itself a no-argument function,
 * so it can be passed wherever a click callback is expected. Each branch maps one PostShareType to
 * a sharing helper or a caller callback, and most branches dismiss the sheet. Poster generation
 * and link copying run in the supplied coroutine scope, so their dismissal comes only after the
 * suspending work finishes.
 */
package com.dalrorel.ty.ui.detail

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.share.PostPosterGenerator
import com.dalrorel.ty.ui.components.PermissionPurposeController
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostShareOptionHandler(
    private val option: PostShareOption,
    private val onDismiss: () -> Unit,
    private val onShowMessagePicker: () -> Unit,
    private val context: Context,
    private val post: Post,
    private val coverUrl: String,
    private val onExtractAudio: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onEditPost: () -> Unit,
    private val onShowReport: () -> Unit,
    private val requiresLegacyStoragePermission: Boolean,
    private val permissionPurposeController: PermissionPurposeController,
    private val saveImagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onShowPoster: (Bitmap) -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        when (option.type) {
            PostShareType.SendMessage -> {
                // The sheet is dismissed before the message picker opens. The external share
                // branches instead dismiss only after handing off the share.
                onDismiss()
                onShowMessagePicker()
            }

            PostShareType.MiniProgram -> {
                shareToMiniProgram(context, post, coverUrl)
                onDismiss()
            }

            PostShareType.Wechat -> {
                shareToWechat(context, post, coverUrl)
                onDismiss()
            }

            PostShareType.Moments -> {
                shareToMoments(context, post, coverUrl)
                onDismiss()
            }

            PostShareType.ExtractAudio -> {
                onDismiss()
                // A post without a video passes an empty string, so the callback must cope with
                // that case.
                onExtractAudio(post.videoUrl ?: "")
            }

            PostShareType.SaveImage -> {
                // This branch does not dismiss directly. runSaveImageAction receives onDismiss and
                // the permission launcher and handles both.
                runSaveImageAction(
                    requiresLegacyStoragePermission,
                    context,
                    permissionPurposeController,
                    onDismiss,
                    saveImagePermissionLauncher,
                    post
                )
            }

            PostShareType.GeneratePoster -> {
                scope.launch {
                    val posterBitmap = PostPosterGenerator.generatePostPoster(context, post, coverUrl)
                    // On a null bitmap the sheet stays open and only an error is shown, so another
                    // option can still be picked.
                    if (posterBitmap != null) {
                        onDismiss()
                        onShowPoster(posterBitmap)
                    } else {
                        NotificationManager.showError("生成失败", "无法生成帖子海报")
                    }
                }
            }

            PostShareType.CopyLink -> {
                scope.launch {
                    copyPostLink(context, post)
                    onDismiss()
                }
            }

            PostShareType.Edit -> {
                onDismiss()
                onEditPost()
            }

            PostShareType.Delete -> {
                // Only raises the confirmation flag. The sheet is not dismissed here, and the
                // delete itself happens elsewhere.
                showDeleteConfirm.value = true
            }

            PostShareType.Report -> {
                onDismiss()
                onShowReport()
            }
        }
    }
}
