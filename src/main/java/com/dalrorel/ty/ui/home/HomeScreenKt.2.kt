package com.dalrorel.ty.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.NotificationManager
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 打开帖子详情
 *
 * 工作原理：
 * 1. 查询帖子信息，判断是否为视频帖子
 * 2. 图片帖子：设置 selectedPost 并显示 ImageDetailPage
 * 3. 视频帖子：将单个帖子设为 selectedVideoPosts 列表，显示 VideoListPage
 */
private fun openPostDetail(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedVideoPosts: MutableState<List<Post>>,
    selectedVideoIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    showImageDetail: MutableState<Boolean>,
    selectedPost: MutableState<Post?>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    postId: Long
) {
    // The request runs asynchronously, so the flags change only after the response arrives, not
    // when this function returns.
    scope.launch {
        // runCatching turns thrown network errors into a failure result handled by onFailure
        // instead of crashing the coroutine.
        val result = runCatching { DalrorelApplication.apiService.fetchPostDetail(postId) }
        result.onSuccess { r ->
            val post = if (r.isSuccess()) r.data?.data else null
            if (post != null) {
                // Only isVideo == 1 is treated as video; any other value, null included, opens the
                // image detail.
                if (post.isVideo == 1) {
                    // 视频帖：只播当前这条，索引从 0 开始
                    selectedVideoPosts.value = listOf(post)
                    selectedVideoIndex.value = 0
                    showVideoList.value = true
                    // The video and image flags are always set opposite to each other, so only one
                    // detail page shows at a time.
                    showImageDetail.value = false
                } else {
                    selectedPost.value = post
                    showImageDetail.value = true
                    showVideoList.value = false
                }
                // Opening a post closes any user detail page, so the post shows on top instead of
                // under it.
                showUserDetail.value = false
                selectedUserId.value = null
            } else {
                NotificationManager.showWarning("跳转失败", "帖子不存在或已删除")
            }
        }
        // Falls back to a generic message when the exception carries none.
        result.onFailure { e -> NotificationManager.showWarning("跳转失败", e.message ?: "帖子加载失败") }
    }
}

/**
 * Popping an empty stack does nothing instead of throwing.
 */
private fun SnapshotStateList<GroupBuyRoute>.popGroupBuyRoute() {
    if (isNotEmpty()) removeAt(lastIndex)
}

