/*
 * Builds a post's "more" menu. It starts with a share sheet whose buttons open follow-up sheets: a
 * private-message picker, a generated poster, report, edit or a delete confirmation. It also holds
 * helpers that share to WeChat targets, copy the post link and save the post's images to the
 * gallery. PostActionSheets owns one visibility flag per sheet and passes setters down, so each
 * sheet only flips its own flag and the host alone decides when everything is closed. Image saves
 * run in a file-level scope so they finish after the sheet that started them is gone. On Android 9
 * and lower a save first shows a purpose dialog, then asks for the legacy storage permission, and
 * only then writes to the gallery.
 */
package com.dalrorel.ty.ui.detail

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.share.PostShareData
import com.dalrorel.ty.share.PostShareManager
import com.dalrorel.ty.share.resolvePostCoverUrl
import com.dalrorel.ty.share.resolvePostImageUrls
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.components.DalrorelShareOptionButton
import com.dalrorel.ty.ui.components.DalrorelShareOptionsRow
import com.dalrorel.ty.ui.components.DalrorelShareSheetHeader
import com.dalrorel.ty.ui.components.PermissionPurposeController
import com.dalrorel.ty.ui.components.PermissionPurposeDialogHost
import com.dalrorel.ty.ui.components.PermissionPurposeSpecs
import com.dalrorel.ty.ui.components.rememberPermissionPurposeController
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PostDeleteManager
import com.dalrorel.ty.utils.asAvatarUrl

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Saving images outlives the share sheet that starts it. */
private val saveImageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * 帖子“更多”入口：分享面板，以及从它打开的私信、海报、举报、编辑与删除确认。全部关闭后调用 onDismiss。
 */
@Composable
internal fun PostActionSheets(
    post: Post,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
    onEdited: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The share sheet starts open and every other sheet starts closed, opened only by a callback
    // from the share sheet. Closing the share sheet clears just its own flag, so a follow-up sheet
    // it opened stays on screen after it.
    val showShareSheet = remember { mutableStateOf(true) }
    val showMessagePicker = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // A non-null bitmap both stores the poster and marks the poster sheet as open; setting it back
    // to null closes that sheet.
    val poster = remember { mutableStateOf<Bitmap?>(null) }

    if (showShareSheet.value) {
        PostShareSheet(
            post = post,
            scope = scope,
            onDismiss = { showShareSheet.value = false },
            onShowMessagePicker = { showMessagePicker.value = true },
            onEditPost = { showEdit.value = true },
            onShowReport = { showReport.value = true },
            onShowPoster = { poster.value = it },
            showDeleteConfirm = showDeleteConfirm
        )
    }
    // Each follow-up sheet gets a dismiss lambda that clears only its own flag, so closing one
    // never touches the others.
    if (showMessagePicker.value) PostMessagePickerSheet(post) { showMessagePicker.value = false }
    if (showReport.value) PostReportSheet(post) { showReport.value = false }
    if (showEdit.value) PostEditSheet(post, onDismiss = { showEdit.value = false }, onSaved = onEdited)
    poster.value?.let { bitmap -> PostPosterSheet(bitmap) { poster.value = null } }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("删除动态") },
            text = { Text("删除后无法恢复，确定删除吗？") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // runCatching turns any thrown exception into null, so a network failure
                        // and an unsuccessful response both take the error branch; a null response
                        // falls back to the generic error text.
                        val response = runCatching { DalrorelApplication.apiService.deletePost(post.id) }.getOrNull()
                        if (response?.isSuccess == true) {
                            NotificationManager.showSuccess("删除成功", "动态已删除")
                            PostDeleteManager.broadcastPostDeleted(context, post.id)
                            // On success the dialog and share sheet flags are cleared before
                            // onDeleted, so the all-closed check below can also fire onDismiss. On
                            // failure the dialog stays open and the user can try again.
                            showDeleteConfirm.value = false
                            showShareSheet.value = false
                            onDeleted()
                        } else {
                            NotificationManager.showError("删除失败", response?.message ?: "删除失败")
                        }
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") } }
        )
    }
    // Every sheet, the dialog and the poster state count, so onDismiss waits for the last one.
    // Example: with the share sheet closed but the report sheet still open, anyOpen stays true and
    // onDismiss is not called yet.
    val anyOpen = showShareSheet.value || showMessagePicker.value || showReport.value || showEdit.value ||
        showDeleteConfirm.value || poster.value != null
    // The effect enters composition only while nothing is open, so onDismiss runs once each time
    // the state reaches all-closed. If a sheet reopened before that, the effect would simply not
    // be composed.
    if (!anyOpen) LaunchedEffect(Unit) { onDismiss() }
}

