/*
 * Builds the stack of home modules above the feed. After the top custom-content slot, it shows the
 * enabled components of the administrator's area slot in their given order, and only when there
 * are none does it fall back to the user's visible module preferences. Every module type is drawn
 * through one shared lambda, which first records a click interaction for the type and then
 * forwards to the container's callbacks. Each module loads its data through its own ViewModel and
 * draws nothing, not even its header, while its list is empty. Dismissed area card keys are read
 * from CustomContentDismissStore once and kept current by a refresh-bus collector.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.CustomContentDismissStore
import com.dalrorel.ty.data.CustomContentRefreshBus
import com.dalrorel.ty.data.api.CustomContentComponentType
import com.dalrorel.ty.data.api.CustomContentSlotKeys
import com.dalrorel.ty.data.api.FilterConfig
import com.dalrorel.ty.data.api.HomeModuleType
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.ui.components.AdminNavigationTargetSelection
import com.dalrorel.ty.ui.components.CustomContentCardsSection
import com.dalrorel.ty.ui.components.CustomContentSlotHost
import com.dalrorel.ty.ui.components.openCustomContentTarget
import com.dalrorel.ty.ui.components.rememberCustomContentSlotState
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.asAvatarUrl
import com.dalrorel.ty.viewmodel.GroupRecommendModuleViewModel
import com.dalrorel.ty.viewmodel.HomeModuleDisplaySettings
import com.dalrorel.ty.viewmodel.HomeModulesViewModel
import com.dalrorel.ty.viewmodel.NearbyUsersModuleViewModel
import com.dalrorel.ty.viewmodel.RecommendedTripModuleViewModel
import com.dalrorel.ty.viewmodel.VehicleToolsModuleViewModel
import com.google.gson.Gson

/**
 * The modules above the home feed: the "home_modules_top" slot, then either the administrator's
 * "home_modules_area" components in their order, or the user's visible home modules by priority. A trip opens
 * through [onUserClick] (its plan id), a user through [onDismissPinnedActivity], "more" of nearby users through
 * [onCommentClick] (the map tab) and of trips through [onPinnedProductClick] (the activity tab).
 */
