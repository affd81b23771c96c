/*
 * Holds the selected bottom tab and one pending route or page per tab. Each launch action or push
 * request becomes a tab switch plus a value that the tab's screen reads. Both effects set state
 * first and then call their consumed callback so the parent can clear the input. Each tab screen
 * clears its own pending value through its consumed callback. Only the selected tab is composed,
 * so anything a tab must keep across switches lives here. For example, homeTab lets HomeScreen
 * reopen on the page last chosen.
 */
package com.dalrorel.ty.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.AccountManager
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.push.PushOpenRequest
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.push.PushRouter
import com.dalrorel.ty.ui.car.CarScreen
import com.dalrorel.ty.ui.components.BottomNavItem
import com.dalrorel.ty.ui.home.HomeScreen
import com.dalrorel.ty.ui.home.HomeTabKind
import com.dalrorel.ty.ui.home.legacyIndexForHomeTab
import com.dalrorel.ty.ui.launch.LaunchAction
import com.dalrorel.ty.ui.profile.DraftListScreen
import com.dalrorel.ty.ui.publish.PublishNavigationSheet
import com.dalrorel.ty.ui.message.MessageScreen
import com.dalrorel.ty.ui.profile.ProfileScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.InviteDeepLinkManager

/**
 * 主界面：底部导航的五个标签页；消费启动页动作与推送路由，切到它们所在的标签页。
 * Each tab's content and the pages a route opens join here.
 */