/**
 * Shows two horizontally scrolling rows of buttons, sharing targets first and post management
 * below. Every button's click is a PostShareOptionHandler built from the option and all the
 * callbacks, launchers and the delete flag this sheet holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PostShareSheet(
    post: Post,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onShowMessagePicker: () -> Unit,
    onEditPost: () -> Unit,
    onShowReport: () -> Unit,
    onShowPoster: (Bitmap) -> Unit,
    showDeleteConfirm: MutableState<Boolean>
) {
    val context = LocalContext.current
    // isMine chooses between edit/delete and report. For the user's own posts it also skips the
    // download-setting request.
    val isMine = UserSession.isMyself(post.authorId)
    // Keyed on post.id, so the cover URL is resolved once per post. A missing cover becomes a
    // blank string, which postShareData turns into a null image URL.
    val coverUrl = remember(post.id) { resolvePostCoverUrl(post).orEmpty() }
    // The install check is remembered for the life of this sheet, so it is not repeated on
    // recomposition.
    val wechatInstalled = remember { PostShareManager.isWechatInstalled(context) }
    // Others' images are offered for saving only when their author allows downloads.
    var allowDownload by remember(post.id) { mutableStateOf(isMine) }
    LaunchedEffect(post.id) {
        // The author's setting is loaded only for others' posts. Downloads count as allowed unless
        // the loaded value is exactly 0, so a null result from a failed or empty response also
        // leaves saving offered.
        if (!isMine) allowDownload = loadUserDownloadSetting(DalrorelApplication.apiService, post)?.data?.data?.isDown != 0
    }
    val permissionPurposeController = rememberPermissionPurposeController()
    // Up to Android 9 (API 28) writing images to shared storage needs WRITE_EXTERNAL_STORAGE;
    // later versions save without asking.
    val requiresLegacyStoragePermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    // The launcher must be registered during composition. Its callback runs the deferred save only
    // when the permission is granted, and only then closes the sheet; a denial shows an error and
    // keeps the sheet open.
    val saveImagePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Launched in saveImageScope rather than the composition scope, so dismissing the
            // sheet right after does not cancel the downloads.
            saveImageScope.launch { savePostImages(context, post) }
            onDismiss()
        } else {
            NotificationManager.showError("权限不足", "请允许存储权限后再试")
        }
    }
    // The order of adds is the on-screen order. The mini program entry appears only when WeChat is
    // installed, while the chat and Moments entries are always listed.
    val shareOptions = buildList {
        add(PostShareOption(PostShareType.SendMessage, "私信", R.drawable.ic_share_dm))
        if (wechatInstalled) add(PostShareOption(PostShareType.MiniProgram, "小程序", R.drawable.ic_share_miniprogram))
        add(PostShareOption(PostShareType.Wechat, "微信好友", R.drawable.ic_share_wechat))
        add(PostShareOption(PostShareType.Moments, "朋友圈", R.drawable.ic_wechat_fill))
        add(PostShareOption(PostShareType.GeneratePoster, "生成海报", R.drawable.ic_share_poster))
        add(PostShareOption(PostShareType.CopyLink, "复制链接", R.drawable.ic_share_link_chain))
    }
    val manageOptions = buildList {
        // Saving is offered only for non-video posts (isVideo other than 1) whose download is
        // allowed. Own posts get edit and delete, and others' posts get report.
        if (post.isVideo != 1 && allowDownload) add(PostShareOption(PostShareType.SaveImage, "保存图片", R.drawable.ic_download))
        if (isMine) {
            add(PostShareOption(PostShareType.Edit, "编辑", iconVector = Icons.Filled.Edit))
            add(PostShareOption(PostShareType.Delete, "删除", iconVector = Icons.Filled.Delete))
        } else {
            add(PostShareOption(PostShareType.Report, "举报", iconVector = Icons.Filled.Warning))
        }
    }

    // skipPartiallyExpanded opens the sheet at full height, and the empty dragHandle hides the
    // default handle. Outside taps and the header's close button both call onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
            DalrorelShareSheetHeader(title = "分享至", onDismiss = onDismiss)
            // Both lists use the same row layout, and each row gets its own scroll state so the
            // two rows scroll independently.
            listOf(shareOptions, manageOptions).forEach { options ->
                DalrorelShareOptionsRow(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                ) {
                    // Every button is 64dp wide; a row longer than the screen scrolls instead of
                    // wrapping.
                    options.forEach { option ->
                        DalrorelShareOptionButton(
                            title = option.title,
                            modifier = Modifier.width(64.dp),
                            iconRes = option.iconRes,
                            iconVector = option.iconVector,
                            onClick = PostShareOptionHandler(
                                option, onDismiss, onShowMessagePicker, context, post, coverUrl, {}, scope, onEditPost,
                                onShowReport, requiresLegacyStoragePermission, permissionPurposeController,
                                saveImagePermissionLauncher, onShowPoster, showDeleteConfirm
                            )
                        )
                    }
                }
            }
        }
    }
    // The purpose dialog requested by the save action is drawn only while this host is composed,
    // which is why it sits next to the bottom sheet here.
    PermissionPurposeDialogHost(permissionPurposeController)
}

/** The web page of a post, also behind the QR code of its poster. */
private fun postShareUrl(post: Post): String = "https://www.sharehub.example/post/${post.id}"