@Composable
fun HomeModulesContainer(
    modifier: Modifier = Modifier,
    onSearchClick: () -> Unit = {},
    onMessageClick: () -> Unit = {},
    onNotifyClick: () -> Unit = {},
    onBannerClick: () -> Unit = {},
    onTabClick: () -> Unit = {},
    onFollowClick: () -> Unit = {},
    onLikeClick: () -> Unit = {},
    onCommentClick: () -> Unit = {},
    onShareClick: () -> Unit = {},
    onDismissBanner: () -> Unit = {},
    onDismissPinnedActivity: (Long) -> Unit = {},
    onDismissPinnedProduct: (Int) -> Unit = {},
    onProductIdClick: (String) -> Unit = {},
    onPinnedProductClick: () -> Unit = {},
    onTagClick: (Int) -> Unit = {},
    onMessageItemClick: (UnifiedMessageItem) -> Unit = {},
    onUserClick: (Long) -> Unit = {},
) {
    val context = LocalContext.current
    val modulesViewModel: HomeModulesViewModel = viewModel()
    val areaKey = CustomContentSlotKeys.HOME_MODULES_AREA
    val areaState = rememberCustomContentSlotState(areaKey)
    // Read from the store only on the first composition; later changes reach it through the
    // refresh collector below, which is given this state.
    val areaDismissedKeys = remember { mutableStateOf(CustomContentDismissStore.dismissedKeys(context, areaKey)) }
    // Both loads start once, when the container enters composition.
    LaunchedEffect(Unit) {
        modulesViewModel.loadModules()
        areaState.load()
    }
    // Keyed on areaState, so the collector restarts if the slot state object changes and stops
    // when the container leaves composition.
    LaunchedEffect(areaState) {
        CustomContentRefreshBus.events.collect(HomeModulesAreaCollector<Unit>(areaDismissedKeys, context, areaState))
    }
    // Logs a "click" interaction under a module type's raw value; the module callbacks below call
    // it before forwarding.
    val record = { type: String -> modulesViewModel.recordModuleInteraction(type, "click") }
    // Maps a module type to its composable. filterConfig reaches only the nearby-users module and
    // is null on the administrator path, so area components never carry a filter.
    val module = @Composable { type: HomeModuleType, filterConfig: String? ->
        when (type) {
            HomeModuleType.RecommendedTrips -> RecommendedTripsModule(
                onTripClick = { record(type.rawValue); onUserClick(it) },
                onMore = onPinnedProductClick,
            )
            HomeModuleType.NearbyUsers -> NearbyUsersModule(
                filterConfig = filterConfig,
                onUserClick = { record(type.rawValue); onDismissPinnedActivity(it) },
                onMore = onCommentClick,
            )
            HomeModuleType.GroupRecommend -> GroupRecommendModule(onJoin = { record(type.rawValue) })
            // Vehicle tools record the click themselves and open users through
            // onDismissPinnedActivity.
            HomeModuleType.VehicleTools -> VehicleToolsModule(onToolClick = { record(type.rawValue) }, onOpenUser = onDismissPinnedActivity)
        }
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CustomContentSlotHost(CustomContentSlotKeys.HOME_MODULES_TOP, onOpenUserDetail = onDismissPinnedActivity)
        // Components with isEnabled of 0 or below are dropped; a missing slot gives an empty list,
        // which selects the fallback.
        val areaComponents = areaState.slot?.resolvedComponents.orEmpty().filter { it.isEnabled > 0 }
        // Any enabled area component replaces the user's module preferences entirely; the two
        // sources are never mixed.
        if (areaComponents.isNotEmpty()) {
            // A type listed twice is drawn twice, and both copies share one ViewModel, since
            // viewModel() without a key returns the same instance within the same owner.
            areaComponents.forEach { component ->
                when (component.componentTypeEnum) {
                    CustomContentComponentType.CUSTOM_CARDS ->
                        CustomContentCardsSection(areaKey, component, areaDismissedKeys, 0.dp, 12.dp, onDismissPinnedActivity)
                    CustomContentComponentType.RECOMMENDED_TRIPS -> module(HomeModuleType.RecommendedTrips, null)
                    CustomContentComponentType.NEARBY_USERS -> module(HomeModuleType.NearbyUsers, null)
                    CustomContentComponentType.GROUP_RECOMMEND -> module(HomeModuleType.GroupRecommend, null)
                    CustomContentComponentType.VEHICLE_TOOLS -> module(HomeModuleType.VehicleTools, null)
                    // Message-session components are shown in the message list, not here.
                    CustomContentComponentType.MESSAGE_SESSION -> Unit
                }
            }
        } else {
            // Preferences whose raw type maps to no known HomeModuleType are skipped, and
            // HomeModuleDisplaySettings.shouldShow can also hide a known type.
            modulesViewModel.visibleModules.forEach { preference ->
                val type = preference.moduleTypeEnum
                if (type != null && HomeModuleDisplaySettings.shouldShow(type)) module(type, preference.filterConfig)
            }
        }
    }
}

/**
 * A header row titled by the component type; the "更多" button appears only when onMore is given,
 * which group recommendations and vehicle tools never pass.
 */
