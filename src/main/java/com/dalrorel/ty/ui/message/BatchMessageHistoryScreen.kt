/*
 * Shows a paged history of batch message tasks, with a banner for today's usage and a dialog that
 * clears all records. The screen reads every value from BatchMessageHistoryViewModel flows and
 * sends all loading and clearing back to that view model. On entry it calls loadTasks(true). It
 * calls loadTasks(false) each time the last row is shown while more pages remain and no load is
 * running. Each task is drawn by BatchTaskCard, which uses statusText, formatDate and StatItem for
 * its labels, counts and progress bar.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.BatchMessageTask
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.BatchMessageHistoryViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tapping a card calls onOpenSending with the task id when the status is "sending", and
 * onOpenDetail for every other status; onOpenCreate is reached only from the add button.
 */
@Composable
fun BatchMessageHistoryScreen(
    onBack: () -> Unit,
    onOpenCreate: () -> Unit,
    onOpenDetail: (Int) -> Unit,
    onOpenSending: (Int) -> Unit
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so tasks and
    // paging state persist across recompositions instead of being refetched.
    val viewModel: BatchMessageHistoryViewModel = viewModel()
    val tasks by viewModel.tasks.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val todayCount by viewModel.todayCount.collectAsState()
    val dailyLimit by viewModel.dailyLimit.collectAsState()
    val remainingCount by viewModel.remainingCount.collectAsState()
    // Kept with remember, not rememberSaveable, so an open dialog closes if the activity is
    // recreated.
    var showClearDialog by remember { mutableStateOf(false) }

    // The Unit key makes this run once when the screen enters composition; later recompositions do
    // not reload or recheck usage.
    LaunchedEffect(Unit) {
        viewModel.loadTasks(true)
        viewModel.checkTodayUsage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("群发历史") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBackIos, contentDescription = null, modifier = Modifier.size(20.dp))
                    }
                },
                actions = {
                    if (tasks.isNotEmpty()) {
                        // The clear action is offered only when there is at least one task to
                        // delete.
                        IconButton(onClick = { showClearDialog = true }) {
                            Icon(Icons.Filled.Delete, contentDescription = "清空记录")
                        }
                    }
                    IconButton(onClick = onOpenCreate) {
                        Icon(Icons.Filled.Add, contentDescription = "新建群发")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.bg,
                    titleContentColor = ThemeColor.font
                )
            )
        },
        containerColor = ThemeColor.bg
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg).padding(padding)) {
            // The banner needs both values above zero, so it stays hidden before any use today
            // even when a limit is known.
            if (todayCount > 0 && dailyLimit > 0) {
                // With 5 of 5 used, the remaining count is dropped from the text; with 3 of 5, the
                // remainingCount supplied by the view model is appended rather than being computed
                // here.
                val isLimitReached = todayCount >= dailyLimit
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ThemeColor.bgs)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = ThemeColor.fontSecondary)
                    Text(
                        text = if (isLimitReached) {
                            "今日已使用 $todayCount/$dailyLimit 次"
                        } else {
                            "今日已使用 $todayCount/$dailyLimit 次，还可创建 $remainingCount 次"
                        },
                        color = ThemeColor.fontSecondary,
                        fontSize = 12.sp
                    )
                }
            }

            // An empty list that is still loading falls through to the LazyColumn, so the empty
            // message does not flash during the first fetch.
            if (tasks.isEmpty() && !isLoading) {
                Box(modifier = Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        UnifiedEmptyStateIcon(Modifier.size(42.dp))
                        Text("暂无群发记录", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(ThemeColor.bg),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    itemsIndexed(tasks) { index, task ->
                        // Load the next page once the last item is shown
                        if (index == tasks.lastIndex && hasMore && !isLoading) {
                            // The isLoading guard keeps a second request from starting while one
                            // is in flight, and the tasks.size key gives each longer list a fresh
                            // effect for the next page.
                            LaunchedEffect(tasks.size) { viewModel.loadTasks(false) }
                        }
                        BatchTaskCard(task = task, onClick = {
                            if (task.status == "sending") onOpenSending(task.id)
                            else onOpenDetail(task.id)
                        })
                    }
                    // This footer spinner appears only while a further page is loading; the
                    // initial load with hasMore false shows no indicator.
                    if (hasMore && isLoading) item {
                        Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
    }

    if (showClearDialog) {
        // The dialog sits outside the Scaffold so it overlays the whole screen; confirming hides
        // it first, then asks the view model to clear all history.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = { showClearDialog = false; viewModel.clearAllHistory() }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("取消") }
            },
            title = { Text("确认清空", fontSize = 16.sp) },
            text = { Text("确定清空所有群发历史记录吗？", fontSize = 14.sp) },
            containerColor = ThemeColor.bgf
        )
    }
}

/**
 * The whole card is clickable, and the caller decides where the click leads.
 */
@Composable
fun BatchTaskCard(task: BatchMessageTask, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(ThemeColor.surface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A null title falls back to a fixed label, and long titles are cut to one line
                // with an ellipsis.
                Text(task.title ?: "群发任务", color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(formatDate(task.ctime), color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
            Text(
                text = statusText(task.status),
                color = ThemeColor.fontSecondary,
                fontSize = 12.sp
            )
        }

        // Content is limited to two lines so cards keep a similar height in the list.
        Text(task.content, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatItem("总数", task.totalCount)
            StatItem("成功", task.successCount)
            StatItem("失败", task.failedCount)
            // readCount is nullable, unlike the other counts, so a missing value is shown as 0.
            val readCount = task.readCount ?: 0
            StatItem("已读", readCount)
        }

        // The bar is drawn only for tasks that are sending or paused, where partial progress is
        // meaningful.
        if (task.status == "sending" || task.status == "paused") {
            // For example, sentCount 30 of totalCount 120 gives 0.25, so the inner box fills a
            // quarter of the track; a total of 0 gives 0 instead of dividing by zero.
            val progress = if (task.totalCount > 0) task.sentCount.toFloat() / task.totalCount else 0f
            Box(modifier = Modifier.fillMaxWidth().height(8.dp).background(ThemeColor.bgs, RoundedCornerShape(6.dp))) {
                Box(modifier = Modifier.fillMaxWidth(progress).height(8.dp).background(ThemeColor.font, RoundedCornerShape(6.dp)))
            }
        }
    }
}

/**
 * Shows one number above its smaller caption, centred in a column.
 */
@Composable
private fun StatItem(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = ThemeColor.font, fontSize = 12.sp)
        Text(label, color = ThemeColor.fontSecondary, fontSize = 10.sp)
    }
}

/**
 * Unrecognised status values are shown as the raw string rather than being hidden.
 */
private fun statusText(status: String): String = when (status) {
    "completed" -> "已完成"
    "failed" -> "失败"
    "paused" -> "已暂停"
    "draft" -> "草稿"
    "cancelled" -> "已取消"
    "sending" -> "发送中"
    else -> status
}

/**
 * The timestamp is treated as seconds since the epoch and formatted in the device's default locale
 * and time zone.
 */
private fun formatDate(timestamp: Int): String {
    // Widening to Long before multiplying avoids Int overflow, since 1,700,000,000 × 1000 exceeds
    // Int.MAX_VALUE.
    val date = Date(timestamp.toLong() * 1000)
    // A new SimpleDateFormat is created on every call, so no formatter instance is shared between
    // threads.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return formatter.format(date)
}
