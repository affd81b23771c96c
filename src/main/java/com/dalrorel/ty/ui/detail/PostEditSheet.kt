/*
 * Presents a bottom sheet for editing an existing post's text, visibility and location. The fields
 * start from the post passed in and are overwritten by the edit info fetched from the server when
 * that fetch succeeds. Saving disables the button, then builds a PostEditSaveAction from the field
 * holders and invokes it. On success it calls onSaved and then onDismiss, in that order.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.Privacy
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.DalrorelShareSheetHeader
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors

import kotlinx.coroutines.launch

/**
 * 编辑自己的帖子：正文、可见范围与位置，从编辑信息载入，保存后通知 onSaved 并关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PostEditSheet(post: Post, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Bare remember, so these field values survive recomposition but are not reset if a different
    // post is passed to the same sheet instance.
    val currentPost = remember { mutableStateOf(post) }
    val content = remember { mutableStateOf(post.content) }
    val privacy = remember { mutableStateOf(post.privacyValue) }
    // A null location becomes an empty string so the text field always has a value.
    val location = remember { mutableStateOf(post.location.orEmpty()) }
    val isSaving = remember { mutableStateOf(false) }

    // Fields change only when the edit-info response is successful and carries data. On failure or
    // a null result the values copied from the post remain.
    LaunchedEffect(post.id) {
        requestPostEditInfo(apiService, currentPost)?.takeIf { it.isSuccess }?.data?.let { info ->
            content.value = info.content
            privacy.value = info.privacy
            location.value = info.location
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            DalrorelShareSheetHeader(title = "编辑动态", onDismiss = onDismiss)
            OutlinedTextField(
                value = content.value,
                onValueChange = { content.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(horizontal = 16.dp),
                colors = themeFieldColors()
            )
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Privacy entry; a chip is selected when its value equals the current
                // privacy value, and tapping it replaces that value.
                Privacy.entries.forEach { option ->
                    FilterChip(
                        selected = privacy.value == option.value,
                        onClick = { privacy.value = option.value },
                        label = { Text(option.title) }
                    )
                }
            }
            OutlinedTextField(
                value = location.value,
                onValueChange = { location.value = it },
                placeholder = { Text("位置") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = themeFieldColors()
            )
            Button(
                onClick = {
                    setIsSaving(isSaving, true)
                    scope.launch {
                        // The action gets the state holders rather than their values, so it reads
                        // the fields as they stand when it runs and can reset isSaving itself. The
                        // trailing () invokes the constructed action.
                        PostEditSaveAction(
                            onSaved = {
                                onSaved()
                                onDismiss()
                            },
                            apiService = apiService,
                            postId = post.id,
                            contentState = content,
                            privacyState = privacy,
                            locationState = location,
                            isSavingState = isSaving
                        )()
                    }
                },
                enabled = !isSaving.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            ) {
                Text(if (isSaving.value) "保存中..." else "保存")
            }
        }
    }
}

/**
 * Assigns value to the given holder.
 */
internal fun setIsSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
