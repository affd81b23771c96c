/*
 * Builds the lock-screen chime maker. The user picks a local audio file through the system picker
 * or searches community posts for videos. A slider then chooses a 5-second window, which can be
 * previewed on an ExoPlayer and exported as a WAV document. The screen shows one of three views by
 * state: a chosen source shows the trimming controls, an open search shows the paged results, and
 * otherwise the two source choices appear. Search paging shares one set of holders (results, page,
 * hasMore, isLoading) between the reload, the load-more effect and the list items. The
 * CreateDocument callback copies whatever file pendingWavFile holds to the chosen location.
 */
package com.dalrorel.ty.ui.publish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}
private val clearIcon = @Composable {
    Icon(
        Icons.Default.Clear,
        contentDescription = "清除",
        modifier = Modifier.size(16.dp),
        tint = ThemeColor.fontSecondary
    )
}
private val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消", color = ThemeColor.fontSecondary)
}
/**
 * Footer item shown under the results while a page is loading.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        TyLoadingIndicator(
            strokeWidth = 2.dp,
            color = ThemeColor.fontSecondary
        )
    }
}
private val reselectText: @Composable RowScope.() -> Unit = {
    Text("重新选择", color = ThemeColor.accent, fontSize = 12.sp)
}

/** 动态封面：优先封面图，其次第一张图片 */
internal fun resolvePostCover(post: Post): String? =
    post.coverImage.takeIf { it.isNotBlank() } ?: post.images?.firstOrNull()?.src

/** 搜索社区视频动态的一页；append 为 false 时从第一页重新开始 */
internal suspend fun loadVideoSearchPage(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableState<Int>,
    searchText: MutableState<String>,
    apiService: ApiService,
    results: MutableState<List<Post>>,
    append: Boolean
) {
    // A reload or load-more request that arrives while a load is running is dropped, not queued.
    if (isLoading.value) return
    isLoading.value = true
    // Append moves to the next page; otherwise the request is for page 1. The search text is
    // trimmed before sending.
    val targetPage = if (append) page.value + 1 else 1
    val response = LockChimeVideoSearchLoadResponse(apiService, searchText.value.trim(), targetPage)(scope)
    // A null or unsuccessful response counts as an empty page. A fresh search then clears the
    // list, and hasMore becomes false.
    val posts = response?.takeIf { it.isSuccess }?.data.orEmpty()
    // Only posts whose isVideo equals 1 are kept.
    val videos = posts.filter { it.isVideo == 1 }
    results.value = if (append) results.value + videos else videos
    page.value = targetPage
    // hasMore is judged on the unfiltered page against a fixed 20. A page of 20 posts with only 3
    // videos adds 3 rows but still allows another page.
    hasMore.value = posts.size >= 20
    // Cleared only after the results and the page number are written.
    isLoading.value = false
}

/** 滚动到最后一条时加载下一页 */
internal class LockChimeVideoSearchLoadEffect(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val apiService: ApiService,
    private val results: MutableState<List<Post>>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Always requests the next page with append = true, using the scope given at construction.
     */
    override suspend fun invoke(effectScope: CoroutineScope) {
        loadVideoSearchPage(scope, isLoading, hasMore, page, searchText, apiService, results, append = true)
    }
}