/**
 * The title is the first 30 characters of the text, or the author name when the text is blank. For
 * example, a 45-character post keeps its first 30 characters as title and the whole text as
 * description. A blank cover sends no image URL, and no mini program id or path is set.
 */
private fun postShareData(post: Post, coverUrl: String): PostShareData = PostShareData(
    title = post.content.take(30).ifBlank { post.authorName },
    description = post.content,
    imageUrl = coverUrl.ifBlank { null },
    shareUrl = postShareUrl(post),
    miniProgramId = null,
    miniProgramPath = null
)

/**
 * The three share helpers build identical data and differ only in which PostShareManager call
 * receives it.
 */
internal fun shareToMiniProgram(context: Context, post: Post, coverUrl: String) =
    PostShareManager.shareToMiniProgram(context, postShareData(post, coverUrl))

internal fun shareToWechat(context: Context, post: Post, coverUrl: String) =
    PostShareManager.shareToWechat(context, postShareData(post, coverUrl))

internal fun shareToMoments(context: Context, post: Post, coverUrl: String) =
    PostShareManager.shareToMoments(context, postShareData(post, coverUrl))

/**
 * Copies the post's link to the clipboard.
 */
internal fun copyPostLink(context: Context, post: Post) {
    // A plain-text clip holds the same page URL that postShareData sends, so a copied link and a
    // shared card point to one page.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("share_link", postShareUrl(post)))
    NotificationManager.showSuccess("复制成功", "链接已复制")
}

/**
 * Saves the post's images to the gallery; up to Android 9 the storage permission is asked first,
 * after the purpose dialog.
 */
