/*
 * Builds the image-post editor: a strip of thumbnails for the chosen media, a text field that
 * suggests topics while a # word is typed, and rows for location, linked content and visibility.
 * All draft state lives in MutableState holders created by ImageContentEditScreen and passed down,
 * so the pickers and menus write straight into it. Topic suggestions read the word between the
 * last # and the cursor, fetch hot or matching topics for it, and splice the chosen topic back in
 * its place. Tapping publish reads the whole draft at that moment and hands it to
 * PublishBackgroundManager.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.MediaItem
import com.dalrorel.ty.data.api.Privacy
import com.dalrorel.ty.data.api.PublishLocation
import com.dalrorel.ty.data.api.TopicItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.PublishBackgroundManager
import com.dalrorel.ty.viewmodel.PublishViewModel
import com.google.gson.Gson

private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}
private val closeIconWhite = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
}

/** 光标前正在输入的话题（# 之后、无空白），没有时为 null */
internal fun activeTopicQuery(value: TextFieldValue): String? {
    // Only text before the cursor counts. selection.start is the cursor, or the left end of a
    // range selection.
    val before = value.text.substring(0, value.selection.start)
    val hash = before.lastIndexOf('#')
    if (hash < 0) return null
    // Returns the text after the last # only if it holds no whitespace. For "hi #tra" with the
    // cursor at the end it is "tra". Right after a bare # it is "". For "#tra vel" it is null,
    // because a space ended the topic word.
    return before.substring(hash + 1).takeIf { query -> query.none { it.isWhitespace() } }
}

/** 用选中的话题替换光标前正在输入的 #话题 */
internal fun replaceActiveTopic(value: TextFieldValue, topic: String): ReplaceResult {
    // Requires a # before the cursor, which holds whenever activeTopicQuery returned non-null for
    // the same value. The lastIndexOf search from cursor - 1 finds the same # that
    // activeTopicQuery found.
    val cursor = value.selection.start
    val hash = value.text.lastIndexOf('#', cursor - 1)
    val inserted = "#$topic "
    // Keeps everything before the # and after the cursor. "go #be" with the cursor at 6 becomes
    // "go #beach ", and the new cursor is 3 + 7 = 10, just after the trailing space.
    return ReplaceResult(value.text.substring(0, hash) + inserted + value.text.substring(cursor), hash + inserted.length)
}

@Composable
internal fun FeatureOptionRow(option: FeatureOption) {
    // A hidden option renders nothing, not even an empty row.
    if (!option.isVisible) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = option.onTap)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // If both an ImageVector and a painter are set, both icons are drawn.
        option.icon?.let { Icon(it, contentDescription = null, tint = ThemeColor.font, modifier = Modifier.size(20.dp)) }
        option.iconPainter?.let { Icon(it, contentDescription = null, tint = ThemeColor.font, modifier = Modifier.size(20.dp)) }
        Spacer(Modifier.width(12.dp))
        Text(option.title, color = ThemeColor.font, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(option.value, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 1)
    }
}

/** 正文输入，输入 # 时给出热门或匹配的话题 */
@Composable
internal fun PublishContentEditor(content: MutableState<TextFieldValue>, viewModel: PublishViewModel) {
    // Recomputed on every recomposition from the current text and cursor, so moving the cursor
    // alone can open or close the suggestions.
    val query = activeTopicQuery(content.value)
    var topics by remember { mutableStateOf<List<TopicItem>>(emptyList()) }
    // Keyed on the query, so each change cancels the previous fetch and starts a new one. A null
    // query clears the list at once, an empty query loads hot topics, and any other query runs a
    // search.
    LaunchedEffect(query) {
        topics = when {
            query == null -> emptyList()
            query.isEmpty() -> viewModel.getHotTopics()
            else -> viewModel.searchTopics(query)
        }
    }
    OutlinedTextField(
        value = content.value,
        onValueChange = { content.value = it },
        placeholder = { Text("分享你的想法，输入 # 添加话题") },
        minLines = 4,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = themeFieldColors()
    )
    // Shown only while a topic word is active and the fetch returned at least one topic.
    if (query != null && topics.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(topics.size) { index ->
                val topic = topics[index]
                Text(
                    "#${topic.title}",
                    color = ThemeColor.accent,
                    modifier = Modifier.clickable {
                        // After the replacement, the text before the cursor ends with a space.
                        // activeTopicQuery then returns null and the chips close.
                        val result = replaceActiveTopic(content.value, topic.title)
                        content.value = TextFieldValue(result.text, TextRange(result.cursorIndex))
                    }
                )
            }
        }
    }
}

