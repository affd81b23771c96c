// ComposableSingletons$PublishScreenKt holds the fixed slots of this screen; the file has another name so that
// the Compose compiler's own singletons class for it does not clash with that object.
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.ContentType
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.MediaUrlHelper
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.PublishViewModel
import com.google.gson.Gson
import kotlinx.coroutines.launch

/** 本地媒体的 Uri（相册条目带 uri，外部传入的可能只有 url） */
internal val MediaItem.localUri: Uri
    get() = uri ?: Uri.parse(url.orEmpty())

/**
 * 上传媒体后保存草稿：正文、类型、图片包与首图、视频地址与尺寸一起写入草稿内容
 */
internal suspend fun saveMediaDraft(
    context: Context,
    viewModel: PublishViewModel,
    content: String,
    mediaItems: List<MediaItem>
): Result<Unit> = runCatching {
    // The draft kind comes from the first item alone, and an empty list counts as a post with no
    // images.
    val isVideo = mediaItems.firstOrNull()?.isVideo == true
    // Items are uploaded one after another in list order, with "video" or "post" as the second
    // argument according to each item's own flag. Each returned key becomes a full URL and then a
    // relative one. Any thrown error ends runCatching, and nothing is saved.
    val uploaded = mediaItems.map { item ->
        val key = QiniuUploadManager.uploadUri(context, item.localUri, if (item.isVideo) "video" else "post")
        MediaUrlHelper.toRelativeUrl(QiniuUploadManager.getFullFileURL(key))
    }
    // The top-level width and height come from the first item and are written as strings, "0" when
    // the list is empty, while imgpack keeps the numbers as they are.
    val first = mediaItems.firstOrNull()
    // imgpack pairs uploaded[i] with mediaItems[i]'s size, which holds because map keeps order.
    // For a video, imgpack and imgsrc are empty and viosrc is the first upload. For example, two
    // photos give two imgpack entries, imgsrc set to the first URL and isvio 0. The resulting JSON
    // goes to viewModel.saveDraft, whose Result is returned, and a failure is passed on unchanged.
    Gson().toJson(
        mapOf(
            "content" to content,
            "ptype" to if (isVideo) ContentType.REELS.value else ContentType.POST.value,
            "isvio" to if (isVideo) 1 else 0,
            "imgpack" to if (isVideo) emptyList() else uploaded.mapIndexed { index, src ->
                mapOf("src" to src, "width" to mediaItems[index].width, "height" to mediaItems[index].height)
            },
            "imgsrc" to if (isVideo) "" else uploaded.firstOrNull().orEmpty(),
            "viosrc" to if (isVideo) uploaded.firstOrNull().orEmpty() else "",
            "width" to (first?.width ?: 0).toString(),
            "height" to (first?.height ?: 0).toString()
        )
    )
}.fold(
    onSuccess = { draftContent -> viewModel.saveDraft(draftContent) },
    onFailure = { Result.failure(it) }
)

/**
 * One square grid cell. When isDisabled, the thumbnail fades to 40% and taps are ignored. The
 * corner badge is always drawn: accent-coloured when selected, otherwise a dark circle. Its number
 * comes only from selectionOrder, independently of isSelected.
 */
