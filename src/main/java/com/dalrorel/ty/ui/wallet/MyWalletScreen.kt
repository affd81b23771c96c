/*
 * Shows the wallet as one lazy list fed by two view models: MyWalletViewModel supplies the
 * balance, pending rewards per source and paged records, and TaskListViewModel supplies the tasks.
 * Both load on first composition, the balance with a forced refresh. A second effect restarts
 * whenever the records, the more-pages flag or the loading flag change, and hands the list state
 * to observeLoadMore together with the view model's load-more call. Claims and task completions
 * run on the screen's coroutine scope, and completing a task reloads the balance afterwards.
 */
package com.dalrorel.ty.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.IntegralDetailItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.MyWalletViewModel
import com.dalrorel.ty.viewmodel.TaskListViewModel
import kotlinx.coroutines.launch

/** 我的钱包：特友币余额、待领取的奖励、任务和资产明细（分页）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyWalletScreen(onBack: () -> Unit) {
    // viewModel() returns instances scoped to the current owner, so both survive recomposition and
    // configuration changes.
    val viewModel: MyWalletViewModel = viewModel()
    val taskViewModel: TaskListViewModel = viewModel()
    val integralData by viewModel.integralData.collectAsState()
    val details by viewModel.integralDetails.collectAsState()
    val hasMore by viewModel.hasMoreDetails.collectAsState()
    val isLoadingMore by viewModel.isLoadingMoreDetail.collectAsState()
    val tasks by taskViewModel.tasks.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    LaunchedEffect(Unit) {
        viewModel.loadIntegralData(forceRefresh = true)
        taskViewModel.loadTasks()
    }
    // Keyed on all three values, so after each page arrives or the loading flag flips, the check
    // restarts with current values instead of those captured at first composition.
    LaunchedEffect(details, hasMore, isLoadingMore) {
        observeLoadMore(listState, details, hasMore, isLoadingMore) { viewModel.loadMoreIntegralDetails() }
    }
    Scaffold(
        containerColor = ThemeColor.shopBg,
        topBar = {
            TopAppBar(
                title = MyWalletScreenComposables.`lambda$-219101705`,
                navigationIcon = { IconButton(onClick = onBack, content = MyWalletScreenComposables.`lambda$1496769085`) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.shopBg)
            )
        }
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item(key = "balance") {
                WalletCard {
                    Text("特友币余额", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    // A missing user or balance shows 0.
                    Text("${integralData?.user?.balance ?: 0}", color = ThemeColor.font, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    // The frozen amount appears only when it is above zero; null counts as 0.
                    if ((integralData?.user?.freeze ?: 0) > 0) Text("冻结 ${integralData?.user?.freeze}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                }
            }
            item(key = "tesla", content = MyWalletScreenComposables.`lambda$2093929468`)
            integralData?.showData.orEmpty().forEach { source ->
                val pending = source.dlist.orEmpty().filter { it.isPending == true && !it.rid.isNullOrBlank() }
                // Keys join the source fid with the rid, so the same rid under two sources still
                // gives distinct items.
                items(pending, key = { "pending_${source.fid}_${it.rid}" }) { item ->
                    WalletRow(source.name ?: item.remark.orEmpty(), "+${item.amount.orEmpty()}", "领取") {
                        scope.launch { claimWalletRewardFirst(viewModel, item.rid.orEmpty()) }
                    }
                }
            }
            if (tasks.isNotEmpty()) item(key = "tasks_title") { WalletTitle("任务") }
            items(tasks, key = { "task_${it.id}" }) { task ->
                WalletRow(task.taskName.orEmpty(), "+${task.rewardAmount ?: 0}", if (task.canComplete == false) null else task.buttonText ?: "完成") {
                    // A task with no id ignores the tap.
                    task.id?.let { id ->
                        scope.launch {
                            completeTaskAndNotify(taskViewModel, id)
                            // The reward is credited: the balance at the top shows it at once.
                            viewModel.loadIntegralData(forceRefresh = true)
                        }
                    }
                }
            }
            item(key = "details_title") { WalletTitle("资产明细") }
            // The placeholder shows only when no records are loaded, below the always-present
            // section title.
            if (details.isEmpty()) item(key = "details_empty") { Text("暂无明细", color = ThemeColor.fontSecondary, fontSize = 13.sp) }
            // Records without a bid are keyed by their hashCode. Their claim goes through
            // claimWalletRewardSecond, while the pending rows above use claimWalletRewardFirst.
            items(details, key = { "detail_${it.bid ?: it.hashCode()}" }) { item -> DetailRow(item) { scope.launch { claimWalletRewardSecond(viewModel, item.rid.orEmpty()) } } }
        }
    }
}

/**
 * A fixed wallet row offering vehicle binding; onClick is run by its action button.
 */
@Composable
internal fun TeslaBindCard(onClick: () -> Unit) {
    WalletRow("绑定特斯拉", "绑定车辆领取更多特友币", "去绑定", onClick)
}

@Composable
private fun WalletCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ThemeColor.surface).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) { content() }
}

@Composable
private fun WalletTitle(text: String) {
    Text(text, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}

/**
 * A title and subtitle with an optional action. A null action hides the button entirely, which is
 * how tasks that cannot be completed are shown.
 */
@Composable
private fun WalletRow(title: String, subtitle: String, action: String?, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColor.font, fontSize = 15.sp)
            Text(subtitle, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        if (action != null) TextButton(onClick = onAction) { Text(action, color = ThemeColor.accent) }
    }
}

/** One record: what it was for, when, and the amount; a pending record can be claimed here. */
@Composable
private fun DetailRow(item: IntegralDetailItem, onClaim: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.remark ?: item.desc.orEmpty(), color = ThemeColor.font, fontSize = 14.sp)
            Text(item.atime.orEmpty(), color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        // Same rule as the pending list: a record is claimable only while pending and with a
        // non-blank rid; otherwise its amount is shown instead.
        if (item.isPending == true && !item.rid.isNullOrBlank()) {
            Text("领取", color = ThemeColor.accent, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClaim).padding(8.dp))
        } else {
            Text(item.amount.orEmpty(), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
