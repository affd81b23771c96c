/*
 * Draws a group chat's settings as one composable that switches between sub-pages held in a local
 * `page` state instead of navigating, and the system back key returns to Main before it leaves the
 * screen. Group detail and the member list come from a GroupChatSettingsViewModel scoped to
 * teamId, and most changes go through that model with one shared onError callback. Join requests,
 * friend lists, message search, the QR code and reporting call ApiService directly through
 * top-level helpers that write into MutableState holders. Dialogs for text edits, confirmations,
 * join limits and reports are drawn over the current page whenever their nullable or boolean state
 * is set.
 */
package com.dalrorel.ty.ui.message

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.Friend
import com.dalrorel.ty.data.api.GroupChatSearchMessage
import com.dalrorel.ty.data.api.GroupMember
import com.dalrorel.ty.data.api.JoinRequest
import com.dalrorel.ty.share.CommercePosterGenerator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.themeFieldColors
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.GroupChatSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 群聊设置：成员、群名称 / 公告 / 昵称、免打扰与置顶、邀请与移除成员、群管理（管理员、进群申请、进群限制）、
 * 群二维码、查找聊天记录、举报、清空记录、退出或解散。
 */
@Composable
fun GroupChatSettingsScreen(
    teamId: Long,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onClearHistory: () -> Unit,
    onOpenMessage: (Long) -> Unit
) {
    // The key includes teamId, so each group gets its own model in the store; with a fixed key,
    // opening a second group under the same owner would return the first group's model.
    val viewModel = viewModel(key = "group_settings_$teamId") { GroupChatSettingsViewModel(teamId) }
    val detail by viewModel.groupDetail.collectAsState()
    val members by viewModel.members.collectAsState()
    val api = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // Held with remember rather than rememberSaveable, so a recreated composition starts again on
    // Main.
    var page by remember { mutableStateOf<GroupSettingsPage>(GroupSettingsPage.Main) }
    // Null hides the edit dialog; "name" and "announcement" pick those fields, and any other
    // string edits the nickname.
    var editField by remember { mutableStateOf<String?>(null) }
    // Null hides the confirm dialog; "clear" and "quit" are matched, and every other value takes
    // the dissolve branch.
    var confirm by remember { mutableStateOf<String?>(null) }
    var showJoinLimit by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so that the holder itself can be
    // handed to groupChatReport.
    val showReport = remember { mutableStateOf(false) }
    // One error sink for every view-model action, with a fixed title and the message passed in.
    val onError: (String) -> Unit = { NotificationManager.showError("操作失败", it) }

    // Keyed on teamId, so both loads run when the screen first appears and again only if teamId
    // changes, not on every recomposition.
    LaunchedEffect(teamId) {
        viewModel.loadGroupDetail()
        viewModel.loadMembers()
    }
    // Always intercepts back: any sub-page goes straight to Main, even nested ones such as Admins,
    // and only Main calls onBack.
    BackHandler { if (page == GroupSettingsPage.Main) onBack() else page = GroupSettingsPage.Main }

    // Copying the delegated property into a local val lets the null check smart-cast `group`,
    // which the `by` delegate itself does not allow.
    val group = detail
    // False while detail is still null, so management entries and the remove slot stay hidden
    // until the detail has loaded.
    val canManage = group != null && (group.isOwner || group.isAdmin)
    Box(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        when (page) {
            // The first two arguments fill SettingsPage's title and navigation-icon slots, and the
            // lambda builds the list rows.
            GroupSettingsPage.Main -> SettingsPage(ComposableSingletonsGroupChatSettingsScreen.`lambda$_2069998909`, ComposableSingletonsGroupChatSettingsScreen.`lambda$_1532305694`, onBack) {
                // At most 15 avatars, then Add, then Remove for managers. With 20 members and
                // manage rights that gives 15 + 1 + 1 = 17 slots, which chunked(5) splits into
                // rows of 5, 5, 5 and 2.
                val slots = members.take(15).map { MemberSlot.User(it) } + MemberSlot.Add + (if (canManage) listOf(MemberSlot.Remove) else emptyList())
                item {
                    Column(Modifier.padding(16.dp)) {
                        slots.chunked(5).forEach { row ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                // Add opens the friend picker, Remove opens the removable member
                                // list, and tapping any avatar opens the full member list.
                                row.forEach { slot -> MemberSlotCell(slot, Modifier.weight(1f)) { page = if (slot is MemberSlot.Add) GroupSettingsPage.AddMembers else if (slot is MemberSlot.Remove) GroupSettingsPage.RemoveMembers else GroupSettingsPage.Members } }
                                // Pads a short last row with weighted spacers so each cell keeps a
                                // fifth of the width; a row of 2 slots gets 3 spacers.
                                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                        // Uses the server's memberCount once detail is loaded and falls back to
                        // the size of the loaded list before that.
                        TextButton(onClick = { page = GroupSettingsPage.Members }) { Text("查看全部成员(${group?.memberCount ?: members.size})", color = ThemeColor.fontSecondary) }
                    }
                }
                // For non-managers the tap does nothing, while the nickname row below stays
                // editable by everyone.
                item { SettingRow("群聊名称", group?.title.orEmpty()) { if (canManage) editField = "name" } }
                item { SettingRow("群公告", group?.announcement.orEmpty()) { if (canManage) editField = "announcement" } }
                item { SettingRow("我在本群的昵称", group?.myNickname.orEmpty()) { editField = "nickname" } }
                item { SettingRow("群二维码", "") { page = GroupSettingsPage.QRCode } }
                item { SettingRow("查找聊天记录", "") { page = GroupSettingsPage.Search } }
                // The switch's new value is dropped and a toggle is requested. Because `checked`
                // is read from the detail, the switch only moves after the view model publishes
                // the new state.
                item { SwitchRow("消息免打扰", group?.isMute == true) { viewModel.toggleMute(onError) } }
                item { SwitchRow("置顶聊天", group?.isPin == true) { viewModel.togglePin(onError) } }
                // Adding the item conditionally inside the LazyListScope builder removes the row
                // entirely for non-managers rather than disabling it.
                if (canManage) item { SettingRow("群管理", "") { page = GroupSettingsPage.Management } }
                item { SettingRow("举报", "") { showReport.value = true } }
                item { SettingRow("清空聊天记录", "") { confirm = "clear" } }
                item {
                    // The owner is offered dissolve and everyone else quit; the button only sets
                    // `confirm`, and the action waits for the dialog.
                    TextButton(onClick = { confirm = if (group?.isOwner == true) "dissolve" else "quit" }, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(if (group?.isOwner == true) "解散群聊" else "退出群聊", color = ThemeColor.accent)
                    }
                }
            }
            // Members and RemoveMembers share one list, and the title text is chosen from the
            // current page.
            GroupSettingsPage.Members, GroupSettingsPage.RemoveMembers -> SettingsPage({ Text(if (page == GroupSettingsPage.Members) "群成员" else "移除群成员", color = ThemeColor.font) }, ComposableSingletonsGroupChatSettingsScreen.`lambda$_1422291212`, { page = GroupSettingsPage.Main }) {
                // Keyed by uid so rows keep their identity when a removal shrinks the list.
                items(members, key = { it.uid }) { member ->
                    MemberRow(member) {
                        // A remove button appears only in remove mode, only for managers and never
                        // on the owner's row.
                        if (page == GroupSettingsPage.RemoveMembers && canManage && !member.isOwner) {
                            TextButton(onClick = { viewModel.removeMember(member.uid, onError) }) { Text("移除", color = ThemeColor.accent) }
                        }
                    }
                }
            }
            // Current member uids are passed so the picker can leave out friends who are already
            // in the group.
            GroupSettingsPage.AddMembers -> AddMembersPage(api, members.map { it.uid }.toSet(), { page = GroupSettingsPage.Main }) { ids ->
                viewModel.sendInvitations(ids, null, onError) {
                    NotificationManager.showSuccess("邀请已发送")
                    page = GroupSettingsPage.Main
                }
            }
            // Reachable only through the Main row that canManage shows.
            GroupSettingsPage.Management -> SettingsPage(ComposableSingletonsGroupChatSettingsScreen.`lambda$_1927297033`, ComposableSingletonsGroupChatSettingsScreen.`lambda$_998997802`, { page = GroupSettingsPage.Main }) {
                item { SettingRow("群管理员", "") { page = GroupSettingsPage.Admins } }
                item { SettingRow("进群申请", "") { page = GroupSettingsPage.JoinRequests } }
                item { SettingRow("进群限制", group?.joinLimitDisplayText.orEmpty()) { showJoinLimit = true } }
                // Unlike mute and pin, this switch passes its new checked value on to the view
                // model.
                item { SwitchRow("进群需群主或管理员确认", group?.requireApproval == true) { viewModel.toggleInviteConfirm(it, onError) } }
            }
            // Admins are listed first, then ordinary members who could be promoted.
            GroupSettingsPage.Admins -> SettingsPage(ComposableSingletonsGroupChatSettingsScreen.`lambda$_1133829754`, ComposableSingletonsGroupChatSettingsScreen.`lambda$_1368258651`, { page = GroupSettingsPage.Main }) {
                item(content = ComposableSingletonsGroupChatSettingsScreen.`lambda$_837573731`)
                // The "admin_" and "member_" prefixes keep keys from the two sections distinct
                // within one LazyColumn. Only the owner sees the demote button.
                items(members.filter { it.isAdmin }, key = { "admin_${it.uid}" }) { member ->
                    MemberRow(member) { if (group?.isOwner == true) TextButton(onClick = { viewModel.setAdmin(member, false, onError) }) { Text("取消管理员") } }
                }
                item(content = ComposableSingletonsGroupChatSettingsScreen.`lambda$215783110`)
                // The owner is filtered out of the candidates, so the owner never gets a promote
                // button.
                items(members.filter { !it.isAdmin && !it.isOwner }, key = { "member_${it.uid}" }) { member ->
                    MemberRow(member) { if (group?.isOwner == true) TextButton(onClick = { viewModel.setAdmin(member, true, onError) }) { Text("设为管理员") } }
                }
            }
            // The join request, search and QR pages each own their loading state and get a
            // callback that returns to Main.
            GroupSettingsPage.JoinRequests -> JoinRequestsPage(api, teamId) { page = GroupSettingsPage.Main }
            GroupSettingsPage.Search -> SearchPage(api, teamId, { page = GroupSettingsPage.Main }, onOpenMessage)
            GroupSettingsPage.QRCode -> QRCodePage(api, teamId, group?.title.orEmpty()) { page = GroupSettingsPage.Main }
        }
    }

    // The edit dialog is drawn after the page Box, so it overlays whichever page is showing.
    editField?.let { field ->
        var text by remember(field) {
            // remember(field) reinitialises the text when the edited field changes, prefilling it
            // from the current detail or "" when that value is null.
            mutableStateOf(when (field) { "name" -> group?.title; "announcement" -> group?.announcement; else -> group?.myNickname }.orEmpty())
        }
        // Confirm clears editField before calling the model, so the dialog closes at once; input
        // is trimmed, and an all-space entry is sent as "".
        AlertDialog(
            onDismissRequest = { editField = null },
            title = { Text(when (field) { "name" -> "修改群聊名称"; "announcement" -> "修改群公告"; else -> "我在本群的昵称" }) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, colors = themeFieldColors()) },
            confirmButton = {
                TextButton(onClick = {
                    editField = null
                    when (field) {
                        "name" -> viewModel.updateGroupName(text.trim(), onError)
                        "announcement" -> viewModel.updateGroupAnnouncement(text.trim(), onError)
                        else -> viewModel.updateMyNickname(text.trim(), onError)
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editField = null }) { Text("取消") } }
        )
    }
    // A confirm dialog serves all three actions, and every slot is chosen by `kind`.
    confirm?.let { kind ->
        val s = ComposableSingletonsGroupChatSettingsScreen
        // Any kind other than "clear" or "quit" gets the dissolve title and text, which matches
        // the branch in the confirm handler.
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = when (kind) { "clear" -> s.`lambda$1852473132`; "quit" -> s.`lambda$38680429`; else -> s.`lambda$_1775112274` },
            text = when (kind) { "clear" -> s.`lambda$815356555`; "quit" -> s.`lambda$_998436148`; else -> s.`lambda$1482738445` },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    when (kind) {
                        "clear" -> onClearHistory()
                        "quit" -> viewModel.quitGroup(onError) { NotificationManager.showSuccess("已退出群聊"); onLeft() }
                        else -> viewModel.dissolveGroup(onError) { NotificationManager.showSuccess("群聊已解散"); onLeft() }
                    }
                }, content = when (kind) { "clear" -> s.`lambda$_2099266541`; "quit" -> s.`lambda$381908052`; else -> s.`lambda$_1431884651` })
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }, content = when (kind) { "clear" -> s.`lambda$121467601`; "quit" -> s.`lambda$_1692325102`; else -> s.`lambda$788849491` })
            }
        )
    }
    // Shown only while detail is loaded; the sheet starts on the group's current configuration and
    // closes before the update is sent.
    if (showJoinLimit && group != null) {
        GroupJoinLimitSheet(
            selectedConfiguration = group.joinLimitConfiguration,
            onDismiss = { showJoinLimit = false },
            onSelected = { configuration ->
                showJoinLimit = false
                viewModel.updateJoinLimit(configuration, onError)
            }
        )
    }
    // The report dialog is opened from Main and closed by the dismiss paths here or by
    // groupChatReport through the shared holder.
    if (showReport.value) {
        // Remembered inside the `if`, so each time the dialog opens the reason resets to Spam and
        // the text to empty.
        val reason = remember { mutableStateOf(GroupReportReason.Spam) }
        var reportText by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReport.value = false },
            containerColor = ThemeColor.surface, titleContentColor = ThemeColor.font, textContentColor = ThemeColor.font,
            title = ComposableSingletonsGroupChatSettingsScreen.`lambda$_828489281`,
            text = {
                Column {
                    // One radio row per enum entry in declaration order; both the row and the
                    // button set the same choice.
                    GroupReportReason.entries.forEach { option ->
                        Row(Modifier.fillMaxWidth().clickable { reason.value = option }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = reason.value == option, onClick = { reason.value = option })
                            Text(option.title, color = ThemeColor.font)
                        }
                    }
                    // Free-text details are sent with the chosen reason when the confirm button
                    // launches groupChatReport on the screen's scope.
                    OutlinedTextField(value = reportText, onValueChange = { reportText = it }, placeholder = ComposableSingletonsGroupChatSettingsScreen.`lambda$406358604`, colors = themeFieldColors())
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { groupChatReport(api, teamId, reportText, reason, showReport) } }, content = ComposableSingletonsGroupChatSettingsScreen.`lambda$713791544`)
            },
            dismissButton = { TextButton(onClick = { showReport.value = false }, content = ComposableSingletonsGroupChatSettingsScreen.`lambda$803851834`) }
        )
    }
}