@Composable
fun MainScreen(
    onLogout: () -> Unit,
    isLoggedIn: Boolean,
    launchAction: LaunchAction?,
    onLaunchActionConsumed: () -> Unit,
    pendingPushRoute: PushOpenRequest?,
    onPushRouteConsumed: () -> Unit
) {
    // Saveable, so the selected tab survives configuration changes. The pending routes below use
    // plain remember and are not restored after recreation.
    var selectedTab by rememberSaveable { mutableStateOf(BottomNavItem.HOME) }
    var showDraftList by rememberSaveable { mutableStateOf(false) }
    // The publish flow shows over the open tab, so the home feed keeps listening for the post it releases.
    var showPublish by rememberSaveable { mutableStateOf(false) }
    // The home tab's selected page, and a route that the home tab opens.
    var homeTab by rememberSaveable { mutableStateOf(legacyIndexForHomeTab(HomeTabKind.Feed)) }
    var homeRoute by remember { mutableStateOf<PushRoute?>(null) }
    // A car page that a route opens, and whether a car page over the tab hides the tab bar.
    var carPage by remember { mutableStateOf<String?>(null) }
    // Set only by CarScreen through onHideTabBar. While it is true the Scaffold gets no bottom
    // bar, so the tab bar disappears entirely.
    var tabBarHidden by remember { mutableStateOf(false) }
    var messageRoute by remember { mutableStateOf<PushRoute?>(null) }
    // A page of the profile tab that a route opens (settings, scan_qr, fans_list ...).
    var profilePage by rememberSaveable { mutableStateOf<String?>(null) }

    // 启动页点击动作：在首页打开；按名称的页面交给推送路由
    LaunchedEffect(launchAction) {
        // A null input, as after the parent clears a consumed action, reruns the effect and stops
        // here.
        val action = launchAction ?: return@LaunchedEffect
        // Home is selected for every action, OpenPage and OpenUrl included, before the
        // action-specific step runs.
        selectedTab = BottomNavItem.HOME
        when (action) {
            is LaunchAction.OpenPost -> homeRoute = PushRoute.OpenPost(action.postId)
            is LaunchAction.OpenActive -> homeRoute = PushRoute.OpenActive(action.activityId)
            is LaunchAction.OpenGroupBuy -> homeRoute = PushRoute.OpenGroupBuy(action.groupBuyId)
            is LaunchAction.OpenJourney -> homeRoute = PushRoute.OpenJourney(action.planId)
            is LaunchAction.OpenProduct -> homeRoute = PushRoute.OpenProduct(action.productId)
            // A named page opens where the push routes open it (home, profile, car or message tab).
            is LaunchAction.OpenPage -> PushRouter.openDirectTarget(action.page)
            is LaunchAction.OpenUrl -> Unit // the launch screen opens a web page itself
        }
        // The effect is keyed on the action value. The same value set twice in a row, without
        // passing through null, would not run it again.
        onLaunchActionConsumed()
    }

    // 推送/深链路由：切到目标所在标签页后消费
    LaunchedEffect(pendingPushRoute) {
        // Same null guard as the launch effect: a cleared request reruns the effect and stops
        // here.
        val request = pendingPushRoute ?: return@LaunchedEffect
        // A push sent to another saved account opens under that account.
        request.targetAccountUid?.takeIf { uid -> uid != UserSession.currentUserId && AccountManager.accounts.value.any { it.id == uid } }
            ?.let { uid -> runCatching { AccountManager.switchAccount(uid) } }
        // Routing goes on under whichever account is active after the attempt, because runCatching
        // swallows a failed switch.
        when (val route = request.route) {
            PushRoute.OpenCarTab -> selectedTab = BottomNavItem.CAR
            is PushRoute.OpenCarPage -> {
                selectedTab = BottomNavItem.CAR
                carPage = route.page
            }
            // The whole route is kept so MessageScreen can read it through pendingRoute.
            PushRoute.OpenMessageTab, PushRoute.OpenMessageSearch, is PushRoute.OpenChat,
            is PushRoute.OpenNotification, is PushRoute.OpenSystemNotificationDetail,
            is PushRoute.OpenSystemMessages -> {
                selectedTab = BottomNavItem.MESSAGE
                messageRoute = route
            }
            is PushRoute.OpenProfilePage -> {
                selectedTab = BottomNavItem.PROFILE // PROFILE: open route.page
                // draft_list is drawn here as a full overlay. Every other page name goes to
                // ProfileScreen as requestedPage.
                if (route.page == "draft_list") showDraftList = true else profilePage = route.page
            }
            is PushRoute.OpenInvite -> {
                // Invites switch no tab. The code is saved either way and is submitted now only
                // when the user is logged in.
                InviteDeepLinkManager.savePendingInviteCode(route.code)
                if (isLoggedIn) InviteDeepLinkManager.submitInviteCodeIfNeeded()
            }
            // The wallet and the invite page are pages of the profile tab.
            is PushRoute.OpenHomePage -> if (route.page == "my_wallet" || route.page == "invite_page") {
                selectedTab = BottomNavItem.PROFILE
                profilePage = route.page
            } else {
                selectedTab = BottomNavItem.HOME
                homeRoute = route
            }
            is PushRoute.OpenPost, is PushRoute.OpenActive, is PushRoute.OpenProduct,
            is PushRoute.OpenGroupBuy, is PushRoute.OpenGroupBuyOrder, is PushRoute.OpenOrder,
            is PushRoute.OpenJourney, is PushRoute.OpenJourneyCollaboration -> {
                selectedTab = BottomNavItem.HOME
                homeRoute = route
            }
        }
        // This is called after the state changes, so the tab switch is already applied when the
        // parent clears the request.
        onPushRouteConsumed()
    }

    Scaffold(
        containerColor = ThemeColor.bg,
        bottomBar = {
            if (!tabBarHidden) NavigationBar(containerColor = ThemeColor.tabColor) {
                // Tabs follow the enum's order. Tapping PUBLISH opens the publish sheet and never
                // makes it the selected tab.
                BottomNavItem.entries.forEach { item ->
                    NavigationBarItem(
                        selected = selectedTab == item,
                        onClick = { if (item == BottomNavItem.PUBLISH) showPublish = true else selectedTab = item },
                        icon = { Icon(painterResource(item.iconRes), contentDescription = null, modifier = Modifier.size(24.dp)) },
                        label = { Text(item.title) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = ThemeColor.font,
                            selectedTextColor = ThemeColor.font,
                            unselectedIconColor = ThemeColor.fontSecondary,
                            unselectedTextColor = ThemeColor.fontSecondary,
                            indicatorColor = ThemeColor.bgs
                        )
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab is composed, so switching tabs removes the others along with
            // their remembered state.
            when (selectedTab) {
                BottomNavItem.HOME -> HomeScreen(
                    initialTab = homeTab,
                    onTabChanged = { homeTab = it },
                    pendingRoute = homeRoute,
                    onRouteConsumed = { homeRoute = null },
                )
                BottomNavItem.CAR -> CarScreen(
                    pendingPage = carPage,
                    onPageConsumed = { carPage = null },
                    onHideTabBar = { tabBarHidden = it },
                )
                // Nothing is drawn for PUBLISH, since tab taps never select it.
                BottomNavItem.PUBLISH -> Unit
                BottomNavItem.MESSAGE -> MessageScreen(pendingRoute = messageRoute, onRouteConsumed = { messageRoute = null })
                BottomNavItem.PROFILE -> ProfileScreen(onLogout = onLogout, requestedPage = profilePage, onRequestedPageConsumed = { profilePage = null })
            }
            // Closing the publish sheet always lands on HOME, whichever tab was open before.
            if (showPublish) PublishNavigationSheet(onDismiss = {
                showPublish = false
                selectedTab = BottomNavItem.HOME
            })
            // Drawn last in the Box, so the draft list covers both the tab content and the publish
            // sheet.
            if (showDraftList) DraftListScreen(onBack = { showDraftList = false })
        }
    }
}
