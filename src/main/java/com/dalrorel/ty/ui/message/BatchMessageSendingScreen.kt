/*
 * Shows the live progress of one batch message task: it reloads the task through the view model
 * every two seconds, picks a loading, failure or content view, and renders a status card, a
 * progress bar, four counters and pause, resume or cancel buttons from the latest task. The
 * control buttons send a string action with the task id to the view model, and the detail button
 * hands the id back to the caller.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.BatchMessageTask
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.BatchMessageSendingViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 发送中页面（进度+统计+控制）
 */
@Composable
fun BatchMessageSendingScreen(
    taskId: Int,
    onBack: () -> Unit,
    onOpenDetail: (Int) -> Unit
) {
    // The view model comes from the nearest ViewModelStoreOwner, so it is the same instance across
    // recompositions. Its task and loading flows are collected as Compose state, so each new value
    // recomposes this screen.
    val viewModel: BatchMessageSendingViewModel = viewModel()
    val task by viewModel.task.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // 每 2 秒轮询一次任务状态
    LaunchedEffect(taskId) {
        // The task loads once at once, then every 2000 ms. The effect is keyed on taskId, so a new
        // id cancels this loop and starts a fresh one. Leaving composition also cancels the
        // coroutine, which ends the isActive loop.
        viewModel.loadTask(taskId)
        while (isActive) {
            delay(2000)
            viewModel.loadTask(taskId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发送进度") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
            )
        },
        containerColor = ThemeColor.bg
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().background(ThemeColor.bg).padding(padding)) {
            // The delegated property cannot be smart-cast, so it is copied into a local value that
            // stays fixed for this composition and can be null-checked.
            val t = task
            // A spinner is shown only when there is no task yet and a load is running. No task and
            // no load shows the failure text. Whenever t is non-null, the content is shown
            // whatever isLoading says.
            if (t == null && isLoading) {
                TyLoadingIndicator(modifier = Modifier.align(Alignment.Center), color = ThemeColor.font)
            } else if (t == null) {
                Text("加载失败", modifier = Modifier.align(Alignment.Center), color = ThemeColor.fontSecondary, fontSize = 13.sp)
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // 状态卡片
                    StatusCard(t)
                    // 进度条
                    ProgressSection(t)
                    // 统计信息
                    StatisticsSection(t)
                    // 控制按钮
                    ControlButtons(t, onAction = { viewModel.controlTask(taskId, it) })
                    // 查看详情按钮
                    Button(
                        onClick = { onOpenDetail(taskId) },
                        colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.font, contentColor = ThemeColor.bg),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("查看详细信息") }
                }
            }
        }
    }
}

/**
 * Shows the status label from statusText above the task content, with the content cut to two
 * lines.
 */
@Composable
private fun StatusCard(task: com.dalrorel.ty.data.api.BatchMessageTask) {
    Column(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(statusText(task.status), color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(task.content, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 2)
    }
}

@Composable
private fun ProgressSection(task: com.dalrorel.ty.data.api.BatchMessageTask) {
    // This guard avoids a float division by zero, which would give NaN when the count is 0. For
    // example, 37 sent of 120 gives about 0.308, and 0 of 0 gives 0f.
    val progress = if (task.totalCount > 0) task.sentCount.toFloat() / task.totalCount else 0f
    Column(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            Text("发送进度", color = ThemeColor.font, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text("${task.sentCount}/${task.totalCount}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        // The grey track spans the full width. The inner bar fills the fraction `progress` of it,
        // so 0.308 fills about 30.8% of the width.
        Box(modifier = Modifier.fillMaxWidth().height(18.dp).background(ThemeColor.bgs, RoundedCornerShape(8.dp))) {
            Box(modifier = Modifier.fillMaxWidth(progress).height(18.dp).background(ThemeColor.font, RoundedCornerShape(8.dp)))
        }
        // toInt truncates rather than rounds, so 0.308 is shown as "30%" and 0.999 as "99%". Only
        // a full 1.0 reads "100%".
        Text("${(progress * 100).toInt()}%", color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

/**
 * Four cards with equal weight split the row evenly. readCount is nullable and is shown as 0 when
 * absent.
 */
@Composable
private fun StatisticsSection(task: com.dalrorel.ty.data.api.BatchMessageTask) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StatisticCard(title = "总数", value = task.totalCount, modifier = Modifier.weight(1f))
        StatisticCard(title = "成功", value = task.successCount, modifier = Modifier.weight(1f))
        StatisticCard(title = "失败", value = task.failedCount, modifier = Modifier.weight(1f))
        StatisticCard(title = "已读", value = task.readCount ?: 0, modifier = Modifier.weight(1f))
    }
}

/**
 * Shows the number in bold above its title. The width comes from the caller's modifier.
 */
@Composable
private fun StatisticCard(title: String, value: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.background(ThemeColor.surface, RoundedCornerShape(12.dp)).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value.toString(), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(title, color = ThemeColor.fontSecondary, fontSize = 11.sp)
    }
}

/**
 * Which buttons appear depends on the status. "sending" shows pause and cancel, "paused" shows
 * resume and cancel, and any other status leaves the row empty.
 */
@Composable
private fun ControlButtons(task: com.dalrorel.ty.data.api.BatchMessageTask, onAction: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (task.status == "sending") {
            Button(onClick = { onAction("pause") }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.bgs, contentColor = ThemeColor.font)) { Text("暂停") }
        }
        if (task.status == "paused") {
            Button(onClick = { onAction("resume") }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.font, contentColor = ThemeColor.bg)) { Text("继续") }
        }
        if (task.status == "sending" || task.status == "paused") {
            Button(onClick = { onAction("cancel") }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.bgs, contentColor = ThemeColor.font)) { Text("取消") }
        }
    }
}

/**
 * Maps the six known status codes to labels. Any other code is shown unchanged as its raw string.
 */
private fun statusText(status: String): String {
    return when (status) { "draft" -> "草稿"; "sending" -> "发送中"; "paused" -> "已暂停"; "completed" -> "已完成"; "failed" -> "失败"; "cancelled" -> "已取消"; else -> status }
}
