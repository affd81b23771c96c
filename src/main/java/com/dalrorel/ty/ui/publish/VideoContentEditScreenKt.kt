/*
 * Builds the Compose screen for publishing one local video. It previews the video with ExoPlayer
 * and pulls evenly spaced frames as cover candidates. In a bottom sheet the user picks a frame or
 * an album image as the cover, and the screen also collects text, location, association and
 * privacy. Cover choices live in separate remembered state holders, and opening the sheet copies
 * them into a snapshot so Cancel can restore them. Publishing compresses the video first, then
 * passes the output, the cover bitmap and the options to PublishBackgroundManager before calling
 * onPublished.
 */
package com.dalrorel.ty.ui.publish

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.Privacy
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.QiniuUploadManager
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PublishBackgroundManager
import com.dalrorel.ty.utils.VideoCompressor
import com.dalrorel.ty.viewmodel.PublishViewModel
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 封面处理：保存 Bitmap 为文件并上传七牛，然后回调 URL
 */
private suspend fun uploadCoverBitmap(
    context: Context,
    bitmap: Bitmap,
    onCoverUploaded: (String) -> Unit,
    onUploadStateChange: (Boolean) -> Unit
) {
    // Any exception in writing, uploading or the callback is logged and swallowed, so on failure
    // onCoverUploaded is never called. The finally block still reports the upload state as false
    // on both paths.
    try {
        // 保存 Bitmap 到临时文件
        val tempFile = File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws; the JPEG is written at quality 90 into
        // the cache directory, and the timestamp keeps file names apart.
        FileOutputStream(tempFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        
        // 上传到七牛
        val uri = Uri.fromFile(tempFile)
        // The value returned for the file URI is turned into a full address by getFullFileURL
        // before it reaches the caller.
        val uploadUrl = QiniuUploadManager.uploadUri(
            context,
            uri,
            "cover"
        )
        val fullUrl = QiniuUploadManager.getFullFileURL(uploadUrl)
        
        // The callbacks run on the main dispatcher so they can update Compose state or UI from
        // this suspend function.
        withContext(Dispatchers.Main) {
            onCoverUploaded(fullUrl)
        }
        
        // This is logged only after the callback has returned without throwing.
        Log.d("VideoContentEditScreen", "封面上传成功: $fullUrl")
        
        // 清理临时文件
        tempFile.delete()
    } catch (e: Exception) {
        // A failed write, upload or callback ends here and is only logged; the caller learns of it
        // only through onUploadStateChange(false) below.
        Log.e("VideoContentEditScreen", "封面上传失败", e)
    } finally {
        // finally runs on both paths, so the caller's loading state is always cleared.
        withContext(Dispatchers.Main) {
            onUploadStateChange(false)
        }
    }
}

/** 从 Uri 解码图片，失败返回 null */
internal suspend fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    // Runs on IO. openInputStream may yield null, which ?.use passes through as null. runCatching
    // turns any open or decode exception into null, so callers only have to handle a null result.
    runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
}

