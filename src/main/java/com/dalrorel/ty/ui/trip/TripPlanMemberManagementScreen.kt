/*
 * Renders the member list for one trip plan and lets the viewer remove collaborators through a
 * view model that owns the data. The screen reads four state flows from the view model and redraws
 * on each change: members, the member cap, the loading flag and the set of uids being removed. It
 * loads on entry and again on every pull-to-refresh gesture. Row actions are decided by the view
 * model's isOwner and canRemove checks and sent to its remove call. The private composables below
 * only draw what they are given and hold no state of their own.
 */
package com.dalrorel.ty.ui.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.TripPlanCollaborator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.TripPlanMemberManagementViewModel
import com.dalrorel.ty.viewmodel.TripPlanMemberManagementViewModelFactory
import androidx.compose.runtime.collectAsState

/**
 * Entry composable; tripId and uid reach the view model only through the factory, and
 * onMemberRemoved is handed to the view model's remove call for each row.
 */
@Composable
fun TripPlanMemberManagementScreen(
    tripId: Long,
    uid: Long,
    onBack: () -> Unit,
    onMemberRemoved: () -> Unit = {}
) {
    // viewModel() reuses any instance already held by the enclosing ViewModelStoreOwner, so the
    // factory, and the tripId and uid it carries, is only used when no instance exists yet.
    val viewModel: TripPlanMemberManagementViewModel = viewModel(
        factory = TripPlanMemberManagementViewModelFactory(tripId, uid)
    )
    // collectAsState() is called with no initial value, which Compose only allows on a StateFlow,
    // so each of these four reads starts from the flow's current value.
    val members by viewModel.members.collectAsState()
    val maxMembers by viewModel.maxMembers.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val removingIds by viewModel.removingIds.collectAsState()

    // Keyed on tripId, so load runs on first composition and again only when tripId changes;
    // recompositions alone do not reload.
    LaunchedEffect(tripId) {
        viewModel.load()
    }

    // Sends the system back gesture to the same onBack callback as the top bar arrow, so both
    // exits behave the same way.
    BackHandler { onBack() }

    // The refreshing flag is bound to isLoading, so the indicator also shows during the first load
    // started by the effect above, not just after a pull.
    val pullState = rememberPullRefreshState(isLoading, { viewModel.load() })

    // contentWindowInsets is zeroed, so innerPadding covers only the top bar and leaves system bar
    // insets to the enclosing layout.
    Scaffold(
        containerColor = ThemeColor.shopBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text("\u6210\u5458\u7ba1\u7406") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = ThemeColor.font
                )
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeColor.shopBg)
                .padding(innerPadding)
                .pullRefresh(pullState)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // maxOf keeps the cap at 1 or more, so a zero cap, for example before the first
                // load, shows as 0/1 rather than 0/0.
                MemberSummaryCard(
                    members = members,
                    memberCount = members.size,
                    maxMembers = maxOf(1, maxMembers)
                )

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeColor.surface,
                    shape = RoundedCornerShape(20.dp)
                ) {
                    // The empty state shows only once loading has finished; while an empty list is
                    // still loading, the surface holds an empty column instead.
                    if (members.isEmpty() && !isLoading) {
                        EmptyMembersCard()
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A row gets a divider only when index < lastIndex; with three
                            // members, rows 0 and 1 get one and the last row gets none.
                            members.forEachIndexed { index, collaborator ->
                                TripPlanMemberRow(
                                    collaborator = collaborator,
                                    isOwner = viewModel.isOwner(collaborator),
                                    canRemove = viewModel.canRemove(collaborator),
                                    isRemoving = removingIds.contains(collaborator.uid),
                                    showDivider = index < members.lastIndex,
                                    onRemove = { viewModel.remove(collaborator) { onMemberRemoved() } }
                                )
                            }
                        }
                    }
                }
            }
            // Placed after the column inside the Box so it draws on top of the list, pinned to the
            // top centre.
            PullRefreshIndicator(
                isLoading,
                pullState,
                Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

/**
 * Header card showing the count against the cap, plus an avatar preview when any members exist;
 * memberCount is a separate parameter and is not read from members here.
 */
@Composable
private fun MemberSummaryCard(
    members: List<TripPlanCollaborator>,
    memberCount: Int,
    maxMembers: Int
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = ThemeColor.surface,
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "\u5df2\u6709\u6210\u5458($memberCount/$maxMembers)",
                        color = ThemeColor.font,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "\u67e5\u770b\u548c\u7ba1\u7406\u53ef\u7f16\u8f91\u8be5\u884c\u7a0b\u7684\u6210\u5458",
                        color = ThemeColor.font.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Repeats the cap on its own to the right; the weighted column beside it takes the
                // remaining width, so this text keeps its natural size.
                Text(
                    text = "\u4e0a\u9650${maxMembers}\u4eba",
                    color = ThemeColor.fontSecondary,
                    fontSize = 13.sp
                )
            }

            // The avatar row and the second count are left out entirely for an empty list, so the
            // card shrinks to the title row.
            if (members.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarStack(
                        avatars = members.map { it.avatar },
                        size = 32.dp,
                        overlap = 2.dp,
                        maxVisible = 4
                    )
                    Text(
                        text = "${memberCount}/${maxMembers}",
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * One member row whose trailing element depends on the flags; isOwner wins over canRemove, and
 * when both are false the row has no trailing element.
 */
@Composable
private fun TripPlanMemberRow(
    collaborator: TripPlanCollaborator,
    isOwner: Boolean,
    canRemove: Boolean,
    isRemoving: Boolean,
    showDivider: Boolean,
    onRemove: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 48dp clipped with a 24dp corner radius gives a full circle; the background comes
            // after the clip, so the placeholder color fills the same circle while the image is
            // missing or loading.
            AsyncImage(
                model = collaborator.avatar.asAvatarUrl(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(ThemeColor.bgs)
            )

            Spacer(modifier = Modifier.width(14.dp))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A blank name falls back to the fixed label, so the bold title line is never
                // empty; it is cut to one line with an ellipsis.
                Text(
                    text = collaborator.uname.ifBlank { "\u672a\u547d\u540d\u7528\u6237" },
                    color = ThemeColor.font,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The tyid line is left out when blank, so such rows show only the name.
                if (collaborator.tyid.isNotBlank()) {
                    Text(
                        text = "\u7279\u53cb\u53f7 ${collaborator.tyid}",
                        color = ThemeColor.font.copy(alpha = 0.55f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            when {
                isOwner -> {
                    Text(
                        text = "\u7ba1\u7406\u5458",
                        color = ThemeColor.font.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.05f))
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }
                // Reached only for non-owners the view model lets the viewer remove.
                canRemove -> {
                    // While isRemoving is true the label and alpha change and clickable is
                    // disabled, so repeated taps cannot send a second remove for the same uid. The
                    // clip comes before clickable so the ripple stays inside the rounded shape,
                    // and the padding comes after it so the padding is part of the touch area.
                    Text(
                        text = if (isRemoving) "\u79fb\u9664\u4e2d" else "\u79fb\u9664",
                        color = Color(0xFFFF3B30).copy(alpha = if (isRemoving) 0.6f else 1f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !isRemoving, onClick = { onRemove() })
                            .padding(horizontal = 6.dp, vertical = 4.dp)
                    )
                }
            }
        }

        if (showDivider) {
            // A 78dp start inset is 16dp row padding + 48dp avatar + 14dp spacer, so the divider
            // starts under the name column rather than under the avatar.
            HorizontalDivider(
                modifier = Modifier.padding(start = 78.dp, end = 16.dp),
                thickness = 1.dp,
                color = ThemeColor.font.copy(alpha = 0.06f)
            )
        }
    }
}

/**
 * Placeholder shown inside the list surface when loading has finished with no members; it has no
 * actions.
 */
@Composable
private fun EmptyMembersCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(ThemeColor.bgs),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_share_dm),
                contentDescription = null,
                tint = ThemeColor.font.copy(alpha = 0.35f),
                modifier = Modifier.size(22.dp)
            )
        }
        Text(
            text = "\u8fd8\u6ca1\u6709\u5171\u540c\u7f16\u8f91\u6210\u5458",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "\u4ece\u7f16\u8f91\u9875\u53f3\u4e0a\u89d2\u5206\u4eab\u5165\u53e3\u9080\u8bf7\u597d\u53cb\u540e\uff0c\u4f1a\u5728\u8fd9\u91cc\u663e\u793a\u6210\u5458\u5217\u8868\u3002",
            color = ThemeColor.font.copy(alpha = 0.5f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws up to maxVisible circular avatars that overlap; the overlap parameter is only used as the
 * white border width, and the amount of overlap comes from the fixed negative spacing.
 */
@Composable
private fun AvatarStack(
    avatars: List<String>,
    size: Dp,
    overlap: Dp,
    maxVisible: Int
) {
    // Negative spacing pulls each avatar 8dp over the previous one; four 32dp avatars take 4×32 −
    // 3×8 = 104dp. Later children are drawn over earlier ones.
    Row(
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
        verticalAlignment = Alignment.Top
    ) {
        // Blank avatars are filtered out before take, so the stack shows the first maxVisible
        // non-blank ones; with six members where one avatar is blank, the first four non-blank
        // avatars appear, and fewer appear when fewer exist.
        avatars
            .filter { it.isNotBlank() }
            .take(maxVisible)
            .forEach { avatar ->
                AsyncImage(
                    model = avatar.asAvatarUrl(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(size)
                        .clip(CircleShape)
                        .border(overlap, Color.White, CircleShape)
                        .background(ThemeColor.bgs)
                )
            }
    }
}
