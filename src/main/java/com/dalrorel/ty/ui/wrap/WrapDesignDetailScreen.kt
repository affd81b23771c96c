/*
 * Shows one shared wrap design with its image, model, author, likes and download count. The user
 * can like it, save it to the gallery, export it as a PNG, and read or write a two-level comment
 * thread. WrapDesignDetailViewModel holds the design and a flat comment list. The screen splits
 * that list into top-level comments and replies grouped by parent id, then passes both, with
 * expansion and reply-target state, to the row renderer. Reply taps go through activateReplyTarget
 * to set the target and focus the input. Send resolves a parent id, posts, and its callback resets
 * text, target and keyboard. copyFileToUri copies a local file into a chosen document on the IO
 * dispatcher.
 */
package com.dalrorel.ty.ui.wrap

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.WrapComment
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.viewmodel.WrapDesignDetailViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 车身贴设计详情：预览、点赞、保存到相册、导出文件与评论 */
@Composable
fun WrapDesignDetailScreen(designId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Held with remember rather than a ViewModelProvider, so it lives only as long as this
    // composition. The design and comments load through the effect below.
    val viewModel = remember { WrapDesignDetailViewModel() }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Maps a top-level comment id to whether its replies are expanded. Being a state map, a toggle
    // recomposes the list.
    val expandedComments = remember { mutableStateMapOf<Int, Boolean>() }
    // Null means the next comment is top-level. Otherwise it names the comment or reply being
    // answered.
    val activeReplyTarget = remember { mutableStateOf<WrapReplyTarget?>(null) }
    val isCommentInputFocused = remember { mutableStateOf(false) }
    val commentInputFocusRequester = remember { FocusRequester() }
    val commentText = remember { mutableStateOf("") }
    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    // Writing happens in ExportFileWriter, which gets the pending file. A cancelled save dialog
    // just clears the pending file.
    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri: Uri? ->
        if (uri != null) scope.launch(block = ExportFileWriter(context, uri, pendingExportFile)) else pendingExportFile.value = null
    }

    // Keyed on designId, so opening another design reloads it and refreshes its comments from the
    // start.
    LaunchedEffect(designId) {
        viewModel.loadDesign(designId)
        viewModel.loadComments(designId, refresh = true)
    }
    BackHandler(onBack = onBack)

    val design = viewModel.design
    val topLevelComments = viewModel.comments.filter { it.parentId == null }
    // The !! cannot fail because the filter keeps only non-null parent ids. Example: A(null),
    // B(parent A), C(parent A), D(null) give top-level [A, D] and replies {A: [B, C]}.
    val repliesByParent = viewModel.comments.filter { it.parentId != null }.groupBy { it.parentId!! }
    // Rebuilt on each recomposition, so rows always use the current split lists and state holders.
    val commentItem = WrapCommentItemContent(
        topLevelComments, repliesByParent, expandedComments, scope, keyboardController, topLevelComments, viewModel,
        designId, activeReplyTarget, isCommentInputFocused, commentInputFocusRequester
    )

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.shopBg).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(R.drawable.ic_back_arrow),
                contentDescription = "返回",
                modifier = Modifier.size(20.dp).clickable { onBack() },
                tint = ThemeColor.font
            )
            Spacer(Modifier.width(8.dp))
            // Falls back to "设计详情" while the design is loading or when its title is null or blank.
            Text(design?.title?.takeIf { it.isNotBlank() } ?: "设计详情", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AsyncImage(
                        model = design?.let { MediaUrlHelper.toAbsoluteUrl(it.imageUrl, fallbackBase = "https://media.wrap-gallery.example") },
                        contentDescription = design?.title ?: "wrap",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface),
                        contentScale = ContentScale.Fit
                    )
                    if (design != null) {
                        Text("适用车型：${design.name}", color = ThemeColor.fontt, fontSize = 13.sp)
                        Text(design.userName, color = ThemeColor.fontt, fontSize = 12.sp)
                        design.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = ThemeColor.font, fontSize = 14.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Row(
                                modifier = Modifier.clickable { viewModel.toggleLike() },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // isLiked is an Int flag: only 1 shows the filled red heart, and
                                // any other value shows the outline.
                                Icon(
                                    painterResource(if (design.isLiked == 1) R.drawable.ic_heart else R.drawable.ic_heart_off),
                                    contentDescription = "点赞",
                                    modifier = Modifier.size(18.dp),
                                    tint = if (design.isLiked == 1) Color.Red else ThemeColor.fontSecondary
                                )
                                Text(design.likeCount.toString(), color = ThemeColor.fontSecondary, fontSize = 13.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(painterResource(R.drawable.ic_download), null, modifier = Modifier.size(16.dp), tint = ThemeColor.fontSecondary)
                                Text(design.downloadCount.toString(), color = ThemeColor.fontSecondary, fontSize = 13.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            TextButton(onClick = {
                                val url = MediaUrlHelper.toAbsoluteUrl(design.imageUrl, fallbackBase = "https://media.wrap-gallery.example")
                                scope.launch(block = SaveDesignImage(url, context, design, viewModel))
                            }) { Text("保存到相册", color = ThemeColor.accent, fontSize = 13.sp) }
                            TextButton(onClick = {
                                scope.launch(block = WrapDesignExportDownload(viewModel, context, createDocumentLauncher, pendingExportFile))
                            }) { Text("导出", color = ThemeColor.accent, fontSize = 13.sp) }
                        }
                    }
                    // The count comes from the design record and is 0 before it loads, whatever
                    // number of comments is loaded.
                    Text("评论 ${design?.commentCount ?: 0}", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The empty-state item appears only when there is no top-level comment. Otherwise rows
            // are keyed by comment id, so they keep their state when the list changes.
            if (topLevelComments.isEmpty()) {
                item(content = wrapDesignDetailItem)
            } else {
                items(topLevelComments.size, key = { topLevelComments[it].id }) { index -> commentItem(this, index) }
            }
        }
        // Read once per recomposition, so the hint and the send handler see the same target.
        val target = activeReplyTarget.value
        Row(
            modifier = Modifier.fillMaxWidth().background(ThemeColor.surface).navigationBarsPadding().imePadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.weight(1f)) {
                BasicTextField(
                    value = commentText.value,
                    onValueChange = { commentText.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(commentInputFocusRequester)
                        .onFocusChanged { isCommentInputFocused.value = it.isFocused },
                    textStyle = TextStyle(color = ThemeColor.font, fontSize = 14.sp),
                    decorationBox = { inner ->
                        if (commentText.value.isEmpty()) {
                            // Example: replying to a reply by a user named Li shows "回复 Li". With
                            // no target, the generic prompt shows.
                            val hint = when (target) {
                                is WrapReplyTarget.CommentTarget -> "回复 ${target.comment.userName}"
                                is WrapReplyTarget.ReplyTarget -> "回复 ${target.reply.userName}"
                                null -> "说点什么..."
                            }
                            Text(hint, color = ThemeColor.fontSecondary, fontSize = 14.sp)
                        }
                        inner()
                    }
                )
            }
            // Disabled while a post is in flight to avoid sending the same comment twice.
            TextButton(
                enabled = !viewModel.isSendingComment,
                onClick = {
                    // A reply to a reply stays in its parent comment's thread.
                    val parentId = when (target) {
                        is WrapReplyTarget.CommentTarget -> target.comment.id
                        is WrapReplyTarget.ReplyTarget -> target.parentComment.id
                        // Example: answering reply R inside comment C sends C's id, so the thread
                        // stays at two levels. With no target the parent is null.
                        null -> null
                    }
                    viewModel.postComment(designId, commentText.value.trim(), parentId) {
                        // The callback resets the input, drops the reply target and hides the
                        // keyboard, ready for a fresh top-level comment.
                        commentText.value = ""
                        activeReplyTarget.value = null
                        keyboardController?.hide()
                    }
                }
            ) { Text("发送", color = ThemeColor.accent, fontSize = 14.sp) }
        }
    }
}

