/*
 * Shows nearby drivers and teams around the device, with a service map at the top of one shared
 * list. A location-permission check decides between a permission prompt and the list. Once
 * permission holds, the current location is read and reported to NearbyViewModel, which owns all
 * lists, paging and loading flags. A tab index switches the list between users and teams, and a
 * derived end-of-list flag requests the next page. Tapping a team opens a bottom sheet whose join
 * action opens the team chat, and greeting a user creates a chat session and opens it through
 * onOpenMessage.
 */
package com.dalrorel.ty.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.CustomContentSlotKeys
import com.dalrorel.ty.data.api.NearbyTeam
import com.dalrorel.ty.data.api.NearbyUser
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.components.CustomContentSlotHost
import com.dalrorel.ty.ui.nearby.NearbyServiceMap
import com.dalrorel.ty.ui.publish.getCurrentLocation
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.NearbyViewModel

/**
 * The nearby page ("radar"): a map of the nearby users and EV service places, and the users and the teams around
 * the device's location, which is reported when the page opens. Without a location permission it asks for one, or sends the user to the app's settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyScreen(
    nearby: NearbyViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onOpenMessage: (UnifiedMessageItem) -> Unit,
) {
    val context = LocalContext.current
    val users by nearby.nearbyUsers.collectAsState()
    val teams by nearby.nearbyTeams.collectAsState()
    val pinnedTeams by nearby.pinnedTeams.collectAsState()
    val isLoadingUsers by nearby.isLoadingUsers.collectAsState()
    val isLoadingTeams by nearby.isLoadingTeams.collectAsState()
    val hasLoadedUsersOnce by nearby.hasLoadedUsersOnce.collectAsState()
    val hasLoadedTeamsOnce by nearby.hasLoadedTeamsOnce.collectAsState()
    val hasMoreUsers by nearby.hasMoreUsers.collectAsState()
    val hasMoreTeams by nearby.hasMoreTeams.collectAsState()
    val isLocationEnabled by nearby.isLocationEnabled.collectAsState()
    // Starts as granted when either fine or coarse location is already allowed.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    // 0 is the drivers tab and 1 is the teams tab.
    var tab by remember { mutableStateOf(0) }
    var openedTeam by remember { mutableStateOf<NearbyTeam?>(null) }
    // Any granted entry, fine or coarse, counts as permission; the result also sets the
    // ViewModel's location flag, so a denial keeps the prompt on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasPermission = result.values.any { it }
        nearby.setLocationEnabled(hasPermission)
    }
    // Runs on entry and again whenever permission changes. Only a granted state reads the
    // location, and a null location turns location off, which shows the prompt instead of an empty
    // list.
    LaunchedEffect(hasPermission) {
        if (!hasPermission) return@LaunchedEffect
        val location = getCurrentLocation(context)
        nearby.setLocationEnabled(location != null)
        if (location != null) nearby.updateLocation(location.latitude, location.longitude)
    }
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回", color = ThemeColor.font) }
            Text("附近", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Refresh acts only on the list of the current tab.
            TextButton(
                onClick = { if (tab == 0) nearby.refreshUsers(fromPull = true) else nearby.refreshTeams(fromPull = true) },
                content = ComposableSingletonsNearbyScreenKt.lambda_1239231203,
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            listOf("车友", "组队").forEachIndexed { index, title ->
                Text(
                    title,
                    color = if (tab == index) ThemeColor.font else ThemeColor.fontSecondary,
                    fontSize = 16.sp,
                    fontWeight = if (tab == index) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clickable { tab = index }.padding(vertical = 8.dp),
                )
            }
        }
        // Either missing permission or disabled location shows the prompt, and the return below
        // skips the list, so no paging runs.
        if (!hasPermission || !isLocationEnabled) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                Text("开启位置权限后查看附近的车友和组队", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                Button(
                    onClick = { permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                    content = ComposableSingletonsNearbyScreenKt.lambda_1533550836,
                )
                // Opens this app's page in the system settings, where the user can grant the
                // permission.
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    content = ComposableSingletonsNearbyScreenKt.lambda_29358399,
                )
            }
            return@Column
        }
        val listState = rememberLazyListState()
        // The list is at its end when the last visible item is the last item. The map item always
        // comes first, so the count is never zero: with a header and 20 users there are 22 items,
        // and seeing index 21 means atEnd.
        val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
        // The item counts are keys, so the check runs again after a page arrives while the end is
        // still visible. Pages keep loading until the end scrolls away or hasMore turns false.
        LaunchedEffect(atEnd, tab, users.size, teams.size) {
            if (!atEnd) return@LaunchedEffect
            // An empty list never asks for more, so paging cannot start before the first page.
            if (tab == 0 && hasMoreUsers && users.isNotEmpty()) nearby.loadMoreUsers()
            if (tab == 1 && hasMoreTeams && teams.isNotEmpty()) nearby.loadMoreTeams()
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item(key = "map") { NearbyServiceMap(nearby) }
            if (tab == 0) {
                item(content = ComposableSingletonsNearbyScreenKt.lambda_1652326097)
                // Four skeleton rows stand in while the list is empty and is either loading or not
                // yet loaded; the empty text shows only after a finished load that returned
                // nothing.
                if (users.isEmpty() && (isLoadingUsers || !hasLoadedUsersOnce)) {
                    items(4, itemContent = ComposableSingletonsNearbyScreenKt.lambda_341237852)
                } else if (users.isEmpty()) {
                    item { EmptyText("附近暂时没有车友") }
                }
                // Greeting opens the chat only when a session comes back; a null session does
                // nothing here.
                items(users, key = { it.id }) { user ->
                    NearbyUserRow(user, onClick = { onUserClick(user.id) }, onGreet = {
                        nearby.createChatSession(user.id) { session ->
                            if (session != null) onOpenMessage(privateChatItem(user, session.id))
                        }
                    })
                }
                // The bottom loading row shows only when rows already exist, so it never adds to
                // the skeletons.
                if (isLoadingUsers && users.isNotEmpty()) item(content = ComposableSingletonsNearbyScreenKt.lambda_744528137)
            } else {
                item(content = ComposableSingletonsNearbyScreenKt.lambda_969696631)
                // Pinned teams come first, and their ids are removed from the regular list to keep
                // the lazy keys unique: pinned [A] and teams [B, A] give [A, B].
                val shownTeams = pinnedTeams + teams.filter { team -> pinnedTeams.none { it.id == team.id } }
                if (shownTeams.isEmpty() && (isLoadingTeams || !hasLoadedTeamsOnce)) {
                    items(4, itemContent = ComposableSingletonsNearbyScreenKt.lambda_10124566)
                } else if (shownTeams.isEmpty()) {
                    item { EmptyText("附近暂时没有组队") }
                }
                items(shownTeams, key = { it.id }) { team -> NearbyTeamRow(team) { openedTeam = team } }
                // This checks teams, not shownTeams, so no loading row appears when only pinned
                // teams are shown.
                if (isLoadingTeams && teams.isNotEmpty()) item(content = ComposableSingletonsNearbyScreenKt.lambda_1630867631)
            }
        }
    }

    openedTeam?.let { team ->
        ModalBottomSheet(onDismissRequest = { openedTeam = null }, containerColor = ThemeColor.bg) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(team.title, color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The member count falls back to the size of the members list, then to 0.
                Text("发起人 ${team.uname} · ${team.memberCount ?: team.members?.size ?: 0}人 · ${team.getDisplayDistance()}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                // Blank descriptions are left out.
                team.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = ThemeColor.font, fontSize = 14.sp) }
                // The sheet closes and the chat opens only when the result says joined; otherwise
                // the sheet stays open.
                Button(onClick = {
                    nearby.respondToTeam(team.id) { result ->
                        if (result.joined) {
                            openedTeam = null
                            onOpenMessage(teamChatItem(team))
                        }
                    }
                }, modifier = Modifier.fillMaxWidth()) {
                    // A userResponse of "accept" only changes the label; the button always calls
                    // respondToTeam.
                    Text(if (team.userResponse == "accept") "进入群聊" else "加入组队")
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
private fun EmptyText(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun NearbyUserRow(user: NearbyUser, onClick: () -> Unit, onGreet: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = user.avatar.asAvatarUrl(), contentDescription = null, modifier = Modifier.size(44.dp).clip(CircleShape))
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(user.uname, color = ThemeColor.font, fontSize = 15.sp)
            // Null and blank parts are dropped before joining, so distance "1.2km", model null and
            // intro "" give just "1.2km".
            Text(listOfNotNull(user.displayDistance, user.model, user.intro).filter { it.isNotBlank() }.joinToString(" · "), color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1)
        }
        TextButton(onClick = onGreet) { Text("打招呼", color = ThemeColor.primary) }
    }
}

@Composable
private fun NearbyTeamRow(team: NearbyTeam, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
    ) {
        // isPinned must be exactly 1 for the prefix to appear.
        Text((if (team.isPinned == 1) "[置顶] " else "") + team.title, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text("${team.uname} · ${team.memberCount ?: team.members?.size ?: 0}人 · ${team.getDisplayDistance()}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun NearbyMapBelowCustomContentSlot() {
    // Passes no user-detail callback, unlike the home module slot.
    CustomContentSlotHost(CustomContentSlotKeys.NEARBY_MAP_BELOW)
}

/**
 * A placeholder with the same paddings and avatar size as NearbyUserRow.
 */