/** 在视频中均匀取若干帧作为封面候选 */
private suspend fun extractVideoFrames(context: Context, uri: Uri, count: Int = 8): List<Bitmap> =
    withContext(Dispatchers.IO) {
        // The retriever is created inside the IO context and released in finally, whether frames
        // were read or not.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Duration metadata is in milliseconds and getFrameAtTime takes microseconds, hence
            // ×1000. For 10,000 ms and count 8, the times are 0, 1.25 s, 2.5 s … 8.75 s, so the
            // last frame never reaches the end. Multiplying before dividing keeps precision.
            // Missing metadata gives 0, so every request asks for time 0. mapNotNull drops failed
            // frames, and CLOSEST_SYNC can return the same frame twice.
            val durationUs = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
            (0 until count).mapNotNull { retriever.getFrameAtTime(durationUs * it / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
        } catch (e: Exception) {
            // Any failure, such as an unreadable source, yields an empty list, so the picker
            // simply shows no frames.
            Log.e("VideoContentEditScreen", "取帧失败", e)
            emptyList()
        } finally {
            // runCatching keeps an error from release from replacing the result already computed.
            runCatching { retriever.release() }
        }
    }

/**
 * 视频编辑：预览、选择封面（视频帧或相册图片）、正文与话题、位置、关联、可见范围；
 * 发布时先压缩视频，再后台上传视频与封面并发布
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoContentEditScreen(mediaItem: MediaItem, onBack: () -> Unit, onPublished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: PublishViewModel = viewModel()
    val videoUri = mediaItem.localUri
    val content = remember { mutableStateOf(TextFieldValue("")) }
    val location = remember { mutableStateOf<PublishLocation?>(null) }
    val association = remember { mutableStateOf(AssociationSelectionSnapshot()) }
    val privacy = remember { mutableStateOf(Privacy.PUBLIC) }
    val frames = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val coverBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Index into frames; it starts at 0 to match the first-frame default cover set below.
    val selectedIndex = remember { mutableStateOf(0) }
    // While true, the frame strip highlights nothing, because -1 is passed as the selected index.
    val isUsingCustomCover = remember { mutableStateOf(false) }
    val customCoverBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val uploadedCoverUrl = remember { mutableStateOf<String?>(null) }
    // Non-null means the cover sheet is open; it holds the cover state as it was when the sheet
    // opened.
    var coverSnapshot by remember { mutableStateOf<CoverPickerSnapshot?>(null) }
    // Guards the publish button against a second tap while compression runs and switches its
    // label.
    var isCompressing by remember { mutableStateOf(false) }

    // Keyed on videoUri, so frames are extracted again only if the URI changes.
    LaunchedEffect(videoUri) {
        frames.value = extractVideoFrames(context, videoUri)
        // The first frame becomes the cover only if none is set yet, so an album cover chosen
        // before extraction finishes is not overwritten.
        if (coverBitmap.value == null) coverBitmap.value = frames.value.firstOrNull()
    }
    // GetContent returns null when the user backs out of the picker, and that case is ignored.
    val coverImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The loader runs in the screen's coroutine scope and receives the cover state holders
            // it may update.
            scope.launch(block = CoverImageLoader(context, uri, customCoverBitmap, coverBitmap, isUsingCustomCover, uploadedCoverUrl))
        }
    }
    // remember keeps one player across recompositions. It is prepared here but not started.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(videoUri))
            prepare()
        }
    }
    // The effect restarts only if the player instance changes; its dispose result comes from
    // VideoPreviewDisposable.
    DisposableEffect(exoPlayer) { VideoPreviewDisposable(exoPlayer) }

    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsVideoContentEditScreenKt.closeIcon)
            Text("发布视频", color = ThemeColor.font, fontSize = 16.sp)
        }
        // The factory runs once per view and attaches the remembered player to the PlayerView.
        AndroidView(
            factory = { PlayerView(it).apply { player = exoPlayer } },
            modifier = Modifier.fillMaxWidth().height(220.dp)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The current cover fields are captured before the sheet opens, so Cancel can
                    // restore all five.
                    coverSnapshot = CoverPickerSnapshot(
                        coverBitmap.value, selectedIndex.value, isUsingCustomCover.value,
                        customCoverBitmap.value, uploadedCoverUrl.value
                    )
                }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail appears only once a cover exists, either the first frame or a chosen
            // image.
            coverBitmap.value?.let {
                Image(it.asImageBitmap(), contentDescription = "封面", modifier = Modifier.size(54.dp, 72.dp), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
            }
            Text("选择封面", color = ThemeColor.font, fontSize = 15.sp)
        }
        PublishContentEditor(content, viewModel)
        PublishOptions(location, association, privacy)
        Button(
            onClick = {
                if (isCompressing) return@Button
                isCompressing = true
                scope.launch {
                    // Compression suspends inside the screen scope; if the screen leaves
                    // composition, the scope is cancelled with it.
                    val result = VideoCompressor.compressVideo(context, videoUri)
                    // Reset before the result check, so the button is enabled again after a
                    // failure as well.
                    isCompressing = false
                    val outputUri = result.outputUri
                    // Both the success flag and a non-null output URI are required; the local val
                    // allows the smart cast.
                    if (!result.isSuccess || outputUri == null) {
                        NotificationManager.showError("发布失败", result.errorMessage)
                        return@launch
                    }
                    // Products and group buys are serialized to JSON with Gson. The other
                    // association fields are passed as they are.
                    val selection = association.value
                    // Receives the compressed output URI, not the original, and the application
                    // context rather than the screen's.
                    PublishBackgroundManager.publishVideo(
                        context = context.applicationContext,
                        content = content.value.text.trim(),
                        videoUri = outputUri,
                        coverBitmap = coverBitmap.value,
                        duration = mediaItem.duration,
                        width = mediaItem.width,
                        height = mediaItem.height,
                        prdsJson = Gson().toJson(selection.products),
                        gbprdsJson = Gson().toJson(selection.groupBuys),
                        activeId = selection.activeId,
                        tripPlanId = selection.tripPlanId,
                        relationType = selection.relationType,
                        location = location.value,
                        privacy = privacy.value,
                        musicId = 0,
                        xiaohongshuUserId = "",
                        douyinOpenid = ""
                    )
                    // Called once publishVideo returns, with no check on the outcome of the later
                    // upload.
                    onPublished()
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts),
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // Shown beside the label only while compression runs.
            if (isCompressing) TyLoadingIndicator(Modifier.size(18.dp), ThemeColor.fonts, 2.dp)
            Text(if (isCompressing) "视频处理中..." else "发布")
        }
    }

    // A local copy allows the smart cast, and the lambdas below capture this fixed snapshot.
    val snapshot = coverSnapshot
    if (snapshot != null) {
        // Dismissing by swipe or outside tap only clears the snapshot, so like Done it keeps the
        // current choice.
        ModalBottomSheet(
            onDismissRequest = { coverSnapshot = null },
            dragHandle = ComposableSingletonsVideoContentEditScreenKt.sheetDragHandle,
            containerColor = ThemeColor.bg
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Cancel writes every snapshot field back, then closes the sheet.
                TextButton(
                    onClick = {
                        coverBitmap.value = snapshot.coverBitmap
                        selectedIndex.value = snapshot.selectedIndex
                        isUsingCustomCover.value = snapshot.isUsingCustomCover
                        customCoverBitmap.value = snapshot.customCoverBitmap
                        uploadedCoverUrl.value = snapshot.uploadedCoverUrl
                        coverSnapshot = null
                    },
                    content = ComposableSingletonsVideoContentEditScreenKt.cancelLabel
                )
                Spacer(Modifier.weight(1f))
                // Done closes the sheet and keeps whatever cover is currently set.
                TextButton(onClick = { coverSnapshot = null }, content = ComposableSingletonsVideoContentEditScreenKt.doneLabel)
            }
            // This preview follows coverBitmap, so it updates as soon as a frame or album image is
            // picked.
            coverBitmap.value?.let {
                Image(
                    it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Read once so each item and its click handler index the same list.
            val frameList = frames.value
            LazyRow(
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // One item per extracted frame; with an empty list the row shows nothing.
                items(frameList.size) { index ->
                    VideoCoverPickerItemContent(
                        frameList,
                        if (isUsingCustomCover.value) -1 else selectedIndex.value
                    ) { selected ->
                        selectedIndex.value = selected
                        // A frame pick makes that frame the cover and clears the custom flag.
                        // customCoverBitmap and uploadedCoverUrl are left unchanged.
                        coverBitmap.value = frameList[selected]
                        isUsingCustomCover.value = false
                    }.invoke(this, index)
                }
            }
            // Opens the system picker filtered to images; the result arrives in the
            // coverImagePicker callback above.
            Column(modifier = Modifier.clickable { coverImagePicker.launch("image/*") }) {
                ComposableSingletonsVideoContentEditScreenKt.pickFromAlbumRow()
            }
        }
    }
}
