package com.dalrorel.ty.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleGroupBuyOrderDetailBack(
    isFromGroupBuyOrderList: MutableState<Boolean>,
    detailVisible: MutableState<Boolean>,
    detailOrderId: MutableState<String?>,
    groupBuyOrderListVisible: MutableState<Boolean>
) {
    println("🧾 [HomeScreen] 关闭团购订单详情，isFromGroupBuyOrderList=${isFromGroupBuyOrderList.value}")
    detailVisible.value = false
    detailOrderId.value = null
    // The list is reopened only when the detail was entered from it, and the flag is cleared so a
    // later close does not reopen it again.
    if (isFromGroupBuyOrderList.value) {
        groupBuyOrderListVisible.value = true
        isFromGroupBuyOrderList.value = false
        println("🔙 [HomeScreen] 返回到团购订单列表")
    }
}

private fun refreshCartCount(
    scope: CoroutineScope,
    cartItemCount: MutableState<Int>
) {
    // Logged-out users always see 0 and no request is made.
    if (!UserSession.isLoggedIn()) {
        cartItemCount.value = 0
        return
    }
    scope.launch {
        // Any failure or empty body from the count endpoint yields 0, which then lets the cart
        // list size stand in.
        var countValue = try {
            val resp = DalrorelApplication.apiService.getCartCount()
            if (resp.isSuccess && resp.data != null) resp.data.count else 0
        } catch (_: Exception) {
            0
        }
        // Fall back to the cart list size when the count endpoint gives no positive count.
        runCatching {
            DalrorelApplication.apiService.getCartList()
        }.onSuccess { listResp ->
            val prds = listResp.data?.prds.orEmpty()
            val acvPrds = listResp.data?.acvPrds.orEmpty()
            val items = prds + acvPrds
            // The list result only replaces a non-positive count; a positive count from the count
            // endpoint always wins, and a failed list call leaves the earlier value untouched.
            if (countValue <= 0) {
                countValue = items.size
            }
        }
        cartItemCount.value = countValue.coerceAtLeast(0)
    }
}

private fun handleHomeLeadingAction(
    kind: HomeTabKind,
    scope: CoroutineScope,
    cartItemCount: MutableState<Int>,
    cartSheetVisible: MutableState<Boolean>,
    activeTabOpen: MutableState<Boolean>,
    mapRefreshKey: MutableState<Long>,
    createSheetVisible: MutableState<Boolean>
) {
    when (kind) {
        HomeTabKind.Shop -> {
            if (!UserSession.isLoggedIn()) {
                LoginCoordinator.login()
            } else {
                refreshCartCount(scope, cartItemCount)
                cartSheetVisible.value = true
            }
        }
        HomeTabKind.Active -> activeTabOpen.value = true
        // Bumping the key changes its value on every tap, so observers keyed on it rerun even when
        // nothing else changed.
        HomeTabKind.Map -> mapRefreshKey.value = mapRefreshKey.value + 1
        else -> createSheetVisible.value = true
    }
}

private fun handleHomeTrailingAction(
    kind: HomeTabKind,
    mapRecenterKey: MutableState<Long>,
    groupBuySheetVisible: MutableState<Boolean>,
    activeFilterVisible: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>
) {
    when (kind) {
        HomeTabKind.Map -> mapRecenterKey.value = mapRecenterKey.value + 1
        HomeTabKind.GroupBuy -> {
            if (!UserSession.isLoggedIn()) {
                LoginCoordinator.login()
            } else {
                groupBuySheetVisible.value = true
            }
        }
        // Feed and Shop open search without a login check, unlike GroupBuy and Active.
        HomeTabKind.Feed, HomeTabKind.Shop -> searchVisible.value = true
        HomeTabKind.Active -> {
            if (!UserSession.isLoggedIn()) {
                LoginCoordinator.login()
            } else {
                activeFilterVisible.value = true
            }
        }
    }
}

private fun openGroupBuyDetail(
    groupBuyStack: SnapshotStateList<GroupBuyRoute>,
    gpid: Int
) {
    // Routes stack in push order, so back navigation presumably pops the most recent one first.
    groupBuyStack.add(GroupBuyRoute.Detail(gpid))
}

private fun openGroupBuyMerchant(
    groupBuyStack: SnapshotStateList<GroupBuyRoute>,
    merchantId: Int
) {
    groupBuyStack.add(GroupBuyRoute.Merchant(merchantId))
}

private fun selectTab(
    tabs: List<HomeTabSpec>,
    onTabChanged: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTab: MutableState<Int>,
    pagerState: PagerState,
    kind: HomeTabKind
) {
    val targetIndex = tabs.indexOfFirst { it.kind == kind }
    // A kind absent from tabs is ignored, leaving the selection and pager unchanged.
    if (targetIndex < 0) return
    selectedTab.value = targetIndex
    // The callback receives the legacy index for the kind, not the position in tabs, since the two
    // orders can differ.
    onTabChanged(legacyIndexForHomeTab(kind))
    scope.launch {
        pagerState.animateScrollToPage(targetIndex)
    }
}

private fun openGroupBuyHome(
    tabs: List<HomeTabSpec>,
    onTabChanged: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTab: MutableState<Int>,
    pagerState: PagerState
) {
    selectTab(tabs, onTabChanged, scope, selectedTab, pagerState, HomeTabKind.GroupBuy)
}

private fun openGroupBuyProductDetail(
    tabs: List<HomeTabSpec>,
    onTabChanged: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTab: MutableState<Int>,
    pagerState: PagerState,
    groupBuyStack: SnapshotStateList<GroupBuyRoute>,
    gpid: Int
) {
    val targetIndex = tabs.indexOfFirst { it.kind == HomeTabKind.GroupBuy }
    if (targetIndex < 0) return
    selectedTab.value = targetIndex
    onTabChanged(legacyIndexForHomeTab(HomeTabKind.GroupBuy))
    scope.launch {
        pagerState.animateScrollToPage(targetIndex)
        // The detail route is pushed only after the scroll animation finishes, so it lands on the
        // GroupBuy page rather than whichever page was showing.
        openGroupBuyDetail(groupBuyStack, gpid)
    }
}