@Composable
private fun ModuleHeader(type: CustomContentComponentType, onMore: (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(type.title, color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (onMore != null) {
            TextButton(onClick = onMore) { Text("更多", color = ThemeColor.fontSecondary, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun RecommendedTripsModule(onTripClick: (Long) -> Unit, onMore: () -> Unit) {
    val viewModel: RecommendedTripModuleViewModel = viewModel()
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    // An empty plan list hides the whole module, header included.
    if (viewModel.plans.isEmpty()) return
    Column {
        ModuleHeader(CustomContentComponentType.RECOMMENDED_TRIPS, onMore)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(viewModel.plans, key = { it.id }) { plan ->
                Column(
                    modifier = Modifier.width(150.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface)
                        .clickable { onTripClick(plan.id) },
                ) {
                    // Cards are 150dp wide, so the 1.3 aspect ratio makes the cover about 115dp
                    // tall; Crop fills that box.
                    AsyncImage(
                        model = plan.coverImageUrl,
                        contentDescription = plan.title,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.3f).background(ThemeColor.bgf),
                        contentScale = ContentScale.Crop,
                    )
                    Text(plan.title, color = ThemeColor.font, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp, 6.dp, 8.dp, 2.dp))
                    // For example, dayCount 3 and placeCount 8 give "3天 · 8个地点".
                    Text("${plan.dayCount}天 · ${plan.placeCount}个地点", color = ThemeColor.fontSecondary, fontSize = 11.sp, modifier = Modifier.padding(8.dp, 0.dp, 8.dp, 8.dp))
                }
            }
        }
    }
}

@Composable
private fun NearbyUsersModule(filterConfig: String?, onUserClick: (Long) -> Unit, onMore: () -> Unit) {
    val viewModel: NearbyUsersModuleViewModel = viewModel()
    // Re-runs when the filter JSON changes; text that Gson cannot parse is treated the same as no
    // filter and passes null.
    LaunchedEffect(filterConfig) {
        viewModel.loadUsers(filterConfig?.let { runCatching { Gson().fromJson(it, FilterConfig::class.java) }.getOrNull() })
    }
    if (viewModel.users.isEmpty()) return
    Column {
        ModuleHeader(CustomContentComponentType.NEARBY_USERS, onMore)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Users are keyed by id, which must be unique within the list.
            items(viewModel.users, key = { it.id }) { user ->
                Column(
                    modifier = Modifier.width(64.dp).clickable { onUserClick(user.id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AsyncImage(
                        model = user.avatar.asAvatarUrl(),
                        contentDescription = user.uname,
                        modifier = Modifier.size(48.dp).clip(CircleShape).background(ThemeColor.bgf),
                        contentScale = ContentScale.Crop,
                    )
                    Text(user.uname, color = ThemeColor.font, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(user.displayDistance, color = ThemeColor.fontSecondary, fontSize = 10.sp, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun GroupRecommendModule(onJoin: () -> Unit) {
    val viewModel: GroupRecommendModuleViewModel = viewModel()
    LaunchedEffect(Unit) { viewModel.loadGroups() }
    // Groups are drawn in a plain Column, not lazily, so every loaded group is composed.
    if (viewModel.groups.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ModuleHeader(CustomContentComponentType.GROUP_RECOMMEND)
        viewModel.groups.forEach { group ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AsyncImage(
                    model = group.avatar.asAvatarUrl(),
                    contentDescription = group.title,
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(ThemeColor.bgf),
                    contentScale = ContentScale.Crop,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(group.title.orEmpty(), color = ThemeColor.font, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(group.recommendReason ?: group.description.orEmpty(), color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Only an explicit true counts as joined; null shows the join button.
                if (group.isJoined == true) {
                    Text("已加入", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                } else {
                    // A tap records the click first and then joins; only a successful response
                    // reloads the groups, which refreshes the joined state.
                    TextButton(
                        onClick = {
                            onJoin()
                            viewModel.joinGroup(group.teamId) { resp -> if (resp.success) viewModel.loadGroups() }
                        },
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) { Text("加入", color = ThemeColor.accent, fontSize = 13.sp) }
                }
            }
        }
    }
}

@Composable
private fun VehicleToolsModule(onToolClick: () -> Unit, onOpenUser: (Long) -> Unit) {
    val viewModel: VehicleToolsModuleViewModel = viewModel()
    LaunchedEffect(Unit) { viewModel.loadTools() }
    // Disabled tools are dropped and the rest are sorted by descending priority on every
    // recomposition. The sort is stable, so equal priorities keep their loaded order: priorities
    // 5, 9, 5 become 9, 5, 5.
    val tools = viewModel.tools.filter { it.isEnabled > 0 }.sortedByDescending { it.priority }
    if (tools.isEmpty()) return
    Column {
        ModuleHeader(CustomContentComponentType.VEHICLE_TOOLS)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(tools, key = { it.id }) { tool ->
                Column(
                    modifier = Modifier.width(64.dp).clickable {
                        // The click is recorded even when the tool has no navigation target; when
                        // fromVehicleTool returns null, the tap does nothing else.
                        onToolClick()
                        AdminNavigationTargetSelection.fromVehicleTool(tool)?.let { openCustomContentTarget(it.type.rawValue, it.id, onOpenUser) }
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The Android-specific icon is used when present, and toolIcon otherwise.
                    AsyncImage(
                        model = tool.toolIconAndroid ?: tool.toolIcon,
                        contentDescription = tool.toolName,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(ThemeColor.bgf),
                        contentScale = ContentScale.Crop,
                    )
                    Text(tool.toolName, color = ThemeColor.font, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