internal fun runSaveImageAction(
    requiresLegacyStoragePermission: Boolean,
    context: Context,
    permissionPurposeController: PermissionPurposeController,
    onDismiss: () -> Unit,
    saveImagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    post: Post
) {
    // Permission is needed only on Android 9 or lower and only while it is not yet granted. On
    // newer versions, or once granted, the save starts at once.
    val needPermission = requiresLegacyStoragePermission && ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED
    if (needPermission) {
        // After the purpose dialog, the system permission request is launched. Its result reaches
        // the launcher registered in PostShareSheet, which starts the save and closes the sheet.
        permissionPurposeController.request(PermissionPurposeSpecs.saveToAlbum("保存图片", "帖子图片")) {
            saveImagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    } else {
        // The save runs in saveImageScope and the sheet is dismissed without waiting. The outcome
        // is reported later by a success or error notice.
        saveImageScope.launch { savePostImages(context, post) }
        onDismiss()
    }
}

/**
 * Images are fetched and saved one at a time, each download on the IO dispatcher. Counting and the
 * notices run on the caller's dispatcher, which is Main for saveImageScope.
 */
private suspend fun savePostImages(context: Context, post: Post) {
    val urls = resolvePostImageUrls(post)
    var saved = 0
    urls.forEachIndexed { index, url ->
        val bitmap = withContext(Dispatchers.IO) {
            // Any failure, such as a bad URL, a network error or data that cannot be read, yields
            // null. That image is skipped instead of stopping the rest.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        // File names use the post id and list index, for example post_42_0 and post_42_1. A save
        // counts only when saveBitmapToGallery returns non-null.
        if (bitmap != null && saveBitmapToGallery(context, bitmap, "post_${post.id}_$index") != null) saved++
    }
    // One notice covers the whole batch. With 3 URLs of which one fails, the success text reports
    // 2 images; with no URLs, or no image saved, the error notice shows.
    if (saved > 0) {
        NotificationManager.showSuccess("保存成功", "已保存${saved}张图片到相册")
    } else {
        NotificationManager.showError("保存失败", "无法保存图片")
    }
}

/**
 * Displays the poster bitmap scaled to fit, with buttons to save it, or to save it and then open
 * WeChat for a chat or Moments. Every button goes through onAction, which may detour through the
 * permission flow before runAction writes the bitmap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PostPosterSheet(poster: Bitmap, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wechatInstalled = remember { PostShareManager.isWechatInstalled(context) }
    // Same rule as the share sheet: the legacy storage permission is needed only up to Android 9.
    val useLegacyStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
    // Remembers which button was pressed while the permission request is out, because the launcher
    // callback only reports granted or not.
    var pendingAction by remember { mutableStateOf<PosterPendingAction?>(null) }
    val permissionController = rememberPermissionPurposeController()
    val runAction: (PosterPendingAction) -> Unit = { action ->
        scope.launch {
            // A timestamped name keeps repeated saves of the same poster apart. Saving always
            // comes first, and if it fails nothing is shared.
            if (saveBitmapToGallery(context, poster, "post_poster_${System.currentTimeMillis()}") == null) {
                NotificationManager.showError("保存失败", "无法保存帖子海报")
            } else if (action == PosterPendingAction.SaveOnly) {
                NotificationManager.showSuccess("保存成功", "海报已保存到相册")
                // Only the plain save closes the sheet; the WeChat paths leave it open.
                onDismiss()
            } else {
                // WeChat takes the poster from the gallery, for a chat and for Moments alike.
                NotificationManager.showSuccess("保存成功", "海报已保存到相册，正在跳转到微信...")
                // Chat and Moments take the same path here: save to the gallery, then open the
                // app.
                PostShareManager.openWechat(context)
            }
        }
    }
    val requestStoragePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingAction
        // The pending action is taken and cleared before use, so a later result cannot run it
        // twice. If the permission is granted but nothing is pending, nothing happens; a denial
        // shows an error.
        pendingAction = null
        if (granted && action != null) runAction(action) else if (!granted) NotificationManager.showError("权限不足", "请允许存储权限后再试")
    }
    val onAction: (PosterPendingAction) -> Unit = { action ->
        val needPermission = useLegacyStorage && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
        if (needPermission) {
            // The action is stored before the purpose dialog because the launcher callback reads
            // it when the system answers.
            pendingAction = action
            permissionController.request(PermissionPurposeSpecs.saveToAlbum("帖子海报保存", "帖子海报")) {
                requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            runAction(action)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        // The column takes 92% of the available height, and the image gets whatever space the
        // header and button row leave, through weight(1f).
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            DalrorelShareSheetHeader(title = "分享海报", onDismiss = onDismiss)
            Image(
                bitmap = poster.asImageBitmap(),
                contentDescription = "帖子海报",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp, vertical = 20.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
            DalrorelShareOptionsRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 16.dp)) {
                // Without WeChat only the save button is shown, and its weight gives it the full
                // row width.
                if (wechatInstalled) {
                    DalrorelShareOptionButton("微信", Modifier.weight(1f), R.drawable.ic_wechat_fill) { onAction(PosterPendingAction.Wechat) }
                    DalrorelShareOptionButton("朋友圈", Modifier.weight(1f), R.drawable.ic_camera) { onAction(PosterPendingAction.Moments) }
                }
                DalrorelShareOptionButton("保存", Modifier.weight(1f), R.drawable.ic_download) { onAction(PosterPendingAction.SaveOnly) }
            }
        }
    }
    PermissionPurposeDialogHost(permissionController)
}

/**
 * 选择联系人，把帖子私信过去；发送成功后关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PostMessagePickerSheet(post: Post, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<MessageContact>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var selectedTab by remember { mutableStateOf(ContactTab.Recent) }
    // Kept across recompositions and handed to PostMessageContactItem together with the scope, the
    // post and onDismiss.
    val sendingUserId = remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(Unit) {
        // All contacts are loaded once when the sheet opens, and a null response gives an empty
        // list. isLoading is cleared after the request returns, so an empty result shows the empty
        // text.
        contacts = withContext(Dispatchers.IO) { MessageContactsRequest(DalrorelApplication.apiService)() }?.data.orEmpty()
        isLoading = false
    }
    val tabs = ContactTab.entries
    // Each tab maps to the type string that contacts carry, for example Friends to "friend".
    // Filtering happens locally on every recomposition, so switching tabs sends no new request.
    val contactType = when (selectedTab) {
        ContactTab.Recent -> "recent"
        ContactTab.Groups -> "group"
        ContactTab.Friends -> "friend"
        ContactTab.Following -> "following"
        ContactTab.Followers -> "follower"
    }
    val filtered = contacts.filter { it.type == contactType }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f)) {
            DalrorelShareSheetHeader(title = "发送给", onDismiss = onDismiss)
            // Tab items share one content object and are keyed by enum name, so each tab keeps its
            // key between recompositions.
            val tabContent = ContactTabItemContent(tabs, selectedTab) { selectedTab = it }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    count = tabs.size,
                    key = ContactTabItemKey({ it.name }, tabs),
                    contentType = ContactTabItemContentType(ContactTabItemsDefaultKey, tabs)
                ) { index -> with(tabContent) { invoke(index) } }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Loading takes precedence over the empty text. With contacts loaded but none of
                // the selected type, the empty text shows instead of a list.
                when {
                    isLoading -> Text(text = "加载中...", color = ThemeColor.fontt)
                    filtered.isEmpty() -> Text(text = "暂无联系人", color = ThemeColor.fontt)
                    else -> {
                        val itemContent = PostMessageContactItem(filtered, scope, post, onDismiss, sendingUserId)
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            items(filtered.size) { index -> itemContent.invoke(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width row without ripple (indication is null) showing avatar, name, type label and a send
 * label. isSelected switches that label to the sending text in the muted color; what a tap does is
 * left to onClick.
 */
@Composable
internal fun ContactRow(contact: MessageContact, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = contact.avatar.asAvatarUrl(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(46.dp).clip(CircleShape).background(ThemeColor.bgs)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = contact.name, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(text = contact.typeName, color = ThemeColor.fontt, fontSize = 12.sp)
        }
        Text(
            text = if (isSelected) "发送中..." else "发送",
            color = if (isSelected) ThemeColor.fontt else ThemeColor.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * These two accessors let code outside the composable read and write the sending id through its
 * state holder.
 */
internal fun sendingUserIdOf(state: MutableState<Long?>): Long? = state.value

internal fun setSendingUserId(state: MutableState<Long?>, value: Long?) { state.value = value }

/**
 * Sends the post to a group (a contact with a teamId) or, through its session, to a user.
 */
internal suspend fun sendPostMessage(post: Post, contact: MessageContact): Boolean {
    val apiService = DalrorelApplication.apiService
    // A blank post text is replaced by the author name, so a post without text still sends
    // something.
    val content = post.content.ifBlank { post.authorName }
    val response = withContext(Dispatchers.IO) {
        // runCatching turns any exception, including one from session creation, into null, which
        // leads to the generic failure notice.
        runCatching {
            // A non-null teamId sends to that group chat. Otherwise a chat session with the user
            // is created first, and its id goes with the message.
            val teamId = contact.teamId
            if (teamId != null) {
                apiService.sendTeamChatText(teamId = teamId, content = content, postId = post.id)
            } else {
                // When session creation gives no id, 0 is passed as the session id.
                val sessionId = apiService.createChatSession(receiverId = contact.id).data?.id ?: 0L
                apiService.sendChatText(receiverId = contact.id, content = content, sessionId = sessionId, postId = post.id)
            }
        }.getOrNull()
    }
    if (response != null && response.isSuccess) {
        NotificationManager.showSuccess("已发送", "内容已发送给 ${contact.name}")
        // Only a successful send signals the session refresh bus and returns true; every other
        // case shows the error and returns false.
        MessageSessionRefreshBus.emit()
        return true
    }
    NotificationManager.showError("发送失败", response?.message ?: "发送失败")
    return false
}
