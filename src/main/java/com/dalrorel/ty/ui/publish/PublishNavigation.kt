/*
 * Shows the publish entry sheet. It offers a menu of content types that open the system photo
 * picker, or GetContent choosers where that picker is unavailable, plus an in-app library screen.
 * Picked URIs are handed to handlers along with MutableState holders for loading, progress, chosen
 * items and an editor flag. Those flags switch the sheet to the image or video editor. While an
 * editor is shown, hiding the sheet is refused and an exit confirmation appears instead.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.ContentType
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/** 由选中的 Uri 构造媒体条目，尺寸、时长、大小取自 ContentResolver，取不到时为 0 */
fun uriToMediaItem(context: Context, uri: Uri, isVideo: Boolean): MediaItem {
    val resolver = context.contentResolver
    // values is read back by position, so this order fixes it: 0 width, 1 height, 2 duration, 3
    // size, 4 date added.
    val columns = arrayOf(
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED
    )
    // A thrown query, a null cursor or an empty cursor all give five zeros. A column the provider
    // lacks has index -1 and reads as 0, while the other columns keep their values.
    val values = runCatching {
        resolver.query(uri, columns, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) columns.map { cursor.getColumnIndex(it).takeIf { i -> i >= 0 }?.let(cursor::getLong) ?: 0L } else null
        }
    }.getOrNull() ?: List(columns.size) { 0L }
    // dateAdded turns MediaStore's seconds into milliseconds, so 5 becomes 5000. mimeType is empty
    // when the resolver reports no type.
    return MediaItem(
        uri = uri,
        isVideo = isVideo,
        width = values[0].toInt(),
        height = values[1].toInt(),
        duration = values[2],
        mimeType = resolver.getType(uri).orEmpty(),
        size = values[3],
        dateAdded = values[4] * 1000
    )
}

/**
 * 发布入口：选择图文或视频（系统选择器，旧系统用 GetContent）或从相册选择，随后进入图文/视频编辑；
 * 编辑中关闭时确认退出
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishNavigationSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // These are kept as holders rather than delegated variables, so the pick handlers receive the
    // MutableState objects themselves.
    val isLoading = remember { mutableStateOf(false) }
    val loadingProgress = remember { mutableStateOf(0f) }
    val selectedMediaItems = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    val showImageEditSheet = remember { mutableStateOf(false) }
    val showVideoEditSheet = remember { mutableStateOf(false) }
    var showLibrary by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    // This lets the confirmValueChange lambda, captured once by the sheet state, read whether an
    // editor is currently shown.
    val isEditing by rememberUpdatedState(showImageEditSheet.value || showVideoEditSheet.value)

    // Capped at 9 images. A cancelled pick returns an empty list and is ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) processPickedImages(uris, isLoading, loadingProgress, context, selectedMediaItems, showImageEditSheet)
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) processPickedVideo(context, uri, isLoading, loadingProgress, selectedMediaItems, showVideoEditSheet)
    }
    // The fallback choosers take a MIME pattern at launch instead of a PickVisualMediaRequest.
    val legacyImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) processLegacyPickedImages(uris, isLoading, loadingProgress, context, selectedMediaItems, showImageEditSheet)
    }
    val legacyVideoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) processLegacyPickedVideo(context, uri, isLoading, loadingProgress, selectedMediaItems, showVideoEditSheet)
    }
    val usePhotoPicker = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)

    // The sheet opens fully expanded. Hiding is refused while editing and the exit dialog opens
    // instead; every other change is accepted.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            if (value == SheetValue.Hidden && isEditing) {
                showExitDialog = true
                false
            } else {
                true
            }
        }
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        dragHandle = `ComposableSingletons$PublishNavigationSheetKt`.`lambda$693858083`,
        containerColor = ThemeColor.bg
    ) {
        // Branches are checked in order, so an editor flag wins over showLibrary, and the menu
        // shows only when none is set.
        when {
            showImageEditSheet.value -> ImageContentEditScreen(
                selectedMediaItems.value,
                { showExitDialog = true },
                onDismiss
            )
            showVideoEditSheet.value -> VideoContentEditScreen(
                selectedMediaItems.value.first(),
                { showExitDialog = true },
                onDismiss
            )
            // Closing the library only returns to this menu. Its next button requires a selection,
            // so first() has an element, and that element picks the editor. showLibrary stays
            // true, but the editor branches come first.
            showLibrary -> PublishScreen(
                onClose = { showLibrary = false },
                onNext = { items ->
                    selectedMediaItems.value = items
                    if (items.first().isVideo) showVideoEditSheet.value = true else showImageEditSheet.value = true
                }
            )
            else -> Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                // Only REELS counts as video; every other type opens an image chooser.
                ContentType.entries.forEach { type ->
                    Text(
                        type.title,
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                val isVideo = type == ContentType.REELS
                                when {
                                    usePhotoPicker && isVideo -> videoPicker.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                                    )
                                    usePhotoPicker -> imagePicker.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                    isVideo -> legacyVideoPicker.launch("video/*")
                                    else -> legacyImagePicker.launch("image/*")
                                }
                            }
                            .padding(horizontal = 24.dp, vertical = 16.dp)
                    )
                }
                Text(
                    "相册",
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showLibrary = true }
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                )
                // The indicator shows only in the menu branch and reads progress through a lambda.
                if (isLoading.value) TyLoadingIndicator(progress = { loadingProgress.value })
            }
        }
    }

    // Confirm closes the whole sheet through onDismiss. Cancel or tapping outside only hides the
    // dialog and keeps the editor.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitDialog = false
                        onDismiss()
                    },
                    content = `ComposableSingletons$PublishNavigationSheetKt`.`lambda$-98721497`
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showExitDialog = false },
                    content = `ComposableSingletons$PublishNavigationSheetKt`.`lambda$568660393`
                )
            },
            title = `ComposableSingletons$PublishNavigationSheetKt`.`lambda$-1811531922`,
            text = `ComposableSingletons$PublishNavigationSheetKt`.`lambda$669642671`,
            containerColor = ThemeColor.bgf
        )
    }
}
