/*
 * Renders a paged, two-column staggered grid of the user's drafts from DraftListViewModel, with
 * single and batch deletion. The screen collects the view model's drafts, loading, paging and
 * error flows as state and shows one of three bodies: an error panel with retry, an empty panel,
 * or the grid. Selection, the draft picked for a single delete, and dialog visibility are local
 * remembered state. One confirmation dialog serves both kinds of delete, told apart by whether
 * draftToDelete is set. Each card sizes its media area from the draft's width and height strings
 * through draftCardHeight.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.Draft
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.DraftListViewModel
import kotlin.math.abs

/**
 * Hosts the whole draft screen; onBack is called only from the navigation icon.
 */
@Composable
fun DraftListScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model and its loaded pages survive recomposition.
    val viewModel: DraftListViewModel = viewModel()
    val drafts by viewModel.drafts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    // Selection stores draft ids rather than Draft objects, so it stays tied to the same drafts
    // when the list is replaced by fresh instances after a reload.
    var selectedDraftIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var isSelectionMode by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A non-null draftToDelete marks a single-card delete; when it is null and the dialog is open,
    // the dialog acts on the batch selection.
    var draftToDelete by remember { mutableStateOf<Draft?>(null) }

    // 第一次加载
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and asks for a
        // refreshed first page.
        viewModel.loadDrafts(refresh = true)
    }

    // Leaving selection mode drops every chosen id; on the first composition the mode is false and
    // the set is already empty, so nothing changes.
    LaunchedEffect(isSelectionMode) {
        if (!isSelectionMode) selectedDraftIds = emptySet()
    }

    val bgColor = ThemeColor.bg

    Scaffold(
        containerColor = bgColor,
        topBar = {
            TopAppBar(
                title = {
                    Text(text = "草稿箱")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    if (isSelectionMode) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(
                                onClick = {
                                    selectedDraftIds = if (selectedDraftIds.isEmpty()) {
                                        drafts.map { it.id }.toSet()
                                    } else emptySet()
                                }
                            ) {
                                Text(
                                    text = if (selectedDraftIds.isEmpty()) "全选" else "取消全选",
                                    color = ThemeColor.font,
                                    fontSize = 13.sp
                                )
                            }

                            // The batch delete button appears only while at least one id is
                            // selected, so opening the dialog from here always gives the batch
                            // path something to delete.
                            if (selectedDraftIds.isNotEmpty()) {
                                TextButton(onClick = { showDeleteDialog = true }) {
                                    Text(
                                        text = "删除",
                                        color = ThemeColor.font,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    } else {
                        TextButton(onClick = { isSelectionMode = true }) {
                            Text(
                                text = "选择",
                                color = ThemeColor.font,
                                fontSize = 13.sp
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.bg,
                    navigationIconContentColor = ThemeColor.font,
                    titleContentColor = ThemeColor.font
                )
            )
        }
    ) { padding ->
        when {
            // The error check comes first, so an error message replaces the grid even when drafts
            // are already loaded.
            !errorMessage.isNullOrBlank() -> {
                DraftErrorState(
                    message = errorMessage ?: "加载失败",
                    onRetry = { viewModel.loadDrafts(refresh = true) },
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ThemeColor.bg)
                        .padding(padding)
                )
            }

            // The empty panel waits until loading ends. During a first load with no drafts the
            // grid branch is taken and shows no cards, because the skeleton row below also needs
            // at least one draft.
            drafts.isEmpty() && !isLoading -> {
                DraftEmptyState(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ThemeColor.bg)
                        .padding(padding)
                )
            }

            else -> {
                // Two fixed columns; each card takes its height from its own media, so columns
                // fill unevenly in the staggered layout.
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ThemeColor.bg)
                        .padding(padding),
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        top = 12.dp,
                        end = 12.dp,
                        bottom = 24.dp
                    ),
                    verticalItemSpacing = 12.dp,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)

                ) {
                    // Keying by id keeps each card's composition and its item-scoped
                    // LaunchedEffect bound to the same draft when items are inserted or removed.
                    items(drafts, key = { it.id }) { draft ->
                        DraftCard(
                            draft = draft,
                            isSelectionMode = isSelectionMode,
                            isSelected = selectedDraftIds.contains(draft.id),
                            onClick = {
                                if (isSelectionMode) {
                                    // Outside selection mode a tap on the card body does nothing.
                                    selectedDraftIds = selectedDraftIds.toggleSelection(draft.id)
                                }
                            },
                            onDelete = {
                                draftToDelete = draft
                                showDeleteDialog = true
                            }
                        )
                        // 每个条目显示时，若还有更多数据则触发加载
                        if (hasMore) {
                            // Drives paging: every card composed while hasMore is true launches
                            // one loadMore call keyed by its id. Lazy items compose only near the
                            // viewport, so scrolling that brings new cards into view starts new
                            // calls, and a card that scrolls away and back launches again.
                            LaunchedEffect(draft.id) { viewModel.loadMore() }
                        }
                    }
                    // During a reload with drafts already on screen, a full-width skeleton row is
                    // appended after the existing cards.
                    if (isLoading && drafts.isNotEmpty()) {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            DraftSkeletonGrid()
                        }
                    }
                    // The paging spinner spans both columns so it sits centred below the last row.
                    if (isLoadingMore) {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                    }
                    // The end marker shows only after paging is exhausted and at least one draft
                    // exists, so an empty list never shows it.
                    if (!hasMore && drafts.isNotEmpty()) {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            Text(
                                text = "没有更多了",
                                color = ThemeColor.fontSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold, so it overlays whichever body is showing.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { draftToDelete = null; showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val draft = draftToDelete
                        if (draft != null) {
                            // The dialog stays open until the callback runs. Dismissing it
                            // meanwhile clears draftToDelete, so a later batch delete takes the
                            // batch path.
                            viewModel.deleteDraft(draft.id) { success ->
                                if (success) {
                                    // Feedback goes through the app's NotificationManager; the
                                    // single-delete path closes the dialog and clears the target
                                    // whatever the result.
                                    NotificationManager.showSuccess("删除成功", "草稿已删除")
                                } else {
                                    NotificationManager.showError("删除失败", "请稍后重试")
                                }
                                draftToDelete = null
                                showDeleteDialog = false
                            }
                        } else if (selectedDraftIds.isNotEmpty()) {
                            // toList() takes a snapshot of the ids at the moment of the tap, so
                            // later selection changes do not alter this request.
                            viewModel.deleteDrafts(selectedDraftIds.toList()) { success ->
                                if (success) {
                                    // The count is read from selectedDraftIds when the callback
                                    // runs, just before the next line clears it.
                                    NotificationManager.showSuccess("删除成功", "已删除${selectedDraftIds.size}个草稿")
                                    selectedDraftIds = emptySet()
                                    isSelectionMode = false
                                } else {
                                    // On failure the selection and selection mode stay as they
                                    // were, so the same drafts can be deleted again.
                                    NotificationManager.showError("删除失败", "请稍后重试")
                                }
                                showDeleteDialog = false
                            }
                        } else {
                            // With neither a single target nor a selection there is nothing to
                            // delete, so the dialog just closes.
                            showDeleteDialog = false
                        }
                    }
                ) {
                    Text(text = "删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { draftToDelete = null; showDeleteDialog = false }) {
                    Text(text = "取消")
                }
            },
            title = {
                Text(text = "确认删除")
            },
            text = {
                val desc = if (draftToDelete != null) {
                    "确定要删除这个草稿吗？"
                } else {
                    "确定要删除选中的 ${selectedDraftIds.size} 个草稿吗？"
                }
                Text(
                    text = desc,
                    color = ThemeColor.fontSecondary,
                    fontSize = 13.sp
                )
            },
            containerColor = ThemeColor.bgf
        )
    }
}

