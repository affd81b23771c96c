/*
 * Shows a bottom sheet of sharing targets for a trip plan being edited, and sends each tap to a
 * caller callback, the clipboard or the share manager. The option list is built once per
 * composition, and the three WeChat targets are added only when that app is installed. The share
 * title and image come from the draft, with fallbacks when they are blank. Every option click ends
 * by closing the sheet through onDismiss. The two private helpers build a PostShareData, using a
 * link made from tripId when shareUrl is blank; they differ in title, mini-program path and
 * whether an unsaved trip is refused.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.TripPlanShareDraft
import com.dalrorel.ty.share.PostShareData
import com.dalrorel.ty.share.PostShareManager
import com.dalrorel.ty.ui.components.DalrorelShareOptionButton
import com.dalrorel.ty.ui.components.DalrorelShareOptionsRow
import com.dalrorel.ty.ui.components.DalrorelShareSheetHeader
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager

@Composable
fun TripPlanEditorShareSheet(
    draft: TripPlanShareDraft,
    tripId: Long?,
    extra: String?,
    shareUrl: String,
    onDismiss: () -> Unit,
    onOpenCoEdit: () -> Unit,
    onOpenFindBuddy: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Checked once and remembered with no keys, so installing the app while the sheet is in
    // composition does not change the options.
    val isWechatInstalled = remember { PostShareManager.isWechatInstalled(context) }
    // Also remembered without keys. The row always holds co-edit, find-buddy and copy-link, and
    // gains mini-program, friend and moments between them when the check above passed, giving
    // either three or six buttons.
    val shareOptions = remember {
        buildList {
            add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.CoEdit, "共同编辑", R.drawable.ic_share_dm))
            add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.FindBuddy, "找搭子", R.drawable.ic_share_find_buddy))
            if (isWechatInstalled) {
                add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.MiniProgram, "小程序", R.drawable.ic_share_miniprogram))
                add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.Wechat, "微信好友", R.drawable.ic_share_wechat))
                add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.Moments, "朋友圈", R.drawable.ic_camera))
            }
            add(TripPlanEditorShareOption(TripPlanEditorShareOptionKind.CopyLink, "复制链接", R.drawable.ic_share_link_chain))
        }
    }
    val shareTitle = remember(draft.title) {
        // A title of "   " trims to blank and falls back to the default label.
        draft.title.trim().ifBlank { "新行程" }
    }
    // Without a cover image, use the first non-empty image of any place
    val shareImage = remember(draft.coverImageUrl, draft.places) {
        draft.coverImageUrl.trim().ifBlank {
            draft.places.asSequence()
                .flatMap { place -> sequenceOf(place.imageUrl.trim()) + place.imageUrls.asSequence().map { it.trim() } }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
            DalrorelShareSheetHeader(title = "分享行程", onDismiss = onDismiss)
            // Horizontal scrolling lets up to six 68dp buttons plus 32dp of side padding overflow
            // narrow screens.
            DalrorelShareOptionsRow(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 12.dp)
                    .navigationBarsPadding()
            ) {
                shareOptions.forEach { option ->
                    DalrorelShareOptionButton(
                        title = option.title,
                        modifier = Modifier.width(68.dp),
                        iconRes = option.iconRes,
                        onClick = remember(option, onDismiss, onOpenCoEdit, onOpenFindBuddy, clipboard, shareUrl, tripId, shareTitle, shareImage, context) {
                            {
                                when (option.kind) {
                                    TripPlanEditorShareOptionKind.CoEdit -> {
                                        // The sheet is closed before the caller's callback runs.
                                        onDismiss()
                                        onOpenCoEdit()
                                    }

                                    TripPlanEditorShareOptionKind.FindBuddy -> {
                                        onDismiss()
                                        onOpenFindBuddy()
                                    }

                                    TripPlanEditorShareOptionKind.MiniProgram -> {
                                        // onDismiss runs even when the helper refuses an unsaved
                                        // trip, so the sheet closes right after the warning is
                                        // shown.
                                        shareToMiniProgram(tripId, shareTitle, shareImage, shareUrl, context)
                                        onDismiss()
                                    }

                                    TripPlanEditorShareOptionKind.CopyLink -> {
                                        clipboard.setText(AnnotatedString(shareUrl))
                                        NotificationManager.showSuccess("复制成功", "行程链接已复制")
                                        onDismiss()
                                    }

                                    TripPlanEditorShareOptionKind.Wechat -> {
                                        shareToWechat(shareTitle, shareImage, shareUrl, context, tripId, false)
                                        onDismiss()
                                    }

                                    TripPlanEditorShareOptionKind.Moments -> {
                                        shareToWechat(shareTitle, shareImage, shareUrl, context, tripId, true)
                                        onDismiss()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

private fun shareToWechat(
    title: String,
    image: String?,
    url: String,
    context: android.content.Context,
    tripId: Long?,
    moments: Boolean
) {
    val description = "旅途行程：$title"
    // An empty or blank image becomes null, so no image URL is passed on.
    val bannerImage = image?.takeIf { it.isNotBlank() }
    // The built link is used only when url is blank, and a null tripId becomes 0 in it. Unlike the
    // mini-program helper, this path shares an unsaved trip instead of refusing it.
    val path = if (url.isBlank()) "http://travelapp.example/journey/${tripId ?: 0L}" else url
    val data = PostShareData(
        title = title,
        description = description,
        imageUrl = bannerImage,
        shareUrl = path,
        miniProgramId = "YOUR_MINI_PROGRAM_ID",
        miniProgramPath = null
    )
    // The same data goes to either target; only the moments flag chooses which share call is made.
    if (moments) {
        PostShareManager.shareToMoments(context, data)
    } else {
        PostShareManager.shareToWechat(context, data)
    }
}

private fun shareToMiniProgram(
    tripId: Long?,
    title: String,
    image: String?,
    url: String,
    context: android.content.Context
) {
    // Null and non-positive ids are both treated as an unsaved trip. For example, tripId null
    // becomes 0, the warning is shown and the function returns without sharing.
    val id = tripId ?: 0L
    if (id <= 0L) {
        NotificationManager.showWarning("请先保存行程", "保存后才可分享到小程序")
        return
    }
    // This title gets a prefix, while the friend and moments share passes the bare title.
    val miniProgramTitle = "旅途行程 - $title"
    val description = "旅途行程：$title"
    val bannerImage = image?.takeIf { it.isNotBlank() }
    val path = if (url.isBlank()) "http://travelapp.example/journey/$id" else url
    // miniProgramPath embeds the id; for example, id 42 gives "pages/trip/detail?id=42".
    val data = PostShareData(
        title = miniProgramTitle,
        description = description,
        imageUrl = bannerImage,
        shareUrl = path,
        miniProgramId = "YOUR_MINI_PROGRAM_ID",
        miniProgramPath = "pages/trip/detail?id=$id"
    )
    PostShareManager.shareToMiniProgram(context, data)
}