/** Sets the reply target, then focuses the comment input and shows the keyboard. */
internal fun activateReplyTarget(
    activeReplyTarget: MutableState<WrapReplyTarget?>,
    scope: CoroutineScope,
    isCommentInputFocused: MutableState<Boolean>,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    target: WrapReplyTarget
) {
    // The target is set before the coroutine starts, so the hint switches at once even if focusing
    // fails.
    activeReplyTarget.value = target
    scope.launch {
        // requestFocus throws when the FocusRequester is not yet attached to the field.
        // runCatching swallows that, and the flag and keyboard steps still run.
        runCatching { focusRequester.requestFocus() }
        isCommentInputFocused.value = true
        keyboardController?.show()
    }
}

/** A top-level comment with its visible replies; more than two replies fold behind a toggle. */
@Composable
internal fun WrapCommentThreadItem(
    comment: WrapComment,
    visibleReplies: List<WrapComment>,
    totalReplyCount: Int,
    isExpanded: Boolean,
    onReplyClick: () -> Unit,
    onReplySubmit: (WrapComment) -> Unit,
    onToggleReplies: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        WrapCommentLine(comment, onReply = onReplyClick)
        // Only the replies the caller chose are drawn, each indented 24dp under the top-level
        // comment.
        visibleReplies.forEach { reply ->
            Box(modifier = Modifier.padding(start = 24.dp, top = 6.dp)) { WrapCommentLine(reply, onReply = { onReplySubmit(reply) }) }
        }
        // The toggle appears only with more than two replies. Example: 5 replies collapsed shows
        // "展开5条回复", and expanded shows "收起回复".
        if (totalReplyCount > 2) {
            Text(
                if (isExpanded) "收起回复" else "展开${totalReplyCount}条回复",
                modifier = Modifier.padding(start = 24.dp, top = 6.dp).clickable(onClick = onToggleReplies),
                color = ThemeColor.accent,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun WrapCommentLine(comment: WrapComment, onReply: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Draws the author name, the content and a "回复" link that calls onReply.
        Text(comment.userName, color = ThemeColor.fontt, fontSize = 12.sp)
        Text(comment.content, color = ThemeColor.font, fontSize = 14.sp)
        Text("回复", modifier = Modifier.clickable(onClick = onReply), color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

/** Copies [file] into the document at [uri]; false when it cannot be written. */
internal suspend fun copyFileToUri(context: Context, file: File, uri: Uri): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // Returns true only after the whole file is copied and both streams are closed by use. A
        // null output stream gives false, and any exception, such as a missing file or a refused
        // URI, becomes false through getOrDefault.
        context.contentResolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } } != null
    }.getOrDefault(false)
}