/** 统一处理返回操作：按当前层级返回上一级 */
private fun handleBackPress(
    currentGroupBuyRoute: GroupBuyRoute?,
    showMessageOverlay: MutableState<Boolean>,
    selectedMessageItem: MutableState<UnifiedMessageItem?>,
    showCartSheet: MutableState<Boolean>,
    cartItems: MutableState<List<String>>,
    scope: kotlinx.coroutines.CoroutineScope,
    cartQty: MutableState<Int>,
    showCheckout: MutableState<Boolean>,
    shopId: MutableState<String?>,
    showShop: MutableState<Boolean>,
    productDetailId: MutableState<Long?>,
    showProductDetail: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    showAddressList: MutableState<Boolean>,
    pickedAddressId: MutableState<String?>,
    showFilter: MutableState<Boolean>,
    showMyFollows: MutableState<Boolean>,
    activeOrderId: MutableState<String?>,
    showOrderDetail: MutableState<Boolean>,
    showContactSession: MutableState<Boolean>,
    showOrderList: MutableState<Boolean>,
    activeGroupBuyOrderId: MutableState<String?>,
    showGroupBuyOrderDetail: MutableState<Boolean>,
    showGroupBuyContactSession: MutableState<Boolean>,
    showGroupBuyOrderList: MutableState<Boolean>,
    groupBuyRoutes: SnapshotStateList<GroupBuyRoute>,
    showCouponList: MutableState<Boolean>,
    pickedCouponId: MutableState<String?>,
    showTopicDetail: MutableState<Boolean>,
    selectedTopicId: MutableState<Long?>,
    showUserDetail: MutableState<Boolean>,
    showPredictPanel: MutableState<Boolean>,
    selectedPost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    selectedVideoPosts: MutableState<List<Post>>,
    showVideoList: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showWebView: MutableState<Boolean>,
    webViewUrl: MutableState<String?>,
    showSellerApply: MutableState<Boolean>,
    showPanelC: MutableState<Boolean>,
    showSystemNotification: MutableState<Boolean>,
    showPointsMall: MutableState<Boolean>,
    showMediaLibrary: MutableState<Boolean>,
    showFeedbackCenter: MutableState<Boolean>,
    showHelpFeedback: MutableState<Boolean>,
    showDeleteAccount: MutableState<Boolean>,
    showMessageInbox: MutableState<Boolean>,
    showAboutPage: MutableState<Boolean>
) {
    // Each back press undoes exactly one layer: the first true branch wins, so branch order is the
    // stacking order from topmost overlay down. Moving a branch changes which page closes first
    // when several flags are set at once.
    when {
        showMessageOverlay.value -> { showMessageOverlay.value = false }
        selectedMessageItem.value != null -> { selectedMessageItem.value = null }
        // Closing the cart sheet clears the in-memory cart list and asks for a fresh count, so the
        // badge reflects whatever changed while the sheet was open.
        showCartSheet.value -> { showCartSheet.value = false; cartItems.value = emptyList(); refreshCartCount(scope, cartQty) }
        showCheckout.value -> { showCheckout.value = false; refreshCartCount(scope, cartQty) }
        // Both the id and the flag must be set; if only one is, this branch is skipped and the
        // press falls through to a lower layer.
        shopId.value != null && showShop.value -> {
            showShop.value = false
            shopId.value = null
        }
        productDetailId.value != null && showProductDetail.value -> {
            showProductDetail.value = false
            productDetailId.value = null
        }
        showSearch.value -> { showSearch.value = false }
        showAddressList.value -> {
            showAddressList.value = false
            pickedAddressId.value = null
        }
        showFilter.value -> { showFilter.value = false }
        showMyFollows.value -> { showMyFollows.value = false }
        activeOrderId.value != null && showOrderDetail.value -> {
            handleOrderDetailBack(showContactSession, showOrderDetail, activeOrderId, showOrderList)
        }
        showOrderList.value -> { showOrderList.value = false }
        activeGroupBuyOrderId.value != null && showGroupBuyOrderDetail.value -> {
            handleGroupBuyOrderDetailBack(showGroupBuyContactSession, showGroupBuyOrderDetail, activeGroupBuyOrderId, showGroupBuyOrderList)
        }
        showGroupBuyOrderList.value -> { showGroupBuyOrderList.value = false }
        // Group-buy pages form a stack: one press removes only the top route, so deeper routes
        // need further presses.
        currentGroupBuyRoute != null -> groupBuyRoutes.popGroupBuyRoute()
        showCouponList.value -> {
            showCouponList.value = false
            pickedCouponId.value = null
        }
        showTopicDetail.value -> {
            showTopicDetail.value = false
            selectedTopicId.value = null
        }
        // User detail is checked before video and image detail because it can be opened on top of
        // either; closing it must reveal the post underneath.
        showUserDetail.value -> {
            handleUserDetailBack(showPredictPanel, showUserDetail, selectedPost, showImageDetail, selectedVideoPosts, showVideoList, selectedUserId)
        }
        showVideoList.value -> {
            handleVideoBack(showPredictPanel, showVideoList, selectedVideoPosts, showUserDetail, selectedUserId, showImageDetail)
        }
        showImageDetail.value -> {
            handleImageBack(showPredictPanel, showImageDetail, selectedPost, showUserDetail, selectedUserId, showVideoList)
        }
        showWebView.value -> {
            showWebView.value = false
            webViewUrl.value = null
        }
        showSellerApply.value -> { showSellerApply.value = false }
        // Closing this panel also drops the system notification flag, so that view cannot stay
        // open without its host panel.
        showPanelC.value -> {
            showPanelC.value = false
            showSystemNotification.value = false
        }
        showPointsMall.value -> { showPointsMall.value = false }
        showMediaLibrary.value -> { showMediaLibrary.value = false }
        showFeedbackCenter.value -> { showFeedbackCenter.value = false }
        showHelpFeedback.value -> { showHelpFeedback.value = false }
        showDeleteAccount.value -> { showDeleteAccount.value = false }
        showMessageInbox.value -> { showMessageInbox.value = false }
        showAboutPage.value -> { showAboutPage.value = false }
    }
}

