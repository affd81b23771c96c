/*
 * Presents a bottom sheet for reporting a post. The user picks one ReportReason, Spam by default,
 * and may add free text. Submitting marks the sheet busy and hands the post, the reason and text
 * holders and onDismiss to postReportSubmit in a coroutine.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.components.DalrorelShareSheetHeader
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors

import kotlinx.coroutines.launch

/**
 * 举报帖子：选择原因，可补充说明，提交成功后关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PostReportSheet(post: Post, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Exactly one reason is always selected, so a report can be submitted without any choice being
    // made.
    val selectedReason = remember { mutableStateOf(ReportReason.Spam) }
    val customContent = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ThemeColor.bg,
        dragHandle = {}
    ) {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            DalrorelShareSheetHeader(title = "举报", onDismiss = onDismiss)
            // One row per ReportReason entry. Both the whole row and its radio button select that
            // reason, and selecting replaces the previous choice.
            ReportReason.entries.forEach { reason ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedReason.value = reason }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = selectedReason.value == reason, onClick = { selectedReason.value = reason })
                    Column {
                        Text(text = reason.title, color = ThemeColor.font, fontSize = 15.sp)
                        Text(text = reason.description, color = ThemeColor.fontt, fontSize = 12.sp)
                    }
                }
            }
            // Optional: an empty string is passed along if nothing is typed.
            OutlinedTextField(
                value = customContent.value,
                onValueChange = { customContent.value = it },
                placeholder = { Text("补充说明（选填）") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = themeFieldColors()
            )
            Button(
                onClick = {
                    isSubmitting.value = true
                    scope.launch {
                        postReportSubmit(onDismiss, DalrorelApplication.apiService, post, selectedReason, customContent, isSubmitting)
                    }
                },
                enabled = !isSubmitting.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            ) {
                Text(if (isSubmitting.value) "提交中..." else "提交")
            }
        }
    }
}