/**
 * Shared scaffold for every page, with a top bar over a LazyColumn. `content` is a LazyListScope
 * builder, so callers add item and items blocks directly.
 */
@Composable
private fun SettingsPage(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {},
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit
) {
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        TopAppBar(
            title = title,
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            actions = actions,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
        )
        // Fills the space left under the top bar inside the Column.
        LazyColumn(Modifier.fillMaxSize(), content = content)
    }
}

/**
 * One grid cell: an avatar and name for members, or a 44 dp icon for the add and remove actions.
 * The whole column is clickable.
 */
@Composable
private fun MemberSlotCell(slot: MemberSlot, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        when (slot) {
            is MemberSlot.User -> {
                AsyncImage(
                    model = slot.member.avatar.asAvatarUrl(), contentDescription = slot.member.uname,
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
                )
                // Falls back to uname only when nickname is null; an empty nickname shows blank.
                Text(slot.member.nickname ?: slot.member.uname, color = ThemeColor.fontSecondary, fontSize = 11.sp, maxLines = 1)
            }
            MemberSlot.Add -> Icon(Icons.Filled.Add, contentDescription = "邀请好友", tint = ThemeColor.font, modifier = Modifier.size(44.dp))
            MemberSlot.Remove -> Icon(Icons.Filled.Remove, contentDescription = "移除群成员", tint = ThemeColor.font, modifier = Modifier.size(44.dp))
        }
    }
}