private fun selectHomeTab(
    tabs: List<HomeTabSpec>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    legacyIndex: MutableState<Int>,
    pagerState: PagerState,
    index: Int
) {
    // Clamps out-of-range indices, e.g. with 3 tabs an index of 5 becomes 2 and -1 becomes 0. With
    // an empty list coerceIn(0, -1) throws, so callers must pass at least one tab.
    val safeIndex = index.coerceIn(0, tabs.lastIndex)
    legacyIndex.value = safeIndex
    // If no tab exists at safeIndex, the current kind is reported again instead of a new one.
    onHomeTabSelected(legacyIndexForHomeTab(tabs.getOrNull(safeIndex)?.kind ?: currentKind))
    // The state index and callback update at once; only the pager animation is deferred.
    scope.launch { pagerState.animateScrollToPage(safeIndex) }
}

private fun swipeHomeTabFromSelector(
    tabs: List<HomeTabSpec>,
    legacyIndex: MutableState<Int>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    pagerState: PagerState,
    dragDistancePx: Float
) {
    // Drags shorter than 36 px are ignored so small finger movements do not switch tabs.
    if (tabs.isEmpty() || abs(dragDistancePx) < 36f) return
    // A leftward drag (negative distance) moves to the next tab, a rightward drag to the previous
    // one.
    val delta = if (dragDistancePx < 0f) 1 else -1
    val targetIndex = (legacyIndex.value + delta).coerceIn(0, tabs.lastIndex)
    // At the first or last tab the clamped target equals the current index, so nothing is selected
    // or animated.
    if (targetIndex == legacyIndex.value) return
    selectHomeTab(
        tabs = tabs,
        currentKind = currentKind,
        onHomeTabSelected = onHomeTabSelected,
        scope = scope,
        legacyIndex = legacyIndex,
        pagerState = pagerState,
        index = targetIndex
    )
}

private fun onHomeTabClick(
    tabs: List<HomeTabSpec>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    legacyIndex: MutableState<Int>,
    pagerState: PagerState,
    index: Int
) {
    selectHomeTab(
        tabs = tabs,
        currentKind = currentKind,
        onHomeTabSelected = onHomeTabSelected,
        scope = scope,
        legacyIndex = legacyIndex,
        pagerState = pagerState,
        index = index
    )
}

private fun onHomeTabSwipe(
    tabs: List<HomeTabSpec>,
    legacyIndex: MutableState<Int>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    pagerState: PagerState,
    dragDistancePx: Float
) {
    swipeHomeTabFromSelector(
        tabs = tabs,
        legacyIndex = legacyIndex,
        currentKind = currentKind,
        onHomeTabSelected = onHomeTabSelected,
        scope = scope,
        pagerState = pagerState,
        dragDistancePx = dragDistancePx
    )
}

private fun onHomeLeadingAction(
    kind: HomeTabKind,
    scope: kotlinx.coroutines.CoroutineScope,
    showSidebar: MutableState<Boolean>,
    showMyFollows: MutableState<Boolean>,
    showSearchPanel: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    showTopicHint: MutableState<Boolean>
) {
    handleHomeLeadingAction(kind, scope, showSidebar, showMyFollows, showSearchPanel, showLogin, showTopicHint)
}

private fun onHomeTrailingAction(
    kind: HomeTabKind,
    selectedTopicId: MutableState<Long?>,
    showSearchPanel: MutableState<Boolean>,
    showCartSheet: MutableState<Boolean>,
    showSystemNotification: MutableState<Boolean>
) {
    handleHomeTrailingAction(kind, selectedTopicId, showSearchPanel, showCartSheet, showSystemNotification)
}
