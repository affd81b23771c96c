/*
 * Shows a scrollable list of users, either fans or followed accounts depending on type, with a
 * follow button on each row. FollowListScreen collects list, loading and paging state from
 * FollowListViewModel and asks it to load whenever type changes. It then copies each emitted list
 * into a local state list, so a follow toggle can patch one row without waiting for the view
 * model. It renders that local list as an empty-state message or as a lazy list of FollowUserRow
 * cards, and near the end of the list it asks the view model for the next page.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.FollowListItem
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.components.UserNameWithBadge
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.FollowListViewModel

/**
 * Title, empty state and rows all read type, localItems and the paging flags. So any emission from
 * the view model recomposes the whole screen.
 */
@Composable
fun FollowListScreen(
    type: Int, // 0 = fans (followers), otherwise following
    onBack: () -> Unit,
    onOpenUser: (Long) -> Unit
) {
    // viewModel() returns the instance scoped to the current owner, so the list and paging state
    // survive recomposition rather than being recreated.
    val vm: FollowListViewModel = viewModel()
    val items by vm.items.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isLoadingMore by vm.isLoadingMore.collectAsState()
    val hasMore by vm.hasMore.collectAsState()
    // 本地可变副本，用于立即反映关注按钮点击
    var localItems by remember { mutableStateOf<List<FollowListItem>>(emptyList()) }

    // Keyed on type, so load runs once on entry and again only when type changes; a change cancels
    // the previous effect's coroutine.
    LaunchedEffect(type) {
        vm.load(type)
    }
    // Each new list from the view model replaces localItems wholesale, so local follow edits last
    // only until the next emission, for example after loadMore appends a page.
    LaunchedEffect(items) {
        localItems = items
    }
    val bgColor = ThemeColor.bg

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (type == 0) "粉丝" else "关注",
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "返回",
                            tint = ThemeColor.font
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bgColor,
                    navigationIconContentColor = ThemeColor.font,
                    titleContentColor = ThemeColor.font
                )
            )
        },
        containerColor = bgColor
    ) { innerPadding ->
        if (localItems.isEmpty() && !isLoading) {
            // Shown only when there are no rows and no load is running; during the first load the
            // else branch renders an empty LazyColumn instead.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ThemeColor.bg)
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    UnifiedEmptyStateIcon(modifier = Modifier.size(40.dp))
                    Text(
                        text = "暂无数据",
                        color = ThemeColor.fontSecondary,
                        fontSize = 13.sp
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ThemeColor.bg)
                    .padding(innerPadding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // No key is given, so rows are tracked by position; inserting or removing items
                // shifts row state to neighbouring users.
                itemsIndexed(
                    items = localItems
                ) { index, item ->
                    FollowUserRow(
                        item = item,
                        onFollowClick = {
                            vm.toggleFollow(item) { updated ->
                                localItems = localItems.map { if (it.uid == updated.uid) updated else it }
                            }
                        },
                        onRowClick = { onOpenUser(item.uid) }
                    )
                    // 滚动到底自动加载更多
                    if (hasMore && index >= localItems.size - 3) {
                        // Any of the last three rows triggers paging, e.g. with 20 items indices
                        // 17, 18 and 19 qualify. Each launches once when it enters composition,
                        // keyed on its uid, so loadMore can be called several times for one page.
                        LaunchedEffect(item.uid) { vm.loadMore() }
                    }
                }
                // The footer spinner is added as an extra item after all user rows, so it appears
                // below the last row while the next page is fetching.
                if (isLoadingMore) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 1.dp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one user card. It needs no state of its own: whether it shows a follow button and that
 * button's label come from the session user id and item.isFollow.
 */
@Composable
private fun FollowUserRow(
    item: FollowListItem,
    onFollowClick: () -> Unit,
    onRowClick: () -> Unit
) {
    val currentUserId = UserSession.currentUserId
    // When no user is signed in, currentUserId is null and isSelf is false, so every row shows a
    // follow button.
    val isSelf = currentUserId != null && item.uid.toLong() == currentUserId
    val cardBgColor = ThemeColor.surface
    // The border uses the font colour at 6% alpha, so it stays faint on both light and dark
    // themes.
    val borderColor = ThemeColor.font.copy(alpha = 0.06f)
    // clickable comes before padding, so the whole card, padding included, opens the user profile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBgColor, RoundedCornerShape(12.dp))
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onRowClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Coil loads the avatar asynchronously from the URL built by asAvatarUrl, then clips it to
        // a 50dp circle.
        AsyncImage(
            model = item.avatar.asAvatarUrl(),
            contentDescription = item.uname,
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
        )
        // weight(1f) gives the text column all width left after the avatar and button, pushing the
        // button to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A null uname is passed as an empty string, so only the badges may show.
            UserNameWithBadge(
                username = item.uname ?: "",
                teslaVerified = item.istla,
                companyVerified = item.isCompany,
                fontSize = 14.sp,
                color = ThemeColor.font
            )
            // The !! below holds because this check rules out null; blank intros are skipped as
            // well.
            if (!item.intro.isNullOrBlank()) {
                Text(
                    item.intro!!,
                    fontSize = 11.sp,
                    maxLines = 1,
                    color = ThemeColor.fontSecondary,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Only null or empty ids are hidden; a whitespace-only tyid still renders.
            if (!item.tyid.isNullOrEmpty()) {
                Text("特友号: ${item.tyid}", fontSize = 11.sp, color = ThemeColor.fontSecondary)
            }
        }
        if (!isSelf) {
            // Only the value 1 counts as following; null or any other value shows the follow
            // label.
            val isFollowing = item.isFollow == 1
            // This inner clickable takes the tap, so pressing the button toggles follow without
            // also opening the profile.
            Box(
                modifier = Modifier
                    .background(
                        if (isFollowing) ThemeColor.bgs else ThemeColor.font,
                        RoundedCornerShape(16.dp)
                    )
                    .clickable(onClick = onFollowClick)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (isFollowing) "已关注" else "关注",
                    color = if (isFollowing) ThemeColor.font else ThemeColor.bg,
                    fontSize = 11.sp
                )
            }
        } else {
            // For the current user's own row, a small spacer takes the button's place, so no
            // follow action is offered.
            Spacer(modifier = Modifier.size(4.dp))
        }
    }
}
