/*
 * Lists the teams the user created or joined from TeamListViewModel. The selected tab chooses
 * which list is shown, and each row has an action to cancel or leave the team. Opening a row
 * builds a team chat item for the caller's message screen. Creating a team shows a sheet whose
 * submission runs in this screen's scope with a NearbyViewModel. The list reloads each time the
 * sheet state returns to hidden.
 */
package com.dalrorel.ty.ui.nearby

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.home.createTeamAtCurrentLocation
import com.dalrorel.ty.ui.home.setCreateTeamSheetVisible
import com.dalrorel.ty.ui.home.teamChatItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.NearbyViewModel
import com.dalrorel.ty.viewmodel.TeamListItem
import com.dalrorel.ty.viewmodel.TeamListTab
import com.dalrorel.ty.viewmodel.TeamListViewModel
import kotlinx.coroutines.launch

/**
 * My teams ("team_list"): the teams I created, which I can cancel, and the ones I joined, which I can leave; a
 * team opens its group chat. The add button starts a team at the current location.
 */
@Composable
fun TeamListScreen(
    onBack: () -> Unit,
    onOpenMessage: (UnifiedMessageItem) -> Unit,
    viewModel: TeamListViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Obtained with the default key, so it is whichever NearbyViewModel the same owner already
    // holds. It is used only when creating a team.
    val nearbyViewModel: NearbyViewModel = viewModel()
    val selectedTab by viewModel.selectedTab.collectAsState()
    val myCreated by viewModel.myCreated.collectAsState()
    val myJoined by viewModel.myJoined.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Sheet visibility. It is toggled through setCreateTeamSheetVisible and also handed to the
    // create call as a holder.
    val showCreateTeamSheet = remember { mutableStateOf(false) }
    // Loads when the page opens and again when the create sheet closes.
    LaunchedEffect(showCreateTeamSheet.value) {
        if (!showCreateTeamSheet.value) viewModel.refresh()
    }
    // The system back gesture goes to the same callback as the back icon.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsTeamListScreen.backIcon)
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { ComposableSingletonsTeamListScreen.myTeamsTitle() }
            IconButton(onClick = { setCreateTeamSheetVisible(showCreateTeamSheet, true) }, content = ComposableSingletonsTeamListScreen.createTeamIcon)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Pairs each tab with its title. The selected tab gets the main font colour and
            // semibold weight, and a click only asks the view model to switch.
            listOf(TeamListTab.MyCreated to "我创建的", TeamListTab.MyJoined to "我加入的").forEach { (tab, title) ->
                Text(
                    title,
                    color = if (tab == selectedTab) ThemeColor.font else ThemeColor.fontSecondary,
                    fontSize = 15.sp,
                    fontWeight = if (tab == selectedTab) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clickable { viewModel.setTab(tab) }.padding(vertical = 8.dp),
                )
            }
        }
        // The list follows the selected tab. When it is empty, the text says loading while a load
        // runs and says there are no teams otherwise.
        val items = if (selectedTab == TeamListTab.MyCreated) myCreated else myJoined
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (isLoading) "加载中..." else "暂无组队", color = ThemeColor.fontSecondary, fontSize = 14.sp)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by team id, so each row keeps its identity as the list changes.
            // Opening converts the id to Long for the chat item. The action calls cancelTeam on
            // the created tab and leaveTeam on the joined tab, with one callback that reports only
            // failure.
            items(items, key = { it.id }) { item ->
                TeamListRow(
                    item = item,
                    actionText = if (selectedTab == TeamListTab.MyCreated) "取消组队" else "退出",
                    onClick = { onOpenMessage(teamChatItem(item.id.toLong(), item.title, item.avatar, item.memberCount)) },
                    onAction = {
                        val onResult: (Boolean) -> Unit = { ok -> if (!ok) NotificationManager.showError("操作失败", "请稍后重试") }
                        if (selectedTab == TeamListTab.MyCreated) viewModel.cancelTeam(item.id, onResult) else viewModel.leaveTeam(item.id, onResult)
                    },
                )
            }
        }
    }
    // The sheet shows while the state is true. Dismissing hides it, and submitting launches the
    // create call in the screen's scope, passing the state holder along with the title,
    // description and hours.
    if (showCreateTeamSheet.value) {
        CreateTeamSheet(
            onDismiss = { setCreateTeamSheetVisible(showCreateTeamSheet, false) },
            onSubmit = { title, description, hours ->
                scope.launch { createTeamAtCurrentLocation(context, nearbyViewModel, title, description, hours, showCreateTeamSheet) }
            },
        )
    }
}

@Composable
private fun TeamListRow(item: TeamListItem, actionText: String, onClick: () -> Unit, onAction: () -> Unit) {
    // A click on the row opens the chat, while the text button takes its own click for the action.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The description line is left out when blank and cut to one line otherwise.
            if (item.description.isNotBlank()) Text(item.description, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1)
            // With 3 members this reads "3人 · " followed by the item's expiry text.
            Text("${item.memberCount}人 · ${item.getExpiresInText()}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        TextButton(onClick = onAction) { Text(actionText, color = ThemeColor.primary) }
    }
}