@Composable
internal fun NearbyUserSkeletonCard() {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(ThemeColor.skeletonPrimary))
        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.size(width = 120.dp, height = 12.dp).background(ThemeColor.skeletonSecondary, RoundedCornerShape(6.dp)))
            Box(Modifier.size(width = 80.dp, height = 10.dp).background(ThemeColor.skeletonSecondary, RoundedCornerShape(6.dp)))
        }
    }
}

@Composable
internal fun NearbyTeamSkeletonCard() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.skeletonBackground),
        content = ComposableSingletonsNearbyScreenKt.lambda_2136210845,
    )
}

@Composable
internal fun LoadingMoreRow() {
    // The trailing row shown while a further page loads.
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        Text("加载中...", color = ThemeColor.fontSecondary, fontSize = 13.sp)
    }
}

/** The private chat item of a session just made with a nearby user. */
private fun privateChatItem(user: NearbyUser, sessionId: Long): UnifiedMessageItem = UnifiedMessageItem(
    id = sessionId.toString(),
    itemType = "private_chat",
    name = user.uname,
    avatar = user.avatar,
    lastMessage = "",
    lastMessageTime = System.currentTimeMillis() / 1000,
    unreadCount = 0,
    isPinned = false,
    pinOrder = 0,
    isOnline = false,
    aiAvatarId = null,
    conversationId = null,
    sessionId = sessionId,
    toUid = user.id,
    teamId = null,
    memberCount = null
)
