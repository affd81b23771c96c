/*
 * Shows the system notification list for one filter at a time, driven by the notifications,
 * loading, has-more and unread-count flows of a keyed SystemNotificationViewModel. The first page
 * loads once on entry. A filter chip swaps the local filter and reloads, and reaching the last row
 * pulls the next page while more exist. Tapping a row marks it read when unread and passes its id
 * and campaign id to the caller. A long press only records an id, and the delete request is sent
 * only after the dialog confirms it.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.SystemNotificationFilter
import com.dalrorel.ty.push.SystemNotificationOpenRequest
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.SystemNotificationViewModel
import kotlinx.coroutines.launch

/**
 * 系统通知列表：全部 / 车辆提醒两种筛选，全部已读，长按删除，点击标记已读并打开通知详情。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SystemNotificationScreen(
    filter: SystemNotificationFilter = SystemNotificationFilter.ALL,
    onBack: () -> Unit,
    onOpenDetail: (SystemNotificationOpenRequest) -> Unit
) {
    // The fixed key makes every caller under the same ViewModel owner share one instance, so the
    // list and its paging state survive recomposition.
    val viewModel: SystemNotificationViewModel = viewModel(key = "system_notifications")
    val notifications by viewModel.notifications.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val unreadCount by viewModel.unreadCount.collectAsState()
    val scope = rememberCoroutineScope()
    // The filter argument only seeds this state, because remember has no key. A later, different
    // argument is ignored, so the chips are the only way to change the filter.
    var currentFilter by remember { mutableStateOf(filter) }
    // Id of the row waiting for delete confirmation; null means no dialog is shown.
    var deletingId by remember { mutableStateOf<Long?>(null) }

    // Keyed on Unit, so this runs once per entry into composition with the filter current at that
    // moment, and paging restarts from the first page.
    LaunchedEffect(Unit) { viewModel.loadNotifications(currentFilter, resetPage = true) }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        TopAppBar(
            title = { Text(currentFilter.title, color = ThemeColor.font, fontSize = 17.sp) },
            navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSystemNotificationScreen.backIcon) },
            actions = {
                if (unreadCount > 0) {
                    // Offered only while the unread count is above zero, so the button disappears
                    // by itself once the collected count drops to zero. Success and failure reach
                    // the user only as NotificationManager messages.
                    TextButton(
                        onClick = { viewModel.markAllAsRead(onSuccess = { NotificationManager.showSuccess("已全部标记为已读") }, onError = { NotificationManager.showError("操作失败", it) }) },
                        content = ComposableSingletonsSystemNotificationScreen.markAllReadLabel
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
        )
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per filter entry. The local filter is set before the reload is launched, so
            // the title and the empty-state text switch at once. The reload runs in the screen's
            // coroutine scope, which is cancelled when the screen leaves composition.
            SystemNotificationFilter.entries.forEach { option ->
                FilterChip(
                    selected = currentFilter == option,
                    onClick = {
                        currentFilter = option
                        scope.launch { reloadSystemNotifications(viewModel, option) }
                    },
                    label = { Text(option.title) }
                )
            }
        }
        // The empty text appears only after loading ends, so a first page still in flight does not
        // flash it.
        if (notifications.isEmpty() && !isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无${currentFilter.title}", color = ThemeColor.fontSecondary)
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
            // Rows are keyed by notification id, so appended pages and deletions keep each row's
            // state with its own item.
            items(notifications, key = { it.id }) { notification ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface)
                        .combinedClickable(
                            onClick = {
                                if (notification.readStatus != 1) viewModel.markAsRead(notification.id)
                                onOpenDetail(SystemNotificationOpenRequest(notification.id, notification.campaignId))
                            },
                            onLongClick = { deletingId = notification.id }
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A readStatus of 1 counts as read. Any other value shows the accent dot and,
                    // in the click handler above, also calls markAsRead before the detail opens,
                    // so already-read rows send no request.
                    if (notification.readStatus != 1) {
                        Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(ThemeColor.accent))
                        Spacer(Modifier.width(8.dp))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(notification.title, color = ThemeColor.font, fontSize = 15.sp)
                        if (notification.summary.isNotBlank()) Text(notification.summary, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 2)
                        Text(notification.formattedTime, color = ThemeColor.fontSecondary, fontSize = 11.sp)
                    }
                }
                // last() cannot throw here, because items only composes rows for elements that
                // exist. When the final row composes while more pages exist and no load is
                // running, the effect fires once for that list size. At 20 items it loads page
                // two, and it can fire again only after the size changes, for example to 40.
                if (notification.id == notifications.last().id && hasMore && !isLoading) {
                    LaunchedEffect(notifications.size) { viewModel.loadNotifications(currentFilter) }
                }
            }
        }
    }

    // The id is captured when the dialog composes. Confirm clears deletingId before calling
    // deleteNotification, so the dialog closes at once. Dismiss and cancel only clear it and send
    // no request.
    deletingId?.let { id ->
        AlertDialog(
            onDismissRequest = { deletingId = null },
            title = ComposableSingletonsSystemNotificationScreen.deleteDialogTitle,
            text = ComposableSingletonsSystemNotificationScreen.deleteDialogText,
            confirmButton = {
                TextButton(onClick = {
                    deletingId = null
                    viewModel.deleteNotification(id, onSuccess = { NotificationManager.showSuccess("已删除") }, onError = { NotificationManager.showError("删除失败", it) })
                }, content = ComposableSingletonsSystemNotificationScreen.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { deletingId = null }, content = ComposableSingletonsSystemNotificationScreen.cancelLabel) }
        )
    }
}
