/*
 * Shows the delivery result for each recipient of one batch-message task. BatchMessageDetailScreen
 * keys its BatchMessageDetailViewModel by taskId and starts a refreshing first load. It collects
 * task, details, total, hasMore and isLoading from that ViewModel. The chip filter runs in memory
 * over the details loaded so far, so the header counts come from task and total, not from the
 * filtered list. Each visible row is built by BatchMessageDetailItem, which also receives the
 * ViewModel, taskId and the hasMore and isLoading states. DetailRow draws a single recipient.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.BatchMessageDetail
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.BatchMessageDetailViewModel

/**
 * 群发任务的逐人发送详情：按全部 / 成功 / 失败 / 已读 / 未读筛选，滚到底部时加载下一页。
 */
@Composable
fun BatchMessageDetailScreen(
    taskId: Int,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit
) {
    // The key includes taskId, so each task gets its own ViewModel instance and never reuses pages
    // loaded for a different task.
    val viewModel: BatchMessageDetailViewModel = viewModel(key = "batch_message_detail_$taskId")
    val task by viewModel.task.collectAsState()
    val details by viewModel.details.collectAsState()
    val total by viewModel.total.collectAsState()
    // hasMore and isLoading are kept as State objects rather than delegated values, so
    // BatchMessageDetailItem can be handed them and read their current values itself.
    val hasMore = viewModel.hasMore.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    // The filter choice is held only by remember in this composition, not in the ViewModel, so a
    // configuration change resets it to All.
    var filter by remember { mutableStateOf(FilterType.All) }
    // The filter is recomputed on each recomposition and sees only loaded pages. Example: with 20
    // details loaded, 12 of them with status success, choosing Success shows 12 rows even if the
    // task has more successes on pages not yet loaded.
    val filteredDetails = details.filter { detail ->
        when (filter) {
            FilterType.All -> true
            FilterType.Success -> detail.status == "success"
            FilterType.Failed -> detail.status == "failed"
            FilterType.Read -> detail.readStatus == 1
            // Any readStatus other than exactly 1 counts as unread.
            FilterType.Unread -> detail.readStatus != 1
        }
    }

    // Keyed on taskId, so the refreshing load runs when the screen first composes and again only
    // if taskId changes.
    LaunchedEffect(taskId) { viewModel.loadDetail(taskId, refresh = true) }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        TopAppBar(
            title = ComposableSingletonsBatchMessageDetailScreenKt.`lambda$_1828688867`,
            navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsBatchMessageDetailScreenKt.`lambda$_1292013508`) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
        )
        // The summary line appears only once task is non-null. A null readCount is shown as 0.
        task?.let {
            Text(
                "共 $total 人 · 成功 ${it.successCount} · 失败 ${it.failedCount} · 已读 ${it.readCount ?: 0}",
                color = ThemeColor.fontSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        LazyRow(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(FilterType.entries) { type ->
                FilterChip(selected = filter == type, onClick = { filter = type }, label = { Text(type.label) })
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The key lambda maps each item to its BatchMessageDetail id, so ids must be unique
            // within filteredDetails because LazyColumn rejects duplicate keys.
            items(
                count = filteredDetails.size,
                key = DetailItemKeyLambda({ _, item -> (item as BatchMessageDetail).id }, filteredDetails),
                contentType = DetailItemContentTypeLambda(filteredDetails)
            ) { index ->
                BatchMessageDetailItem(filteredDetails, index, onOpenUser, filteredDetails, viewModel, taskId, hasMore, isLoading)
            }
            // While a page is loading, one extra item is appended after the rows as the loading
            // indicator.
            if (isLoading.value) item(content = ComposableSingletonsBatchMessageDetailScreenKt.`lambda$1860629495`)
        }
    }
}

/** 一位接收人：头像、昵称、发送状态与已读状态。 */
@Composable
internal fun DetailRow(item: BatchMessageDetail, onOpenUser: (Int) -> Unit) {
    // The whole row is clickable, and receiverUid is narrowed with toInt() before it is passed to
    // onOpenUser.
    Row(
        Modifier.fillMaxWidth().clickable { onOpenUser(item.receiverUid.toInt()) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.avatar.asAvatarUrl(), contentDescription = item.uname,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // When uname is null, the numeric receiverUid is shown instead.
            Text(item.uname ?: item.receiverUid.toString(), color = ThemeColor.font, fontSize = 15.sp)
            // An error line appears only when errorMsg is non-null and contains non-whitespace
            // text.
            item.errorMsg?.takeIf { it.isNotBlank() }?.let { Text(it, color = ThemeColor.fontSecondary, fontSize = 12.sp) }
        }
        // Any status other than success or failed is labelled as pending. The read suffix is added
        // only when readStatus is 1, so success with readStatus 1 gives 发送成功 · 已读.
        Text(
            when (item.status) { "success" -> "发送成功"; "failed" -> "发送失败"; else -> "待发送" } + if (item.readStatus == 1) " · 已读" else "",
            color = ThemeColor.fontSecondary, fontSize = 12.sp
        )
    }
}