/**
 * Returns a new set rather than changing this one, so assigning it to the state variable triggers
 * recomposition. For example, {1, 2} toggled with 2 gives {1}, and toggled with 3 gives {1, 2, 3}.
 */
private fun Set<Long>.toggleSelection(id: Long): Set<Long> =
    if (contains(id)) this - id else this + id

/**
 * 草稿卡片（瀑布流）
 */
@Composable
private fun DraftCard(
    draft: Draft,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The same shape clips the card and outlines the selection overlay, so the border follows the
    // clipped corners.
    val cardShape = RoundedCornerShape(16.dp)
    // Box stacks its children in order: the card content first, then the selection overlay drawn
    // on top of it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .clickable(onClick = onClick)
    ) {
        Column() {
            // 图片区域
            BoxWithConstraints {
                // maxWidth is the width this card gets in its grid column, so media height scales
                // with the column.
                val cardHeight = draftCardHeight(draft, maxWidth)
                val mediaShape = RoundedCornerShape(12.dp)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(cardHeight)
                        .clip(mediaShape)
                        .background(
                            color = ThemeColor.bgs.copy(alpha = 0.3f),
                            shape = mediaShape
                        )
                ) {
                    // A remote image is used only when the URL is non-blank; Crop fills the fixed
                    // height, trimming whatever does not fit the box's aspect ratio.
                    if (!draft.imgsrc.isNullOrBlank()) {
                        AsyncImage(
                            model = draft.imgsrc,
                            contentDescription = draft.content,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(cardHeight)
                                .clip(mediaShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Without an image, a play glyph marks drafts whose isVideo is 1 and a
                        // generic image glyph marks every other value.
                        val fallbackIcon = if (draft.isVideo == 1) {
                            Icons.Default.PlayArrow
                        } else {
                            Icons.Default.Image
                        }
                        Icon(
                            imageVector = fallbackIcon,
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(24.dp),
                            tint = ThemeColor.fontSecondary.copy(alpha = 0.6f)
                        )
                    }

                    // The video badge is drawn whether or not an image loaded, in the top-end
                    // corner above the media.
                    if (draft.isVideo == 1) {
                        Icon(
                            imageVector = Icons.Default.PlayCircleFilled,
                            contentDescription = "视频",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .size(22.dp),
                            tint = Color.White
                        )
                    }
                }
            }

            // 文本区
            Column(
                modifier = Modifier
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                    // Blank content hides the text entirely; otherwise it is trimmed and cut to
                    // two lines with an ellipsis.
                    if (draft.content.isNotBlank()) {
                        Text(
                            text = draft.content.trim(),
                            color = ThemeColor.font.copy(alpha = 0.8f),
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null atime shows as empty text, leaving the delete icon alone at the right
                    // edge.
                    Text(
                        text = draft.atime ?: "",
                        color = ThemeColor.fontSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The icon has its own clickable nested inside the card's, so a tap on it goes
                    // to onDelete instead of the card. It opens the single-delete dialog even in
                    // selection mode.
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "删除",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable(onClick = onDelete),
                        tint = ThemeColor.fontSecondary
                    )
                }

            }
        }

        // 选择模式覆盖
        if (isSelectionMode && isSelected) {
            // matchParentSize sizes the tint to the card without taking part in measuring it, so
            // the card's height is unchanged.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        color = ThemeColor.accent.copy(alpha = 0.1f),
                        shape = cardShape
                    )
                    .border(2.dp, ThemeColor.accent, cardShape)
            )
            // Without an alignment modifier the check mark sits in the Box's top-start corner,
            // opposite the video badge.
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = "已选中",
                modifier = Modifier
                    .padding(8.dp)
                    .size(20.dp)
                    .background(ThemeColor.fontf, CircleShape),
                tint = ThemeColor.accent
            )
        }
    }
}