/**
 * Clickable row with a title on the left and a one-line secondary value on the right; passing ""
 * leaves the value area empty.
 */
@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = ThemeColor.font, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(value, color = ThemeColor.fontSecondary, fontSize = 13.sp, maxLines = 1)
        }
        HorizontalDivider(color = ThemeColor.line)
    }
}

/**
 * Only the Switch responds to input; tapping the title does not toggle it.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ThemeColor.font, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Shows the member's avatar and name, a role label only when roleText is non-empty, and a
 * caller-supplied trailing slot that may be empty.
 */
@Composable
private fun MemberRow(member: GroupMember, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = member.avatar.asAvatarUrl(), contentDescription = member.uname,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(ThemeColor.bgs), contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Text(member.nickname ?: member.uname, color = ThemeColor.font, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (member.roleText.isNotEmpty()) Text(member.roleText, color = ThemeColor.fontSecondary, fontSize = 12.sp)
        trailing()
    }
}

/**
 * Friend picker. `selected` is a set of friend ids, and the invite action is enabled only while it
 * is non-empty and passes the ids as a list.
 */
@Composable
private fun AddMembersPage(api: ApiService, existingMemberIds: Set<Long>, onBack: () -> Unit, onInvite: (List<Long>) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    var selected by remember { mutableStateOf(setOf<Long>()) }
    // Keyed on the search text, so every edit starts a new load with no delay; the remembered
    // scope and state holders are passed to groupAddMemberLoadFriends.
    LaunchedEffect(searchText.value) { groupAddMemberLoadFriends(scope, api, isLoading, searchText, existingMemberIds, friends) }
    SettingsPage(
        ComposableSingletonsGroupChatSettingsScreen.`lambda$1460971699`, ComposableSingletonsGroupChatSettingsScreen.`lambda$_802171164`, onBack,
        actions = { TextButton(enabled = selected.isNotEmpty(), onClick = { onInvite(selected.toList()) }) { Text("邀请(${selected.size})") } }
    ) {
        item {
            OutlinedTextField(
                value = searchText.value, onValueChange = { searchText.value = it },
                placeholder = { Text("搜索好友") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = themeFieldColors()
            )
        }
        // Tapping a row toggles the friend id in the immutable set by replacing it, which triggers
        // recomposition.
        items(friends.value, key = { it.id }) { friend ->
            Row(
                Modifier.fillMaxWidth().clickable { selected = if (friend.id in selected) selected - friend.id else selected + friend.id }.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null onCheckedChange makes the checkbox display-only, so the row click is the
                // single toggle path.
                Checkbox(checked = friend.id in selected, onCheckedChange = null)
                Spacer(Modifier.width(8.dp))
                Text(friend.uname, color = ThemeColor.font, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Lists join requests with per-request approve and reject actions, and an approve-all action while
 * any are pending. The helpers share the scope and state holders.
 */
@Composable
private fun JoinRequestsPage(api: ApiService, teamId: Long, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<List<JoinRequest>>(emptyList()) }
    val processed = remember { mutableStateOf<List<JoinRequest>>(emptyList()) }
    // Loads once per teamId into the two lists.
    LaunchedEffect(teamId) { loadRequests(scope, api, teamId, isLoading, pending, processed) }
    SettingsPage(
        ComposableSingletonsGroupChatSettingsScreen.`lambda$1635868637`, ComposableSingletonsGroupChatSettingsScreen.`lambda$1984813116`, onBack,
        actions = {
            if (pending.value.isNotEmpty()) {
                // Approve-all is offered only while the pending list is non-empty.
                TextButton(onClick = { scope.launch { groupApproveAllRequests(api, teamId, scope, isLoading, pending, processed) } }, content = ComposableSingletonsGroupChatSettingsScreen.`lambda$1246545008`)
            }
        }
    ) {
        // The empty notice appears only when both lists are empty and no load is running.
        if (pending.value.isEmpty() && processed.value.isEmpty() && !isLoading.value) {
            item { Text("暂无进群申请", color = ThemeColor.fontSecondary, modifier = Modifier.padding(16.dp)) }
        }
        // Pending requests are listed before processed ones in a single list keyed by request id.
        items(pending.value + processed.value, key = { it.id }) { request ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(request.uname, color = ThemeColor.font, fontSize = 15.sp)
                    request.requestMessage?.let { Text(it, color = ThemeColor.fontSecondary, fontSize = 12.sp) }
                }
                // Rows with status 0 get reject and approve buttons; any other status shows its
                // statusText instead.
                if (request.status == 0) {
                    TextButton(onClick = { scope.launch { groupRejectRequest(api, request, scope, teamId, isLoading, pending, processed) } }) { Text("拒绝") }
                    TextButton(onClick = { scope.launch { groupApproveRequest(api, request, scope, teamId, isLoading, pending, processed) } }) { Text("同意") }
                } else {
                    Text(request.statusText, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Searches this group's messages and opens a hit by its msgId through onOpenMessage.
 */
@Composable
private fun SearchPage(api: ApiService, teamId: Long, onBack: () -> Unit, onOpenMessage: (Long) -> Unit) {
    var keyword by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<GroupChatSearchMessage>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    // Each keystroke restarts the effect and cancels a pending delay, so typing "abc" quickly
    // sends one query for "abc" after 300 ms.
    LaunchedEffect(keyword) {
        // A blank keyword clears results at once without a request.
        if (keyword.isBlank()) { results = emptyList(); return@LaunchedEffect }
        kotlinx.coroutines.delay(300)
        isSearching = true
        // Asks for page 1 with 50 items, so at most 50 hits appear; any exception or null data
        // yields an empty list.
        results = runCatching { api.searchGroupMessages(teamId, keyword.trim(), 1, 50).data }.getOrNull().orEmpty()
        isSearching = false
    }
    SettingsPage(ComposableSingletonsGroupChatSettingsScreen.`lambda$_1245796734`, ComposableSingletonsGroupChatSettingsScreen.`lambda$1475891169`, onBack) {
        item {
            OutlinedTextField(
                value = keyword, onValueChange = { keyword = it }, placeholder = { Text("搜索") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = themeFieldColors()
            )
        }
        // Three placeholder rows are shown above the previous results while a query runs.
        if (isSearching) items(3, itemContent = ComposableSingletonsGroupChatSettingsScreen.`lambda$2060480562`)
        // Keyed by hit id, while a tap opens the conversation at msgId.
        items(results, key = { it.id }) { hit ->
            Column(Modifier.fillMaxWidth().clickable { onOpenMessage(hit.msgId) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(hit.uname, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                Text(hit.content, color = ThemeColor.font, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Fetches the group's QR content and renders it as a bitmap, with a save action that is disabled
 * while a save runs.
 */
@Composable
private fun QRCodePage(api: ApiService, teamId: Long, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    var content by remember { mutableStateOf<String?>(null) }
    // Any failure or missing content leaves `content` null, so the loading text stays.
    LaunchedEffect(teamId) { content = runCatching { api.getGroupChatQRCode(teamId).data?.qrContent }.getOrNull() }
    // The bitmap is rebuilt only when content changes, requested at 512 px and shown at 240 dp.
    val bitmap = remember(content) { content?.let { CommercePosterGenerator.createQrCodeBitmap(it, 512) } }
    SettingsPage(ComposableSingletonsGroupChatSettingsScreen.`lambda$1025965021`, ComposableSingletonsGroupChatSettingsScreen.`lambda$_1588533380`, onBack) {
        item {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, color = ThemeColor.font, fontSize = 17.sp)
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), contentDescription = "群二维码", modifier = Modifier.size(240.dp))
                    // isSaving is handed to groupQRCodeSave, and the button stays disabled while
                    // it is true.
                    TextButton(enabled = !isSaving.value, onClick = { scope.launch { groupQRCodeSave(context, bitmap, isSaving) } }) { Text("保存到相册") }
                } else {
                    Text("加载中...", color = ThemeColor.fontSecondary)
                }
            }
        }
    }
}

/** 拉取好友（按搜索词），去掉已在群里的成员。 */
internal fun loadFriends(
    scope: CoroutineScope,
    apiService: ApiService,
    isLoading: MutableState<Boolean>,
    searchText: MutableState<String>,
    existingMemberIds: Set<Long>,
    friends: MutableState<List<Friend>>
): Job = scope.launch {
    // Sets loading before the request; the finally block clears it on success, failure or
    // cancellation.
    isLoading.value = true
    try {
        // Requests page 1 with up to 100 friends, using the trimmed search text.
        val response = apiService.getFriendList(searchText.value.trim(), 1, 100)
        // Friends already in the group are removed by id; a response that is not a success leaves
        // the previous list unchanged.
        if (response.isSuccess) friends.value = response.data.orEmpty().filter { it.id !in existingMemberIds }
    } catch (e: Exception) {
        // Exceptions are shown as an error notice and not rethrown, so the Job completes normally.
        NotificationManager.showError("加载好友失败", e.message)
    } finally {
        isLoading.value = false
    }
}

/** 拉取进群申请：待处理与已处理两组。 */
internal fun loadRequests(
    scope: CoroutineScope,
    apiService: ApiService,
    teamId: Long,
    isLoading: MutableState<Boolean>,
    pendingRequests: MutableState<List<JoinRequest>>,
    processedRequests: MutableState<List<JoinRequest>>
): Job = scope.launch {
    // Follows the same loading pattern as loadFriends, with the flag cleared in finally.
    isLoading.value = true
    try {
        val data = apiService.getGroupJoinRequests(teamId).data
        // Null data leaves both lists as they were; otherwise both are replaced together.
        if (data != null) {
            pendingRequests.value = data.pending
            processedRequests.value = data.processed
        }
    } catch (e: Exception) {
        NotificationManager.showError("加载申请失败", e.message)
    } finally {
        isLoading.value = false
    }
}

/** 群聊记录搜索的占位行。 */
@Composable
internal fun GroupSearchSkeletonRow() {
    // Reuses the private chat search's placeholder row for the group search results.
    PrivateSearchSkeletonRow()
}