/** 位置、关联、可见范围三项设置及其选择器 */
@Composable
internal fun PublishOptions(
    location: MutableState<PublishLocation?>,
    association: MutableState<AssociationSelectionSnapshot>,
    privacy: MutableState<Privacy>
) {
    // Each flag opens one picker. The flags are remembered here, while the values they edit belong
    // to the caller.
    var showLocationPicker by remember { mutableStateOf(false) }
    var showAssociationPicker by remember { mutableStateOf(false) }
    var showPrivacyMenu by remember { mutableStateOf(false) }
    listOf(
        FeatureOption(icon = Icons.Default.LocationOn, title = "添加位置", value = location.value?.name.orEmpty()) {
            showLocationPicker = true
        },
        FeatureOption(icon = Icons.Default.Link, title = "关联内容", value = association.value.summaryText()) {
            showAssociationPicker = true
        }
    ).forEach { FeatureOptionRow(it) }
    // The privacy row sits in its own Box so the dropdown anchors to that row rather than to the
    // surrounding column.
    Box {
        FeatureOptionRow(FeatureOption(icon = Icons.Default.Lock, title = "谁可以看", value = privacy.value.title) {
            showPrivacyMenu = true
        })
        DropdownMenu(expanded = showPrivacyMenu, onDismissRequest = { showPrivacyMenu = false }) {
            Privacy.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text("${option.title} · ${option.description}") },
                    onClick = {
                        privacy.value = option
                        showPrivacyMenu = false
                    }
                )
            }
        }
    }
    if (showLocationPicker) {
        // onDismiss only closes the picker. A chosen location is written through
        // onLocationSelected, separately from closing.
        PublishLocationPicker(onDismiss = { showLocationPicker = false }, onLocationSelected = { location.value = it })
    }
    if (showAssociationPicker) {
        // The sheet starts from the current snapshot and replaces it only when the user confirms.
        AssociationPickerSheet(
            initial = association.value,
            onDismiss = { showAssociationPicker = false },
            onConfirm = { association.value = it }
        )
    }
}

/**
 * 图文编辑：正文与话题、位置、关联、可见范围；发布时后台上传图片（首图为封面）并发布
 */
@Composable
fun ImageContentEditScreen(mediaList: List<MediaItem>, onBack: () -> Unit, onPublished: () -> Unit) {
    val context = LocalContext.current
    val viewModel: PublishViewModel = viewModel()
    // Draft state is remembered for this composition only; leaving the screen discards it.
    val content = remember { mutableStateOf(TextFieldValue("")) }
    val location = remember { mutableStateOf<PublishLocation?>(null) }
    val association = remember { mutableStateOf(AssociationSelectionSnapshot()) }
    val privacy = remember { mutableStateOf(Privacy.PUBLIC) }

    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = closeIconA)
            Text("发布图文", color = ThemeColor.font, fontSize = 16.sp)
        }
        LazyRow(
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the first thumbnail gets a content description, marking it as the cover.
            items(mediaList.size) { index ->
                AsyncImage(
                    model = mediaList[index].localUri,
                    contentDescription = if (index == 0) "封面" else null,
                    modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
        PublishContentEditor(content, viewModel)
        PublishOptions(location, association, privacy)
        // Everything is read at tap time: the trimmed text, the products and group buys serialised
        // to JSON with Gson, the association's ids and relation type, the location and the
        // privacy. musicId and the two account strings get fixed values. imageUris keeps mediaList
        // order, so index 0 stays first. onPublished runs as soon as publishImage returns; the
        // screen waits on no result.
        Button(
            onClick = {
                val selection = association.value
                PublishBackgroundManager.publishImage(
                    context = context.applicationContext,
                    content = content.value.text.trim(),
                    mediaItems = mediaList,
                    imageUris = mediaList.map { it.localUri },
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
                onPublished()
            },
            colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.accent, contentColor = ThemeColor.fonts),
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            Text("发布")
        }
    }
}