@Composable
fun MediaItemView(
    item: MediaItem,
    isSelected: Boolean,
    isDisabled: Boolean,
    selectionOrder: Int?,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(ThemeColor.bgs)
            .clickable(enabled = !isDisabled, onClick = onClick)
    ) {
        AsyncImage(
            model = item.localUri,
            contentDescription = if (item.isVideo) "视频" else "图片",
            modifier = Modifier.fillMaxSize().alpha(if (isDisabled) 0.4f else 1f),
            contentScale = ContentScale.Crop
        )
        if (item.isVideo) {
            // duration is treated as milliseconds, so 75500 gives 75 seconds, shown as "1:15".
            // Minutes are not capped, so 3725000 shows "62:05".
            val seconds = item.duration / 1000
            Text(
                "%d:%02d".format(seconds / 60, seconds % 60),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (isSelected) ThemeColor.accent else Color.Black.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            if (selectionOrder != null) {
                Text(selectionOrder.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * A 56 dp thumbnail in the selected strip. A tap on the image runs onClick, while the close icon
 * has its own clickable, so a tap there runs onDelete instead.
 */
@Composable
fun SelectedMediaItemView(item: MediaItem, index: Int, onClick: () -> Unit, onDelete: () -> Unit) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = item.localUri,
            contentDescription = "已选$index",
            modifier = Modifier.fillMaxSize().background(ThemeColor.bgs),
            contentScale = ContentScale.Crop
        )
        Icon(
            Icons.Default.Close,
            contentDescription = "移除",
            tint = Color.White,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(16.dp)
                .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                .clickable(onClick = onDelete)
        )
    }
}

/**
 * 媒体库：最近的图片与视频，按选择顺序多选（图文与视频互斥，视频单选），底部为已选条与预览；
 * 有选择时关闭会询问是否保存草稿
 */
@Composable
fun PublishScreen(
    onClose: () -> Unit,
    onNext: (List<MediaItem>) -> Unit,
    viewModel: PublishViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mediaItems by viewModel.mediaItems.collectAsState()
    val selectedItems by viewModel.selectedItems.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    // previewIndex, when not null, is the position in selectedItems at which the full-screen
    // preview opens.
    var showDraftDialog by remember { mutableStateOf(false) }
    var previewIndex by remember { mutableStateOf<Int?>(null) }

    // The Unit key runs the first library load once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadMediaLibrary(context) }

    // With nothing selected the screen closes at once. Otherwise the draft dialog decides whether
    // onClose runs.
    val close = { if (selectedItems.isEmpty()) onClose() else showDraftDialog = true }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = close, content = `ComposableSingletons$PublishScreenKt`.`lambda$_266134848`)
                Box(Modifier.weight(1f)) { `ComposableSingletons$PublishScreenKt`.`lambda$466112942`() }
                // onNext can only fire with at least one selected item, so receivers may read the
                // first element. With three items the label reads "下一步(3)".
                TextButton(onClick = { onNext(selectedItems) }, enabled = selectedItems.isNotEmpty()) {
                    Text(
                        if (selectedItems.isEmpty()) "下一步" else "下一步(${selectedItems.size})",
                        color = if (selectedItems.isEmpty()) ThemeColor.fontSecondary else ThemeColor.accent
                    )
                }
            }
            // The filtered list is recomputed only when mediaItems emits a new value, not when the
            // selection changes.
            val items = remember(mediaItems) { viewModel.getFilteredItems() }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Twelve placeholder cells show only while loading with nothing to display. Once
                // items exist, later loads show none.
                if (isLoading && items.isEmpty()) {
                    items(12, itemContent = `ComposableSingletons$PublishScreenKt`.`lambda$1790640106`)
                }
                // Cells are keyed by item id, so each keeps its identity as more items are
                // appended.
                items(items.size, key = MediaGridKey({ it.id }, items)) { index ->
                    MediaGridItemContent(
                        items,
                        selectedItems,
                        viewModel::isItemDisabled,
                        viewModel::getSelectionOrder,
                        viewModel::toggleSelection
                    )(this, index)
                    // Composing the last cell while hasMore is true starts one load per distinct
                    // last index. With 30 items, cell 29 triggers a load; after the list grows to
                    // 60, cell 59 triggers the next. Recomposing the same cell does not relaunch
                    // it.
                    if (index == items.lastIndex && hasMore) {
                        LaunchedEffect(index) { mediaGridLoadMore { viewModel.loadMoreMedia(context) } }
                    }
                }
            }
            // The strip lists items in selection order, keyed by id, so removing one does not move
            // another's state.
            if (selectedItems.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(selectedItems.size, key = { selectedItems[it].id }) { index ->
                        BottomSelectionItemContent(
                            selectedItems,
                            { item -> previewIndex = selectedItems.indexOf(item) },
                            viewModel::removeSelectedItem
                        )(this, index)
                    }
                }
            }
        }

        // The value is copied to a local so the null check smart-casts. The range check hides the
        // preview if removals leave the stored index out of bounds, while previewIndex itself is
        // kept.
        val preview = previewIndex
        if (preview != null && preview in selectedItems.indices) {
            // initialPage is used only when this state is first created. The page count follows
            // selectedItems while the preview is open.
            val pagerState = rememberPagerState(initialPage = preview) { selectedItems.size }
            Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                IconButton(onClick = { previewIndex = null }) {
                    Icon(Icons.Default.Close, contentDescription = "关闭预览", tint = Color.White)
                }
                HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                    AsyncImage(
                        model = selectedItems[page].localUri,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                LazyRow(
                    modifier = Modifier.height(72.dp),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(selectedItems.size) { index -> ImagePreviewItemContent(selectedItems, pagerState)(this, index) }
                }
            }
        }
    }

    // Confirm hides the dialog and saves the selection as a draft with empty text. It closes only
    // on success and shows an error otherwise. The other button closes without saving, and tapping
    // outside only hides the dialog.
    if (showDraftDialog) {
        AlertDialog(
            onDismissRequest = { showDraftDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDraftDialog = false
                        scope.launch {
                            // This runs in the composition's scope, so leaving the screen cancels
                            // an upload that is still running.
                            saveMediaDraft(context, viewModel, "", selectedItems)
                                .onSuccess {
                                    NotificationManager.showSuccess("草稿已保存")
                                    onClose()
                                }
                                .onFailure { NotificationManager.showError("保存草稿失败", it.message) }
                        }
                    },
                    content = `ComposableSingletons$PublishScreenKt`.`lambda$_1502792610`
                )
            },
            dismissButton = {
                TextButton(onClick = onClose, content = `ComposableSingletons$PublishScreenKt`.`lambda$_2087564260`)
            },
            title = `ComposableSingletons$PublishScreenKt`.`lambda$_2071983369`,
            text = `ComposableSingletons$PublishScreenKt`.`lambda$1930598102`,
            containerColor = ThemeColor.bgf
        )
    }
}