@Composable
internal fun LockChimeVideoResultRow(item: Post, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cover comes from resolvePostCover: a non-blank coverImage, else the first image's
        // src, else null.
        AsyncImage(
            model = resolvePostCover(item),
            contentDescription = null,
            modifier = Modifier.size(48.dp, 64.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column {
            // Posts with blank text get a fixed fallback title.
            Text(item.content.ifBlank { "视频动态" }, color = ThemeColor.font, fontSize = 14.sp, maxLines = 2)
            Text(item.authorName, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * 锁屏音效制作：选择本地音频或社区视频，选取 5 秒片段试听，导出为 WAV 文件
 */
@Composable
fun LockChimeCreationScreen(onBack: () -> Unit, onCreate: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiService = DalrorelApplication.apiService
    val localAudio = remember { mutableStateOf<Uri?>(null) }
    val selectedVideo = remember { mutableStateOf<LockChimeVideoSource?>(null) }
    var showVideoSearch by remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<Post>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var startSeconds by remember { mutableFloatStateOf(0f) }
    val isPlaying = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val pendingWavFile = remember { mutableStateOf<File?>(null) }
    var playbackJob by remember { mutableStateOf<Job?>(null) }
    // The player is created once for this screen's composition. DisposableEffect calls the dispose
    // callback of the result built by LockChimeAudioPlayerDisposable when the screen leaves
    // composition.
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { LockChimeAudioPlayerDisposable(player) }

    // A cancelled pick returns null and leaves any earlier audio in place.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) localAudio.value = uri
    }
    // Clears pendingWavFile before anything else, so a cancelled save (null uri) also drops the
    // file reference. When both the uri and the file are present, the file is copied byte for byte
    // into the chosen document. Failure is reported only if the copy throws.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { uri ->
        val file = pendingWavFile.value
        pendingWavFile.value = null
        if (uri != null && file != null) {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            }.onSuccess {
                NotificationManager.showSuccess("保存成功", "锁屏音效已导出")
                onCreate()
            }.onFailure { NotificationManager.showError("保存失败", it.message) }
        }
    }

    // A selected video wins over local audio when both are set.
    val sourceUri = selectedVideo.value?.videoUri ?: localAudio.value
    // A new source restarts the window at 0 and reads the source's length again. No source gives 0
    // ms.
    LaunchedEffect(sourceUri) {
        startSeconds = 0f
        durationMs = sourceUri?.let { lockChimeAudioDuration(context, it) } ?: 0L
    }
    // While search is open, opening it and every change to the text call reloadVideoSearch with
    // the shared paging state.
    LaunchedEffect(showVideoSearch, searchText.value) {
        if (showVideoSearch) reloadVideoSearch(scope, isLoading, hasMore, page, searchText, apiService, results)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = closeIconA)
            Text("锁屏音效", color = ThemeColor.font, fontSize = 16.sp)
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            when {
                // Order matters: a chosen source shows the trimmer even if the search flag is
                // still set. Clearing the source in that case shows the search view again.
                sourceUri != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            selectedVideo.value?.title ?: "本地音频",
                            color = ThemeColor.font,
                            maxLines = 1,
                            modifier = Modifier.weight(1f)
                        )
                        // Pauses the player before clearing both sources, because sourceUri then
                        // becomes null and the trimmer disappears.
                        TextButton(
                            onClick = {
                                player.pause()
                                isPlaying.value = false
                                selectedVideo.value = null
                                localAudio.value = null
                            },
                            content = reselectText
                        )
                    }
                    // The latest start that still fits 5 seconds. 12,500 ms gives 7.5; a 3,000 ms
                    // clip gives -2, which is clamped to 0.
                    val maxStart = (durationMs / 1000f - 5f).coerceAtLeast(0f)
                    Text("片段 %.1f - %.1f 秒".format(startSeconds, startSeconds + 5f), color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    // When maxStart is 0, the range is widened to 0..0.1 so the slider keeps a
                    // non-empty span. The shown value is capped at maxStart.
                    Slider(
                        value = startSeconds.coerceAtMost(maxStart),
                        onValueChange = { startSeconds = it },
                        valueRange = 0f..maxStart.coerceAtLeast(0.1f)
                    )
                    Row {
                        // Any pending stop job is cancelled first, so an older timer cannot stop
                        // the new preview.
                        TextButton(onClick = {
                            playbackJob?.cancel()
                            if (isPlaying.value) {
                                player.pause()
                                isPlaying.value = false
                            } else {
                                // The source is set and prepared on each play, then seeked in
                                // milliseconds; a start of 2.5 s seeks to 2500.
                                player.setMediaItem(androidx.media3.common.MediaItem.fromUri(sourceUri))
                                player.prepare()
                                player.seekTo((startSeconds * 1000).toLong())
                                player.play()
                                isPlaying.value = true
                                // Start and end are captured at tap time. Moving the slider during
                                // playback does not change the segment being stopped.
                                playbackJob = scope.launch { stopPlaybackAfterSegment(startSeconds + 5f, startSeconds, player, isPlaying) }
                            }
                        }) {
                            Text(if (isPlaying.value) "停止" else "试听", color = ThemeColor.font)
                        }
                        Spacer(Modifier.weight(1f))
                        // isSaving is set before the coroutine starts, so the button is disabled
                        // on the same tap. saveTrimmedLockChime receives the save launcher and the
                        // pendingWavFile holder that the launcher's callback reads.
                        Button(
                            onClick = {
                                isSaving.value = true
                                scope.launch { saveTrimmedLockChime(context, sourceUri, startSeconds, saveLauncher, isSaving, pendingWavFile) }
                            },
                            enabled = !isSaving.value,
                            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts)
                        ) {
                            Text(if (isSaving.value) "生成中..." else "保存音效")
                        }
                    }
                }
                showVideoSearch -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The clear icon appears only when there is text. Clearing changes
                        // searchText and so triggers another reload.
                        OutlinedTextField(
                            value = searchText.value,
                            onValueChange = { searchText.value = it },
                            placeholder = { Text("搜索视频动态") },
                            singleLine = true,
                            trailingIcon = if (searchText.value.isNotEmpty()) {
                                { Box(Modifier.clickable { searchText.value = "" }) { clearIcon() } }
                            } else null,
                            modifier = Modifier.weight(1f),
                            colors = themeFieldColors()
                        )
                        TextButton(onClick = { showVideoSearch = false }, content = cancelText)
                    }
                    // The fixed 360dp height gives the result list a bounded viewport inside the
                    // column.
                    LazyColumn(modifier = Modifier.fillMaxWidth().height(360.dp)) {
                        val items = results.value
                        // Items are keyed by post id. Each row comes from an item builder that
                        // gets the paging state, and picking a post launches loadSelectedVideo
                        // with the selectedVideo holder.
                        items(items.size, key = LockChimeVideoItemKey({ _, post -> post.id }, items), contentType = LockChimeVideoItemContentType(items)) { index ->
                            LockChimeVideoSearchItemContent(
                                items,
                                { post -> scope.launch { loadSelectedVideo(post, selectedVideo) } },
                                scope, apiService, results, hasMore, isLoading, page, searchText
                            )(this, index)
                        }
                        // The loading footer is an extra item after the results, shown only while
                        // isLoading is true.
                        if (isLoading.value) item(content = loadingItem)
                    }
                }
                else -> {
                    // Opens the system content picker limited to audio MIME types.
                    Text(
                        "选择本地音频",
                        color = ThemeColor.font,
                        modifier = Modifier.fillMaxWidth().clickable { audioPicker.launch("audio/*") }.padding(vertical = 14.dp)
                    )
                    Text(
                        "从社区视频提取",
                        color = ThemeColor.font,
                        modifier = Modifier.fillMaxWidth().clickable { showVideoSearch = true }.padding(vertical = 14.dp)
                    )
                }
            }
        }
    }
}