/**
 * Gives the media height as the card width times the draft's height-to-width ratio, kept between
 * 120.dp and four thirds of the width. For example, width "1000", height "1500" and a 180.dp card
 * give 270.dp, capped to 240.dp; height "300" gives 54.dp, raised to 120.dp.
 */
private fun draftCardHeight(draft: Draft, cardWidth: Dp): Dp {
    // rawRatio holds the parsed height and ratio the parsed width; toFloatOrNull yields null for
    // missing or non-numeric strings, which sends them to the 200.dp default.
    val rawRatio = draft.height?.toFloatOrNull()
    val ratio = draft.width?.toFloatOrNull()
    return if (ratio != null && rawRatio != null && ratio > 0f && rawRatio > 0f) {
        // Both values are already positive here, so the quotient cannot be zero or negative.
        val heightRatio = rawRatio / ratio
        // Only finite ratios are scaled; infinite or NaN ones fall back
        if (abs(heightRatio) <= Float.MAX_VALUE) {
            (cardWidth * heightRatio).coerceIn(
                120.dp,
                cardWidth * 4f / 3f
            )
        } else {
            // Non-finite quotients fall back to the same fixed 200.dp used for unusable sizes.
            200.dp
        }
    } else {
        // Missing, non-numeric, zero or negative width or height all land here.
        200.dp
    }
}

/**
 * 空状态
 */
@Composable
private fun DraftEmptyState(modifier: Modifier = Modifier) {
    // Centres an icon, a title and a hint in whatever area the caller's modifier gives it.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UnifiedEmptyStateIcon(
            modifier = Modifier.size(60.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "暂无草稿",
            color = ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = "您还没有保存任何草稿",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
    }
}

/**
 * 错误状态 + 重试
 */
@Composable
private fun DraftErrorState(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit
) {
    // Same centred layout as the empty state, with the caller's message shown under a fixed title.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            tint = ThemeColor.logoColor.copy(alpha = 0.8f)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "加载失败",
            color = ThemeColor.font,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = message,
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Retry is a clickable Text rather than a button; the screen wires onRetry to a refreshing
        // load.
        Text(
            text = "重试",
            color = ThemeColor.font,
            fontSize = 13.sp,
            modifier = Modifier
                .background(
                    color = ThemeColor.bgs.copy(alpha = 0.7f),
                    shape = RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 18.dp, vertical = 6.dp)
                .clickable(onClick = onRetry)
        )
    }
}

@Composable
private fun DraftSkeletonGrid() {
    // Placeholder shown as one full-width grid row while a reload runs over drafts already on
    // screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Four fixed 160.dp blocks, stacked with 12.dp gaps, fill the row regardless of how many
        // drafts are being reloaded.
        repeat(4) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .background(
                        color = ThemeColor.bgs,
                        shape = RoundedCornerShape(12.dp)
                    )
            )
        }
    }
}
