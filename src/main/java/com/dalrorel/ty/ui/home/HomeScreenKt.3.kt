package com.dalrorel.ty.ui.home

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.active.ActiveListScreen
import com.dalrorel.ty.ui.shop.ShopScreen
import com.dalrorel.ty.viewmodel.ActiveListViewModel
import com.dalrorel.ty.viewmodel.FeedViewModel
import com.dalrorel.ty.viewmodel.NearbyViewModel
import com.dalrorel.ty.viewmodel.ShopViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of one home pager page, picked by the kind of the tab at [pageIndex].
@Composable
private fun PagerScope.HomePagerPage(
    tabs: List<HomeTabSpec>,
    nearby: NearbyViewModel,
    feed: FeedViewModel,
    feedListState: LazyStaggeredGridState,
    selectedTab: MutableState<Int>,
    openTab: (Int) -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
    active: ActiveListViewModel,
    activeListState: LazyStaggeredGridState,
    kind: HomeTabKind,
    shop: ShopViewModel,
    openedMessage: MutableState<UnifiedMessageItem?>,
    mapFocusVehicleId: MutableState<Long?>,
    mapFocusToken: MutableState<Int>,
    groupBuyRequests: SnapshotStateList<Int>,
    detailPost: MutableState<Post?>,
    hideBottomBar: MutableState<Boolean>,
    hideTopBar: MutableState<Boolean>,
    viewerImages: MutableState<List<String>>,
    viewerIndex: MutableState<Int>,
    commentPost: MutableState<Post?>,
    showComments: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showPublish: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>,
    publishMode: MutableState<Int>,
    showPublishSheet: MutableState<Boolean>,
    showFilterPanel: MutableState<Boolean>,
    showMoreMenu: MutableState<Boolean>,
    showShareSheet: MutableState<Boolean>,
    profileUserId: MutableState<Long?>,
    showProfile: MutableState<Boolean>,
    profileFromFeed: MutableState<Boolean>,
    selectedActiveId: MutableState<Long?>,
    showActiveDetail: MutableState<Boolean>,
    selectedShopItemId: MutableState<String?>,
    showShopDetail: MutableState<Boolean>,
    selectedPlanId: MutableState<Long?>,
    showPlanDetail: MutableState<Boolean>,
    showCart: MutableState<Boolean>,
    pageIndex: Int,
) {
    // getOrNull turns an index outside the tab list into null, so such a page renders nothing
    // instead of throwing.
    when (tabs.getOrNull(pageIndex)?.kind) {
        HomeTabKind.Map -> {
            VehicleMapHomeScreen(nearby, { message: UnifiedMessageItem -> openedMessage.value = message }, mapFocusVehicleId.value, mapFocusToken.value)
        }
        HomeTabKind.Active -> {
            // isVisible compares the selected tab's kind, not this page's kind. A page the pager
            // composes off-screen therefore reports itself as hidden.
            ActiveListScreen(vm = active, listState = activeListState, isVisible = kind == HomeTabKind.Active,
                onOpenPlanDetail = { plan: TripPlanSummary -> selectedPlanId.value = plan.id; showPlanDetail.value = true },
                onOpenActivity = { item: ActiveListItem -> selectedActiveId.value = item.id; showActiveDetail.value = true })
        }
        HomeTabKind.GroupBuy -> {
            GroupBuyPage(
                { id -> groupBuyRequests.add(id) },
                { id -> groupBuyRequests.remove(id) },
            )
        }
        HomeTabKind.Shop -> {
            ShopScreen(shop,
                { itemId: String -> selectedShopItemId.value = itemId; showShopDetail.value = true },
                { showPublishSheet.value = true },
                { switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.Feed) },
                { showCart.value = true },
                true)
        }
        HomeTabKind.Feed -> {
            FeedScreen(feed, feedListState,
                { post: Post -> detailPost.value = post; hideBottomBar.value = true; hideTopBar.value = true },
                { images: List<String>, index: Int ->
                    viewerImages.value = images
                    viewerIndex.value = index
                    hideTopBar.value = true
                    hideBottomBar.value = true
                },
                { post: Post ->
                    commentPost.value = post
                    showComments.value = true
                    hideBottomBar.value = true
                    hideTopBar.value = true
                },
                { showSearch.value = true },
                { showPublish.value = true },
                { showNotifications.value = true },
                { publishMode.value = 0; showPublishSheet.value = true },
                { publishMode.value = 1; showPublishSheet.value = true },
                { showFilterPanel.value = true },
                { showMoreMenu.value = true },
                { switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.Map) },
                { switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.Shop) },
                { showShareSheet.value = true },
                { userId: Long -> profileUserId.value = userId; showProfile.value = true; profileFromFeed.value = true },
                { index: Int ->
                    scope.launch {
                        // This runs in a launched coroutine, so the reset happens after the
                        // current callback returns. It clears the viewer, the detail post and the
                        // profile together and shows both bars again. The closed viewer's index is
                        // kept in viewerIndex.
                        viewerImages.value = emptyList()
                        viewerIndex.value = index
                        hideTopBar.value = false
                        hideBottomBar.value = false
                        detailPost.value = null
                        showProfile.value = false
                        profileUserId.value = null
                    }
                },
                { switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.Active) },
                { activeId: Long ->
                    selectedActiveId.value = activeId
                    showActiveDetail.value = true
                    // Active detail and shop detail are kept mutually exclusive. Opening one
                    // clears the other's id and flag, so only one detail overlay is ever pending
                    // from the feed.
                    selectedShopItemId.value = null
                    showShopDetail.value = false
                    hideBottomBar.value = true
                    hideTopBar.value = true
                },
                { itemId: String ->
                    selectedShopItemId.value = itemId
                    showShopDetail.value = true
                    // This mirrors the active-detail callback above: opening shop detail clears
                    // any active selection.
                    selectedActiveId.value = null
                    showActiveDetail.value = false
                    hideBottomBar.value = true
                    hideTopBar.value = true
                },
                { index: Int ->
                    switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.GroupBuy)
                    // The request goes into the shared list only after the tab switch has started.
                    // GroupBuyPage sees it through the same list, and its second callback removes
                    // ids from it. If no GroupBuy tab exists, the switch does nothing but the id
                    // is still added.
                    groupBuyRequests.add(index)
                },
                { message: UnifiedMessageItem -> openedMessage.value = message },
                { planId: Long -> selectedPlanId.value = planId; showPlanDetail.value = true },
            )
        }
        null -> Unit
    }
}

// Selects the tab of the given kind and scrolls the pager to it; does nothing if no such tab exists.
private fun switchHomeTab(
    tabs: List<HomeTabSpec>,
    openTab: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTab: MutableState<Int>,
    pagerState: PagerState,
    target: HomeTabKind,
) {
    // This picks the first tab of the target kind. indexOfFirst yields -1 when none exists, which
    // the next line treats as a no-op.
    val index = tabs.indexOfFirst { it.kind == target }
    if (index < 0) return
    // selectedTab and openTab are updated synchronously, so selection-dependent UI changes at
    // once. The page scroll only catches up afterwards.
    selectedTab.value = index
    openTab(index)
    // animateScrollToPage suspends, so it must run in the caller's scope. If that scope is
    // cancelled mid-animation, selectedTab can already point to a page the pager never reached.
    scope.launch { pagerState.animateScrollToPage(index) }
}
