package com.dalrorel.ty.ui.profile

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.CreatedTeam
import com.dalrorel.ty.data.api.GroupPreviewInfo
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.api.UserInfo
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.filterPublicPosts
import com.dalrorel.ty.ui.components.UserNameWithBadge
import com.dalrorel.ty.ui.detail.ImageDetailScreen
import com.dalrorel.ty.ui.detail.VideoDetailScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import kotlinx.coroutines.launch

/**
 * 用户主页：资料与计数、关注/取消关注、私信、创建的群和帖子网格。
 *
 * The user is given as [userId], [uid] or [userUid] (callers name it differently); a post goes to
 * [onPostDetailClick] / [onPostClick] when given, else opens here; a chat goes to [onOpenAIChat], which
 * defaults to [onChatClick] and then [onOpenChat].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserDetailScreen(
    userId: Long = 0L,
    uid: Long = userId,
    userUid: Long = uid,
    onBack: () -> Unit,
    onPostClick: ((Post) -> Unit)? = null,
    onPostDetailClick: ((Post) -> Unit)? = onPostClick,
    onVideoPostClick: ((List<Post>, Int) -> Unit)? = null,
    onOpenChat: (UnifiedMessageItem) -> Unit = {},
    onChatClick: (UnifiedMessageItem) -> Unit = onOpenChat,
    onOpenAIChat: (UnifiedMessageItem) -> Unit = onChatClick,
) {
    val targetId = userUid
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    val shouldFilterRestrictedPosts = !UserSession.isLoggedIn
    val userInfoState = remember { mutableStateOf<UserInfo?>(null) }
    val postsState = remember { mutableStateOf<List<Post>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val isFollowing = remember { mutableStateOf(false) }
    val followText = remember { mutableStateOf("关注") }
    val isCheckingFollow = remember { mutableStateOf(true) }
    val isCreatingChat = remember { mutableStateOf(false) }
    val selectedVideoPosts = remember { mutableStateOf<List<Post>>(emptyList()) }
    val selectedVideoIndex = remember { mutableStateOf(0) }
    val showVideoDetail = remember { mutableStateOf(false) }
    val selectedImagePost = remember { mutableStateOf<Post?>(null) }
    val isMyself = UserSession.isMyself(targetId)

    LaunchedEffect(targetId) {
        loadUserDetail(targetId, apiService, shouldFilterRestrictedPosts, userInfoState, postsState, isLoading)
    }
    LaunchedEffect(targetId, UserSession.isLoggedIn) {
        if (UserSession.isLoggedIn && !isMyself) checkMutualFollowStatus(apiService, targetId, isFollowing, followText, isCheckingFollow)
    }
    BackHandler(onBack = onBack)

    val openPost: (Post) -> Unit = onPostDetailClick ?: { selectedImagePost.value = it }
    Scaffold(
        containerColor = ThemeColor.bg,
        topBar = {
            TopAppBar(
                title = { Text(userInfoState.value?.username.orEmpty(), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ThemeColor.bg)
            )
        }
    ) { padding ->
        val posts = postsState.value
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalItemSpacing = 8.dp
        ) {
            item(key = "header", span = StaggeredGridItemSpan.FullLine) {
                val info = userInfoState.value
                Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(model = info?.avatar.asAvatarUrl(), contentDescription = "头像", modifier = Modifier.size(72.dp).clip(CircleShape).background(ThemeColor.bgf))
                        Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            UserNameWithBadge(username = info?.username.orEmpty(), teslaVerified = info?.istla, companyVerified = info?.isCompany, fontSize = 18.sp, color = ThemeColor.font)
                            Text("特友号：${info?.tyid.orEmpty()}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                        }
                    }
                    if (!info?.intro.isNullOrBlank()) Text(info?.intro.orEmpty(), color = ThemeColor.font, fontSize = 13.sp)
                    Text(
                        "关注 ${info?.follows ?: 0}   粉丝 ${info?.fans ?: 0}   获赞 ${info?.likes ?: 0}",
                        color = ThemeColor.fontSecondary,
                        fontSize = 13.sp
                    )
                    if (!isMyself && info != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button(
                                enabled = !isCheckingFollow.value || !UserSession.isLoggedIn,
                                onClick = {
                                    if (LoginCoordinator.requireLoginOnly()) scope.launch { toggleFollow(apiService, targetId, isFollowing, followText) }
                                }
                            ) { Text(followText.value) }
                            OutlinedButton(
                                enabled = !isCreatingChat.value,
                                onClick = {
                                    if (LoginCoordinator.requireLoginOnly()) {
                                        isCreatingChat.value = true
                                        scope.launch { openChatWithUser(apiService, targetId, info, onOpenAIChat, isCreatingChat) }
                                    }
                                }
                            ) { Text("私信") }
                        }
                    }
                    info?.createdTeams.orEmpty().forEach { team -> CreatedTeamCard(apiService, team, onOpenAIChat) }
                }
            }
            if (!isLoading.value && posts.isEmpty()) {
                item(key = "empty", span = StaggeredGridItemSpan.FullLine) {
                    Text("暂无帖子", color = ThemeColor.fontSecondary, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
                }
            }
            items(count = posts.size, key = { "post_${posts[it].id}" }) { index ->
                UserDetailPostItemContent(
                    posts, scope, postsState, apiService, targetId, shouldFilterRestrictedPosts, openPost, onVideoPostClick,
                    selectedVideoPosts, selectedVideoIndex, showVideoDetail
                )(this, index)
            }
        }
    }
    selectedImagePost.value?.let { post -> ImageDetailScreen(post = post, onBack = { selectedImagePost.value = null }) }
    if (showVideoDetail.value) {
        VideoDetailScreen(posts = selectedVideoPosts.value, initialIndex = selectedVideoIndex.value, onBack = { showVideoDetail.value = false })
    }
}

/** A group the user created: the creator's avatar is loaded, and a tap opens the group chat (after sign-in). */
@Composable
private fun CreatedTeamCard(apiService: ApiService, team: CreatedTeam, onOpenChat: (UnifiedMessageItem) -> Unit) {
    val creatorAvatar = remember(team.teamId) { mutableStateOf(team.creatorAvatar.orEmpty()) }
    val isLoadingAvatar = remember(team.teamId) { mutableStateOf(true) }
    val isLoggedIn = remember(team.teamId) { mutableStateOf(false) }
    LaunchedEffect(team.teamId) {
        checkTeamLogin(team, isLoggedIn)
        loadCreatorAvatar(apiService, team, creatorAvatar, isLoadingAvatar)
    }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ThemeColor.surface)
            .clickable {
                if (!isLoggedIn.value) LoginCoordinator.login()
                else onOpenChat(buildGroupChatItem(GroupPreviewInfo(team.teamId, team.title, team.description, creatorAvatar.value, team.memberCount, requiresApproval = false)))
            }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(ThemeColor.bgf)) {
            if (!isLoadingAvatar.value) AsyncImage(model = creatorAvatar.value.asAvatarUrl(), contentDescription = "群主头像", modifier = Modifier.fillMaxSize())
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(team.title, color = ThemeColor.font, fontSize = 14.sp)
            Text("${team.memberCount}人" + if (team.isJoined) " · 已加入" else "", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * The videos the player swipes through, and the clicked one's place among them: the loaded posts (read
 * from the server first when none are loaded), with restricted posts left out when [shouldFilterRestrictedPosts].
 */
internal suspend fun prepareVideoPlaybackList(
    shouldFilterRestrictedPosts: Boolean,
    postsState: MutableState<List<Post>>,
    apiService: ApiService,
    userId: Long,
    clickedPost: Post,
): Pair<List<Post>, Int> {
    val loaded = postsState.value.ifEmpty {
        apiService.getUserPosts(userId = userId, type = "1", sortType = "1", page = 1, pageSize = 20).data.orEmpty()
    }
    val visible = if (shouldFilterRestrictedPosts) loaded.filterPublicPosts() else loaded
    val videos = visible.filter { it.isVideo == 1 }
    return videos to videos.indexOfFirst { it.id == clickedPost.id }.coerceAtLeast(0)
}

/** The chat item of a group, for opening its chat. */
internal fun buildGroupChatItem(info: GroupPreviewInfo): UnifiedMessageItem = UnifiedMessageItem(
    id = "group_${info.teamId}",
    itemType = "group_chat",
    name = info.title,
    avatar = info.avatar,
    lastMessage = "",
    lastMessageTime = System.currentTimeMillis() / 1000,
    unreadCount = 0,
    isPinned = false,
    pinOrder = 0,
    isOnline = false,
    aiAvatarId = null,
    conversationId = null,
    sessionId = null,
    toUid = null,
    teamId = info.teamId,
    memberCount = info.memberCount
)
