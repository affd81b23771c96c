/*
 * Builds the home tab with Jetpack Compose: a selector row over a pager of five pages, and a stack
 * of full-screen pages, sheets and chats drawn over it. HomeScreen owns all navigation state as
 * remembered MutableState values and hands them down, so the many small top-level handlers hold no
 * state of their own; they only write flags, ids and lists that HomeScreen reads to decide which
 * layers to draw. Drawing order in the outer Box decides which layer sits on top, while
 * handleBackPress closes layers in its own fixed order, one per press. Push or launch routes
 * arrive through pendingRoute and become the same state writes as taps. The cart badge comes from
 * refreshCartCount, which runs at start, on cart events and whenever a cart or checkout page
 * closes.
 */
package com.dalrorel.ty.ui.home

import com.dalrorel.ty.ui.detail.ImageDetailScreen
import com.dalrorel.ty.ui.detail.VideoListScreen
import com.dalrorel.ty.ui.message.ChatDetailScreen
import com.dalrorel.ty.ui.message.TripInviteAcceptAction
import com.dalrorel.ty.ui.message.TripInviteStatus
import com.dalrorel.ty.ui.message.tripCollaborationInvite
import com.dalrorel.ty.ui.profile.UserDetailScreen
import com.dalrorel.ty.ui.groupbuy.GroupBuyHomeScreen
import com.dalrorel.ty.ui.groupbuy.GroupBuyMerchantScreen
import com.dalrorel.ty.ui.groupbuy.GroupBuyOrderDetailScreen
import com.dalrorel.ty.ui.accessories.AccessoriesScreen
import com.dalrorel.ty.ui.cart.CartView
import com.dalrorel.ty.ui.order.OrderConfirmScreen
import com.dalrorel.ty.ui.order.OrderDetailScreen
import com.dalrorel.ty.ui.order.OrderListScreen
import com.dalrorel.ty.ui.product.ProductDetailScreen
import com.dalrorel.ty.ui.shop.ShopScreen
import com.dalrorel.ty.viewmodel.ShopViewModel
import com.dalrorel.ty.ui.groupbuy.GroupBuyOrderListScreen
import com.dalrorel.ty.ui.groupbuy.GroupBuyProductDetailScreen
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dalrorel.ty.ui.car.WheelCustomizationScreen
import com.dalrorel.ty.ui.components.PostCard
import com.dalrorel.ty.ui.publish.LockChimeCreationScreen
import com.dalrorel.ty.ui.theme.Space
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.R
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.MyActiveJoinListItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.active.ActiveDetailScreen
import com.dalrorel.ty.ui.active.ActiveListScreen
import com.dalrorel.ty.ui.active.MyActiveJoinListScreen
import com.dalrorel.ty.ui.trip.MyTripPlansScreen
import com.dalrorel.ty.ui.trip.PublicTripPlansScreen
import com.dalrorel.ty.ui.trip.TripImportSheetScreen
import com.dalrorel.ty.ui.trip.TripPlanEditorScreen
import com.dalrorel.ty.ui.trip.TripPlanPublicDetailScreen
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.push.PushRoute
import com.dalrorel.ty.ui.navigation.SearchNavigationCoordinator
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.PostPublishManager
import com.dalrorel.ty.viewmodel.FeedViewModel
import com.dalrorel.ty.viewmodel.NearbyViewModel
import com.dalrorel.ty.ui.nearby.TeamListScreen
import com.dalrorel.ty.ui.wrap.WrapDesignDetailScreen
import com.dalrorel.ty.ui.wrap.WrapGalleryScreen
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun noopIntCallback(index: Int) = Unit

private fun noopBooleanCallback(enabled: Boolean) = Unit

private fun noopUnit() = Unit

private fun noopUnitTwo() = Unit

/**
 * Wraps mutableStateOf without remember, so the caller must hold the result in remember, as
 * HomeScreen does for selectedTab; otherwise every recomposition would start again from
 * initialValue.
 */
private fun newIntState(initialValue: Int): MutableState<Int> = mutableStateOf(initialValue)

/**
 * Single-value accessors over MutableState. A read inside a composable subscribes that composable
 * to the state, and each write schedules recomposition of every reader, which is how the flags
 * below show and hide layers.
 */
private fun readSelectedTab(state: MutableState<Int>): Int = state.value

private fun writeSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Used as the pager's page-count lambda, so the number of pages follows the size of the tabs list.
 */
private fun sizeOfList(list: List<*>): Int = list.size

/**
 * A plain constructor call. HomeScreen wraps it in remember, so the feed's scroll position
 * outlives recompositions and pager page disposal for as long as HomeScreen stays composed.
 */
private fun newFeedListState(): LazyStaggeredGridState = LazyStaggeredGridState()

private fun newGridStateB(): LazyStaggeredGridState = LazyStaggeredGridState()

private fun readImagePost(state: MutableState<Post?>): Post? = state.value

private fun readVideoList(state: MutableState<List<Post>>): List<Post> = state.value

private fun readIntValueB(state: MutableState<Int>): Int = state.value

private fun writeIntValueB(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readShowVideoList(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowVideoList(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowImageDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowImageDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readIntValueD(state: MutableState<Int?>): Int? = state.value

private fun readShowWrapDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowWrapDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowUserDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowUserDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readSelectedUserId(state: MutableState<Long?>): Long? = state.value

private fun readIsFromUserDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsFromUserDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowProductDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowProductDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringE(state: MutableState<String>): String = state.value

private fun readShowActiveDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowActiveDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readLongValueF(state: MutableState<Long?>): Long? = state.value

private fun readFlag67(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag68(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readLongValueA(state: MutableState<Long>): Long = state.value

private fun writeLongValueA(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readFlag73(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag74(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readLongValueD(state: MutableState<Long?>): Long? = state.value

private fun readFlag79(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag80(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowPlanDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPlanDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readLongValueE(state: MutableState<Long?>): Long? = state.value

private fun readFlag88(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag89(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag91(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag92(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringA(state: MutableState<String>): String = state.value

private fun readShowOrderList(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowOrderList(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowOrderDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowOrderDetail(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringB(state: MutableState<String?>): String? = state.value

private fun readIsFromOrderList(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsFromOrderList(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag110(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag111(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag113(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag114(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringC(state: MutableState<String?>): String? = state.value

private fun readFlag119(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag120(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag122(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag123(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag125(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag126(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringList(state: MutableState<List<String>>): List<String> = state.value

private fun readIntValueC(state: MutableState<Int>): Int = state.value

private fun writeIntValueC(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readUnifiedMessageItem(state: MutableState<UnifiedMessageItem?>): UnifiedMessageItem? = state.value

private fun readFlag137(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag138(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag140(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag141(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag143(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag144(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag146(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag147(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag149(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag150(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readShowHashtagScreen(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowHashtagScreen(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringD(state: MutableState<String>): String = state.value

private fun readLongValueB(state: MutableState<Long>): Long = state.value

private fun writeLongValueB(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLongValueC(state: MutableState<Long>): Long = state.value

private fun writeLongValueC(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readFlag164(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag165(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag167(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag168(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag170(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag171(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag173(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag174(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readFlag176(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag177(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

// Refreshes the feed whenever a post is published; the listener is removed on dispose.
@Composable
private fun registerPostPublishEffect(
    context: Context,
    feedViewModel: FeedViewModel
) {
    // Keyed on context. If HomeScreen recomposes with another context, onDispose unregisters the
    // old receiver before the new one is registered, so this call site keeps one live listener at
    // a time.
    DisposableEffect(context) {
        // Both listener arguments are ignored: any publish event triggers a full
        // feedViewModel.refresh() rather than inserting the new post into the list.
        val receiver = PostPublishManager.registerListener(context) { _, _ ->
            feedViewModel.refresh()
        }
        onDispose {
            PostPublishManager.unregisterListener(context, receiver)
        }
    }
}

/**
 * Closes the user detail and decides where back lands. isFromUserDetail marks a user detail that
 * was opened over a post view, or that a post view was opened from. In that case the post view is
 * shown again, and the user id is kept only when such a view is found. Without the flag, only the
 * id is cleared, so the user detail cannot be drawn again by accident.
 */
private fun handleUserDetailBack(
    isFromUserDetail: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>,
    selectedImagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    selectedVideoList: MutableState<List<Post>>,
    showVideoList: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>
) {
    println("👤 [HomeScreen] 关闭用户详情，isFromUserDetail=${readIsFromUserDetail(isFromUserDetail)}")
    writeShowUserDetail(showUserDetail, false)
    // The image post is tested before the video list, so when both are still set the image detail
    // is the one reopened. Example: a user opened from an image detail leaves selectedImagePost
    // non-null, so showImageDetail goes back to true.
    if (readIsFromUserDetail(isFromUserDetail)) {
        if (readImagePost(selectedImagePost) != null) {
            writeShowImageDetail(showImageDetail, true)
            writeIsFromUserDetail(isFromUserDetail, false)
            println("🔙 [HomeScreen] 返回到图文详情页")
        } else if (readVideoList(selectedVideoList).isNotEmpty()) {
            writeShowVideoList(showVideoList, true)
            writeIsFromUserDetail(isFromUserDetail, false)
            println("🔙 [HomeScreen] 返回到视频详情页")
        } else {
            // The flag was set but there is no post view to return to, so the id and the flag are
            // both cleared and the chain ends at the tabs.
            writeSelectedUserId(selectedUserId, null)
            writeIsFromUserDetail(isFromUserDetail, false)
        }
    } else {
        // Opened directly rather than from a post view: isFromUserDetail is already false in this
        // branch, so only the id needs clearing.
        writeSelectedUserId(selectedUserId, null)
    }
}

/**
 * Trims the tag and ignores blank input. For "  #car " the query becomes "#car". For "   " nothing
 * is written and the search stays closed. The query and the flag change in the same call, so
 * SearchScreen's first composition already reads the new initialQuery.
 */
private fun openHashtagSearch(
    hashtagQueryToOpen: MutableState<String>,
    showHashtagScreen: MutableState<Boolean>,
    hashtag: String
) {
    val normalized = hashtag.trim()
    if (normalized.isBlank()) return
    writeHashtagQuery(hashtagQueryToOpen, normalized)
    writeShowHashtagScreen(showHashtagScreen, true)
}

/**
 * Closes the video list and empties it. The emptiness matters because HomeScreen draws
 * VideoListScreen only for a non-empty list, and handleUserDetailBack tests the same list. With
 * isFromUserDetail set, back returns to the user detail and keeps selectedUserId. Otherwise the id
 * is cleared and the tabs show.
 */
private fun handleVideoBack(
    isFromUserDetail: MutableState<Boolean>,
    showVideoList: MutableState<Boolean>,
    selectedVideoList: MutableState<List<Post>>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showImageDetail: MutableState<Boolean>
) {
    println("🔙 [HomeScreen] 视频详情页返回，isFromUserDetail=${readIsFromUserDetail(isFromUserDetail)}")
    writeShowVideoList(showVideoList, false)
    writeVideoList(selectedVideoList, emptyList())
    if (readIsFromUserDetail(isFromUserDetail)) {
        writeShowUserDetail(showUserDetail, true)
        writeIsFromUserDetail(isFromUserDetail, false)
        println("🔙 [HomeScreen] 返回到用户详情页")
    } else {
        writeSelectedUserId(selectedUserId, null)
        println("🔙 [HomeScreen] 返回到首页，已清空 selectedUserId")
        println("🔍 [HomeScreen] 首页状态: showImageDetail=${readShowImageDetail(showImageDetail)}, showVideoList=${readShowVideoList(showVideoList)}, showUserDetail=${readShowUserDetail(showUserDetail)}, selectedUserId=${readSelectedUserId(selectedUserId)}")
    }
}

/**
 * Same shape as handleVideoBack for the image view. The post is cleared to null first, then back
 * returns to the user detail when isFromUserDetail is set; otherwise the selected user is dropped.
 * showVideoList is only read for the log line.
 */
private fun handleImageBack(
    isFromUserDetail: MutableState<Boolean>,
    showImageDetail: MutableState<Boolean>,
    selectedImagePost: MutableState<Post?>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showVideoList: MutableState<Boolean>
) {
    println("🔙 [HomeScreen] 图文详情页返回，isFromUserDetail=${readIsFromUserDetail(isFromUserDetail)}")
    writeShowImageDetail(showImageDetail, false)
    writeImagePost(selectedImagePost, null)
    if (readIsFromUserDetail(isFromUserDetail)) {
        writeShowUserDetail(showUserDetail, true)
        writeIsFromUserDetail(isFromUserDetail, false)
        println("🔙 [HomeScreen] 返回到用户详情页")
    } else {
        writeSelectedUserId(selectedUserId, null)
        println("🔙 [HomeScreen] 返回到首页，已清空 selectedUserId")
        println("🔍 [HomeScreen] 首页状态: showImageDetail=${readShowImageDetail(showImageDetail)}, showVideoList=${readShowVideoList(showVideoList)}, showUserDetail=${readShowUserDetail(showUserDetail)}, selectedUserId=${readSelectedUserId(selectedUserId)}")
    }
}

/**
 * Closes the order detail and forgets its id. When isFromOrderList is set, because the detail was
 * opened from the order list, that list is reopened once and the flag is cleared. A detail opened
 * from a product or a checkout just closes.
 */
private fun handleOrderDetailBack(
    isFromOrderList: MutableState<Boolean>,
    showOrderDetail: MutableState<Boolean>,
    selectedOrderId: MutableState<String?>,
    showOrderList: MutableState<Boolean>
) {
    println("📋 [HomeScreen] 关闭订单详情，isFromOrderList=${readIsFromOrderList(isFromOrderList)}")
    writeShowOrderDetail(showOrderDetail, false)
    writeSelectedOrderId(selectedOrderId, null)
    if (readIsFromOrderList(isFromOrderList)) {
        writeShowOrderList(showOrderList, true)
        writeIsFromOrderList(isFromOrderList, false)
        println("🔙 [HomeScreen] 返回到订单列表")
    }
}

// Tab selector row: leading button, swipeable tab strip and trailing search button.
@Composable
private fun HomeTabSelector(
    tabs: List<HomeTabSpec>,
    selectedIndex: Int,
    onTabClick: (Int) -> Unit,
    onTabSwipe: (Float) -> Unit = {},
    onLeadingClick: () -> Unit = {},
    leadingBadgeCount: Int = 0,
    showSearchButton: Boolean = true,
    onSearchClick: () -> Unit = {},
) {
    // Falls back to GroupBuy when selectedIndex is outside tabs, for example when the list is
    // empty, so the buttons always have a kind to follow.
    val selectedTabKind = tabs.getOrNull(selectedIndex)?.kind ?: HomeTabKind.GroupBuy
    // The trailing icon and label depend on the tab kind. This when is an expression with no else,
    // so it must name every HomeTabKind; a new kind will not compile until it is added here and in
    // searchLabel.
    val trailingIconRes = when (selectedTabKind) {
        HomeTabKind.GroupBuy -> R.drawable.ic_groupbuy_list
        HomeTabKind.Feed, HomeTabKind.Shop -> R.drawable.ic_home_search
        HomeTabKind.Map -> R.drawable.ic_home_search
        HomeTabKind.Active -> R.drawable.ic_activity_tab_right
    }
    val searchLabel = when (selectedTabKind) {
        HomeTabKind.GroupBuy -> "团购订单"
        HomeTabKind.Map -> "地图搜索"
        HomeTabKind.Active -> "我的报名"
        HomeTabKind.Feed, HomeTabKind.Shop -> "搜索"
    }
    // The leading label has an else branch. GroupBuy, Feed and any later kind share the last label
    // here and, below, the scan icon.
    val leadingLabel = when (selectedTabKind) {
        HomeTabKind.Shop -> "购物车"
        HomeTabKind.Map -> "地图筛选"
        HomeTabKind.Active -> "特友行程"
        else -> "AI视觉"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading button
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                    RoundedCornerShape(30.dp),
                )
                .border(
                    0.5.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                    RoundedCornerShape(30.dp),
                )
                .clickable(onClick = onLeadingClick),
            contentAlignment = Alignment.Center,
        ) {
            // The leading icon follows the same kind. Only Shop draws a badge, and that button
            // asks for login or opens the cart through handleHomeLeadingAction.
            when (selectedTabKind) {
                HomeTabKind.Shop -> {
                    Box(
                        modifier = Modifier.size(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_shopping_cart),
                            contentDescription = leadingLabel,
                            modifier = Modifier.size(20.dp),
                            tint = ThemeColor.accent,
                        )
                        // The badge is drawn only for a positive count, so 0 or a negative value
                        // hides it. The number is shown as given: 120 renders as "120" inside the
                        // 18 dp circle.
                        if (leadingBadgeCount > 0) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 2.dp, y = 2.dp)
                                    .size(18.dp)
                                    .background(ThemeColor.logoColor, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = leadingBadgeCount.toString(),
                                    color = ThemeColor.fontf,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 9.sp,
                                )
                            }
                        }
                    }
                }
                HomeTabKind.Map -> {
                    Icon(
                        Icons.Filled.FilterList,
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
                HomeTabKind.Active -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_activity_tab_left),
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.accent,
                    )
                }
                else -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_scan18),
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // Tab pill
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .then(
                    Modifier.pointerInput(tabs, selectedIndex) {
                        // dragX lives inside the pointerInput block, and that block restarts
                        // whenever tabs or selectedIndex change. A drag in progress when the
                        // selection moves therefore loses its running total.
                        var dragX = 0f
                        // The total horizontal distance is reported once, at drag end, and a
                        // cancelled drag reports nothing. Each change is consumed so parents with
                        // horizontal gestures do not also act on it. Leftward drags give negative
                        // totals, which swipeHomeTabFromSelector turns into a move to the next
                        // tab.
                        detectHorizontalDragGestures(
                            onDragStart = { dragX = 0f },
                            onDragEnd = { onTabSwipe(dragX); dragX = 0f },
                            onDragCancel = { dragX = 0f },
                            onHorizontalDrag = { change, delta ->
                                dragX += delta
                                change.consume()
                            },
                        )
                    }
                )
                .background(
                    Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                    RoundedCornerShape(30.dp),
                )
                .border(
                    0.5.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                    RoundedCornerShape(30.dp),
                )
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every pill has equal weight, so the tabs share the strip width evenly. Only the
            // selected pill gets the shadow and surface background, and each pill reports its own
            // index when tapped.
            tabs.forEachIndexed { index, tab ->
                val selected = selectedIndex == index
                val pillBgMod = if (selected) {
                    Modifier
                        .shadow(4.dp, RoundedCornerShape(30.dp), ambientColor = Color.Black.copy(alpha = 0.1f))
                        .background(ThemeColor.surface, RoundedCornerShape(30.dp))
                } else {
                    Modifier
                }

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(pillBgMod)
                        .clickable { onTabClick(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = tab.title,
                        color = if (selected) ThemeColor.font else ThemeColor.fontSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // When the search button is hidden, a 36 dp spacer takes its place, so the tab strip keeps
        // the same width and position.
        if (showSearchButton) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                        RoundedCornerShape(30.dp),
                    )
                    .border(
                        0.5.dp,
                        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                        RoundedCornerShape(30.dp),
                    )
                    .clickable(onClick = onSearchClick),
                contentAlignment = Alignment.Center,
            ) {
                // On the Map kind the trailing button draws the Material search icon. Every other
                // kind draws trailingIconRes.
                if (selectedTabKind == HomeTabKind.Map) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = searchLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                } else {
                    Icon(
                        painter = painterResource(trailingIconRes),
                        contentDescription = searchLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
            }
        } else {
            Spacer(Modifier.size(36.dp))
        }
    }
}

/**
 * Group-buy twin of handleOrderDetailBack. It hides the detail and clears its order number, and it
 * reopens the group-buy order list only when the detail was opened from that list.
 */
private fun handleGroupBuyOrderDetailBack(
    isFromGroupBuyOrderList: MutableState<Boolean>,
    detailVisible: MutableState<Boolean>,
    detailOrderId: MutableState<String?>,
    groupBuyOrderListVisible: MutableState<Boolean>
) {
    println("🧾 [HomeScreen] 关闭团购订单详情，isFromGroupBuyOrderList=${isFromGroupBuyOrderList.value}")
    detailVisible.value = false
    detailOrderId.value = null
    if (isFromGroupBuyOrderList.value) {
        groupBuyOrderListVisible.value = true
        isFromGroupBuyOrderList.value = false
        println("🔙 [HomeScreen] 返回到团购订单列表")
    }
}

/**
 * Updates the cart badge. Signed out, the count becomes 0 at once and no request is made. Signed
 * in, it launches in scope: a positive value from the count endpoint is used; otherwise the number
 * of cart-list items (prds plus acvPrds) is used. Example: the count call throws, giving 0, and
 * the list holds 2 prds and 1 acvPrds, so the badge shows 3. A count of 5 shows 5 whatever the
 * list holds.
 */
internal fun refreshCartCount(
    scope: CoroutineScope,
    cartItemCount: MutableState<Int>
) {
    if (!UserSession.isLoggedIn()) {
        cartItemCount.value = 0
        return
    }
    scope.launch {
        // A var because the list response may replace it. Any exception from the count call
        // becomes 0 instead of leaving the old badge value.
        var countValue = try {
            val resp = DalrorelApplication.apiService.getCartCount()
            if (resp.isSuccess && resp.data != null) resp.data.count else 0
        } catch (_: Exception) {
            0
        }
        // Fall back to the cart list size when the count endpoint gives no positive count.
        runCatching {
            // The cart list is fetched on every refresh, even when the count is already positive.
            // A failed list call leaves countValue as the count endpoint gave it.
            DalrorelApplication.apiService.getCartList()
        }.onSuccess { listResp ->
            val prds = listResp.data?.prds.orEmpty()
            val acvPrds = listResp.data?.acvPrds.orEmpty()
            val items = prds + acvPrds
            if (countValue <= 0) {
                countValue = items.size
            }
        }
        // Clamped so that a negative count plus a failed list call shows 0 (for example -1 becomes
        // 0). The write happens inside the coroutine, after both calls have returned.
        cartItemCount.value = countValue.coerceAtLeast(0)
    }
}

/**
 * Leading button per tab kind. On Shop, a signed-out user is sent to LoginCoordinator.login(); a
 * signed-in user gets a badge refresh and the cart. Active sets activeTabOpen (HomeScreen passes
 * showPublicTrips). Map adds one to mapRefreshKey, so the map page receives a new value. GroupBuy
 * and Feed fall to else and raise createSheetVisible.
 */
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
                // The refresh runs asynchronously in scope, so the cart sheet can appear before
                // the badge has its new value.
                refreshCartCount(scope, cartItemCount)
                cartSheetVisible.value = true
            }
        }
        HomeTabKind.Active -> activeTabOpen.value = true
        HomeTabKind.Map -> mapRefreshKey.value = mapRefreshKey.value + 1
        else -> createSheetVisible.value = true
    }
}

/**
 * Trailing button per tab kind. Map adds one to mapRecenterKey. Feed and Shop open the search.
 * GroupBuy and Active raise their list flags (HomeScreen passes showGroupBuyOrderList and
 * showMyActiveJoins), but only when signed in; otherwise they ask for login.
 */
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
    // Pushes onto the group-buy stack. HomeScreen draws only the last entry, so the new page
    // covers earlier ones, and popGroupBuyRoute reveals them in reverse order. Entries are not
    // deduplicated: opening the same gpid twice stacks two pages.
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
    // Selects the first tab of the given kind; if no tab has that kind, nothing happens.
    // selectedTab holds the position in tabs, while the host callback gets the kind's legacy index
    // (its ordinal). The pager animation runs in scope, so selectedTab changes at once and the
    // page follows.
    val targetIndex = tabs.indexOfFirst { it.kind == kind }
    if (targetIndex < 0) return
    selectedTab.value = targetIndex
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
    // Works like selectTab for GroupBuy, but the detail route is pushed in the same coroutine
    // after animateScrollToPage returns. The product page therefore appears once the pager has
    // reached the group-buy tab. If the scope is cancelled during the scroll, no route is pushed.
    val targetIndex = tabs.indexOfFirst { it.kind == HomeTabKind.GroupBuy }
    if (targetIndex < 0) return
    selectedTab.value = targetIndex
    onTabChanged(legacyIndexForHomeTab(HomeTabKind.GroupBuy))
    scope.launch {
        pagerState.animateScrollToPage(targetIndex)
        openGroupBuyDetail(groupBuyStack, gpid)
    }
}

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
    // The fetch runs in scope, and nothing on screen changes until it returns. A response counts
    // only when isSuccess is true and the nested data is non-null; otherwise the warning is shown.
    // A thrown exception shows its own message, or the fallback text when the message is null.
    scope.launch {
        val result = runCatching { DalrorelApplication.apiService.fetchPostDetail(postId) }
        result.onSuccess { r ->
            val post = if (r.isSuccess) r.data?.data else null
            if (post != null) {
                // Only isVideo == 1 takes the video path; any other value opens the image detail.
                // A video opens as a one-item list, and the image view is forced off so only one
                // post view is up.
                if (post.isVideo == 1) {
                    // 视频帖：只播当前这条，索引从 0 开始
                    selectedVideoPosts.value = listOf(post)
                    selectedVideoIndex.value = 0
                    showVideoList.value = true
                    showImageDetail.value = false
                } else {
                    selectedPost.value = post
                    showImageDetail.value = true
                    showVideoList.value = false
                }
                // Either way the user detail is closed and its id dropped, so the post opens at
                // the top level rather than over a user page.
                showUserDetail.value = false
                selectedUserId.value = null
            } else {
                NotificationManager.showWarning("跳转失败", "帖子不存在或已删除")
            }
        }
        result.onFailure { e -> NotificationManager.showWarning("跳转失败", e.message ?: "帖子加载失败") }
    }
}

private fun SnapshotStateList<GroupBuyRoute>.popGroupBuyRoute() {
    // Removes the top route. On an empty stack it does nothing, so an extra back press leaves the
    // stack as it is.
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
    productDetailId: MutableState<String?>,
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
    // Each press closes exactly one layer: the first true branch wins, with upper layers listed
    // first. The branches mirror the terms of hasOpenLayer in HomeScreen, so whenever the
    // BackHandler is enabled some branch applies. HomeScreen passes isFromOrderList as
    // showContactSession, isFromGroupBuyOrderList as showGroupBuyContactSession and
    // isFromUserDetail as showPredictPanel, and the helpers called below use those values in those
    // roles.
    when {
        showMessageOverlay.value -> { showMessageOverlay.value = false }
        selectedMessageItem.value != null -> { selectedMessageItem.value = null }
        // Closing the cart also forgets the chosen cart ids and refreshes the badge, because items
        // may have changed inside the sheet.
        showCartSheet.value -> { showCartSheet.value = false; cartItems.value = emptyList(); refreshCartCount(scope, cartQty) }
        showCheckout.value -> { showCheckout.value = false; refreshCartCount(scope, cartQty) }
        // The shop and product layers close only when both the flag and the id are set. A raised
        // flag with a null id is skipped here, matching hasOpenLayer.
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
        // An order detail closes through handleOrderDetailBack, which may reopen the order list.
        // The next press then closes that list through the branch that follows.
        activeOrderId.value != null && showOrderDetail.value -> {
            handleOrderDetailBack(showContactSession, showOrderDetail, activeOrderId, showOrderList)
        }
        showOrderList.value -> { showOrderList.value = false }
        activeGroupBuyOrderId.value != null && showGroupBuyOrderDetail.value -> {
            handleGroupBuyOrderDetailBack(showGroupBuyContactSession, showGroupBuyOrderDetail, activeGroupBuyOrderId, showGroupBuyOrderList)
        }
        showGroupBuyOrderList.value -> { showGroupBuyOrderList.value = false }
        // Group-buy pages pop one route per press. currentGroupBuyRoute is the stack's last entry
        // as read when the press happened.
        currentGroupBuyRoute != null -> groupBuyRoutes.popGroupBuyRoute()
        showCouponList.value -> {
            showCouponList.value = false
            pickedCouponId.value = null
        }
        showTopicDetail.value -> {
            showTopicDetail.value = false
            selectedTopicId.value = null
        }
        // The user detail is tested before the video and image views because it is drawn above
        // them. Closing it may reopen a post view, which the next press then closes.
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
        // This branch also clears showSystemNotification along with showPanelC.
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

/**
 * Clamps index into tabs, stores it, reports the kind's legacy index and animates the pager. tabs
 * must not be empty, because coerceIn(0, -1) throws. Example: index 7 with five tabs becomes 4.
 * currentKind is only the getOrNull fallback, and after the clamp the lookup succeeds for any
 * non-empty list.
 */
private fun selectHomeTab(
    tabs: List<HomeTabSpec>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    legacyIndex: MutableState<Int>,
    pagerState: PagerState,
    index: Int
) {
    val safeIndex = index.coerceIn(0, tabs.lastIndex)
    legacyIndex.value = safeIndex
    onHomeTabSelected(legacyIndexForHomeTab(tabs.getOrNull(safeIndex)?.kind ?: currentKind))
    scope.launch { pagerState.animateScrollToPage(safeIndex) }
}

/**
 * Turns a finished drag into at most one tab step. Drags shorter than 36 px in either direction
 * are ignored. A leftward (negative) drag moves to the next tab and a rightward one to the
 * previous. Example: on tab 2, -50 px selects tab 3 and +20 px does nothing. On the last tab, a
 * leftward drag clamps to the same index and returns early, so no callback fires.
 */
private fun swipeHomeTabFromSelector(
    tabs: List<HomeTabSpec>,
    legacyIndex: MutableState<Int>,
    currentKind: HomeTabKind,
    onHomeTabSelected: (Int) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    pagerState: PagerState,
    dragDistancePx: Float
) {
    if (tabs.isEmpty() || abs(dragDistancePx) < 36f) return
    val delta = if (dragDistancePx < 0f) 1 else -1
    val targetIndex = (legacyIndex.value + delta).coerceIn(0, tabs.lastIndex)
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

/**
 * A tab tap. Out-of-range indices are clamped in selectHomeTab rather than here.
 */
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

/**
 * The parameter names do not describe what the callee does with them. In order, they fill
 * handleHomeLeadingAction's cartItemCount, cartSheetVisible, activeTabOpen, mapRefreshKey and
 * createSheetVisible slots.
 */
private fun onHomeLeadingAction(
    kind: HomeTabKind,
    scope: kotlinx.coroutines.CoroutineScope,
    showSidebar: MutableState<Int>,
    showMyFollows: MutableState<Boolean>,
    showSearchPanel: MutableState<Boolean>,
    showLogin: MutableState<Long>,
    showTopicHint: MutableState<Boolean>
) {
    handleHomeLeadingAction(kind, scope, showSidebar, showMyFollows, showSearchPanel, showLogin, showTopicHint)
}

/**
 * As with onHomeLeadingAction, the arguments fill handleHomeTrailingAction's mapRecenterKey,
 * groupBuySheetVisible, activeFilterVisible and searchVisible slots, in that order.
 */
private fun onHomeTrailingAction(
    kind: HomeTabKind,
    selectedTopicId: MutableState<Long>,
    showSearchPanel: MutableState<Boolean>,
    showCartSheet: MutableState<Boolean>,
    showSystemNotification: MutableState<Boolean>
) {
    handleHomeTrailingAction(kind, selectedTopicId, showSearchPanel, showCartSheet, showSystemNotification)
}

// Content of one home pager page, picked by the kind of the tab at [pageIndex]. The map page's filters and
// place search open from the top bar's two map buttons ([mapRefreshKey], [mapRecenterKey]).
@Composable
private fun PagerScope.HomePagerPage(
    tabs: List<HomeTabSpec>,
    nearby: NearbyViewModel,
    mapRefreshKey: MutableState<Long>,
    mapRecenterKey: MutableState<Long>,
    feed: FeedViewModel,
    feedListState: LazyStaggeredGridState,
    selectedTab: MutableState<Int>,
    openTab: (Int) -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
    openedMessage: MutableState<UnifiedMessageItem?>,
    groupBuyRoutes: SnapshotStateList<GroupBuyRoute>,
    selectedPost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    selectedVideoPosts: MutableState<List<Post>>,
    selectedVideoIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    wrapPostId: MutableState<Int?>,
    showWrapDetail: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showUserDetail: MutableState<Boolean>,
    selectedActiveId: MutableState<Long?>,
    showActiveDetail: MutableState<Boolean>,
    selectedProductId: MutableState<String?>,
    showProductDetail: MutableState<Boolean>,
    selectedPlanId: MutableState<Long?>,
    showPlanDetail: MutableState<Boolean>,
    showOrderList: MutableState<Boolean>,
    pageIndex: Int,
) {
    // Each pager page is built from its own index, not from the selected tab. An index outside
    // tabs draws nothing.
    when (tabs.getOrNull(pageIndex)?.kind) {
        HomeTabKind.Map -> {
            // MAP page; no page of the app asks to focus a vehicle yet.
            VehicleMapHomeScreen(nearby, { message: UnifiedMessageItem -> openedMessage.value = message }, null, 0, mapRefreshKey.value, mapRecenterKey.value)
        }
        HomeTabKind.Active -> {
            // ACTIVITY page; shouldLoadData compares the selected tab's kind, not this page's kind.
            ActiveListScreen(
                shouldLoadData = tabs.getOrNull(selectedTab.value)?.kind == HomeTabKind.Active,
                onTripClick = { plan: TripPlanSummary -> onPageTripPlanClick(selectedPlanId, showPlanDetail, plan) },
                onActiveClick = { item: ActiveListItem -> selectedActiveId.value = item.aid; showActiveDetail.value = true },
            )
        }
        HomeTabKind.GroupBuy -> {
            // GROUP-BUY page: a product opens its detail, a merchant its page, on the group-buy stack.
            GroupBuyPage({ id -> onGroupBuyDetailClick(groupBuyRoutes, id) }, { id -> onGroupBuyMerchantClick(groupBuyRoutes, id) })
        }
        HomeTabKind.Shop -> {
            // SHOP page: a product opens its detail, 我的订单 the order list; the cart opens from the selector's cart button.
            val shop: ShopViewModel = viewModel()
            // The third positional callback switches the pager to the Feed tab; the other unnamed
            // callbacks do nothing here. A product opens through onPageProductClick, which also
            // closes any activity, image or video view, and the order list opens through
            // onPageOpenOrderList.
            ShopScreen(
                shop,
                { itemId: String -> onPageProductClick(selectedProductId, showProductDetail, selectedActiveId, showActiveDetail, showImageDetail, showVideoList, itemId) },
                {},
                { switchHomeTab(tabs, openTab, scope, selectedTab, pagerState, HomeTabKind.Feed) },
                {},
                true,
                onOpenOrderList = { onPageOpenOrderList(showOrderList) },
            )
        }
        HomeTabKind.Feed -> {
            // The feed callbacks as wired: onCommentClick selects the Map tab,
            // onPinnedProductClick the Active tab, onDismissPinnedActivity opens a user detail for
            // the given id, onUserClick opens a trip plan by id, and onTagClick opens a group-buy
            // product. onPostDetail goes to the wrap detail. None of them sets isFromUserDetail,
            // so back from what they open returns to the tabs.
            FeedScreen(
                model = feed,
                state = feedListState,
                onPostClick = { post -> onImagePostClick(selectedPost, showImageDetail, showVideoList, post) },
                onVideoPlay = { posts, index -> onVideoListClick(selectedVideoPosts, selectedVideoIndex, showVideoList, showImageDetail, posts, index) },
                onPostDetail = { post -> onWrapPostClick(wrapPostId, showWrapDetail, showImageDetail, showVideoList, post) },
                onSearchClick = { showSearch.value = true },
                onCommentClick = { onPageSelectMapTab(tabs, openTab, scope, selectedTab, pagerState) },
                onDismissPinnedActivity = { userId: Long -> selectedUserId.value = userId; showUserDetail.value = true },
                onPinnedProductClick = { onPageSelectActiveTab(tabs, openTab, scope, selectedTab, pagerState) },
                onActivityClick = { activityId -> onPageActivityClick(selectedActiveId, showActiveDetail, selectedProductId, showProductDetail, showImageDetail, showVideoList, activityId) },
                onProductIdClick = { productId -> onPageProductClick(selectedProductId, showProductDetail, selectedActiveId, showActiveDetail, showImageDetail, showVideoList, productId) },
                onTagClick = { gpid -> onPageOpenGroupBuyProductDetail(tabs, openTab, scope, selectedTab, pagerState, groupBuyRoutes, gpid) },
                onMessageItemClick = { message -> onPageMessageItemClick(openedMessage, message) },
                onUserClick = { planId -> onPageTripPlanIdClick(selectedPlanId, showPlanDetail, planId) },
            )
        }
        null -> Unit
    }
}

// ── Nearby page ─────────────────────────────────────────────────────────────

@Composable
private fun NearbyPage() {
    // Static text only: no view model, no data and no callbacks.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            "附近",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = ThemeColor.font
        )
        Text(
            "附近的特友用户",
            fontSize = 14.sp,
            color = ThemeColor.fontSecondary
        )
    }
}

// ── GroupBuy page ───────────────────────────────────────────────────────────

@Composable
private fun GroupBuyPage(
    onOpenDetail: (Int) -> Unit,
    onCreate: (Int) -> Unit
) {
    // Passes both callbacks straight through. HomePagerPage supplies its merchant opener for the
    // parameter named onCreate here.
    GroupBuyHomeScreen(onOpenDetail, onCreate)
}

// ── Feed page（推荐信息流）───────────────────────────────────────────────────

@Composable
private fun FeedPage() {
    // Created with remember, not viewModel(). This FeedViewModel belongs to the composition and is
    // made again each time FeedPage enters composition, separately from HomeScreen's
    // feedViewModel.
    val vm = remember { FeedViewModel() }
    val posts by vm.posts.collectAsState()
    val isRefreshing by vm.isRefreshing.collectAsState()
    val hasMore by vm.hasMore.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp)
        ) {
            // 瀑布流两列布局（按奇偶下标分列）
            val leftCol  = posts.filterIndexed { i, _ -> i % 2 == 0 }
            val rightCol = posts.filterIndexed { i, _ -> i % 2 == 1 }
            // Example: 5 posts split into left [0, 2, 4] and right [1, 3]. rowCount is 3, and row
            // 2 has no right post, so its right Box stays empty.
            val rowCount = maxOf(leftCol.size, rightCol.size)

            items(count = rowCount) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = Space.xs.dp, end = Space.xs.dp, bottom = Space.xs.dp),
                    horizontalArrangement = Arrangement.spacedBy(Space.xs.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        leftCol.getOrNull(row)?.let { PostCard(it) }
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        rightCol.getOrNull(row)?.let { PostCard(it) }
                    }
                }
            }

            // 加载更多
            if (hasMore && !isRefreshing) {
                // The spinner only shows that more pages may come; nothing in this item calls
                // loadMore.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Space.md.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            // 到底提示
            if (!hasMore && posts.isNotEmpty()) {
                // Needs at least one post. An empty feed with no more pages shows neither the
                // spinner nor this marker.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(Space.md.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("没有更多了", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws one row of a two-column feed and asks for the next page when it is the last row. A missing
 * post on either side becomes a weighted spacer, so the other card keeps half the width.
 */
@Composable
private fun LazyItemScope.feedItem(
    index: Int,
    rowCount: Int,
    leftColumn: List<Post>,
    rightColumn: List<Post>,
    hasMore: State<Boolean>,
    viewModel: FeedViewModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 左列
        if (index < leftColumn.size) {
            PostCard(
                post = leftColumn[index],
                onClick = {
                    println("点击帖子: ${leftColumn[index].id}")
                },
                modifier = Modifier.weight(1f)
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // 右列
        if (index < rightColumn.size) {
            PostCard(
                post = rightColumn[index],
                onClick = {
                    println("点击帖子: ${rightColumn[index].id}")
                },
                modifier = Modifier.weight(1f)
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
    }

    // 显示到最后一行且还有更多时加载下一页
    if (index == rowCount - 1 && hasMore.value) {
        // LaunchedEffect(Unit) runs once each time this last row enters composition, not on every
        // recomposition. Scrolling the row out and back in asks again. hasMore is read through
        // State, so the check uses the latest value.
        LaunchedEffect(Unit) {
            viewModel.loadMore()
        }
    }
}

/**
 * 商城页面
 */
@Composable
private fun ShopPage() {
    // Static text only, with no view model or callbacks.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColor.bg)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "商城",
            color = ThemeColor.font,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "特友商城",
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
    }
}

// ── Sheets of the home routes ──────────────────────────────────────────────

private fun dismissWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  showWheelCustomizationSheet.value = false
}

@Composable
private fun ColumnScope.HomeAccessoriesSheet(
  showAccessories: MutableState<Boolean>,
  showWheelCustomizationSheet: MutableState<Boolean>
) {
  // The wheels link lowers the accessories flag before raising the wheel flag, so on this path the
  // two modal sheets are not requested together.
  AccessoriesScreen(
    onBack = { showAccessories.value = false },
    onNavigateToWheels = {
      showAccessories.value = false
      showWheelCustomizationSheet.value = true
    }
  )
}

@Composable
private fun ColumnScope.HomeWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  // Back here and onDismissRequest in HomeScreen do the same thing: they lower the same flag.
  WheelCustomizationScreen(
    null,
    onBack = { showWheelCustomizationSheet.value = false }
  )
}

private fun dismissLockChimeSheet(showLockChimeCreationSheet: MutableState<Boolean>) {
  showLockChimeCreationSheet.value = false
}

@Composable
private fun ColumnScope.HomeLockChimeSheet(
  showLockChimeCreationSheet: MutableState<Boolean>
) {
  // Both create and back only close the sheet; nothing is passed back to HomeScreen.
  LockChimeCreationScreen(
    onBack = { showLockChimeCreationSheet.value = false },
    onCreate = { showLockChimeCreationSheet.value = false }
  )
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
    val index = tabs.indexOfFirst { it.kind == target }
    if (index < 0) return
    selectedTab.value = index
    // openTab receives the position in tabs, whereas selectTab reports the legacy index from
    // legacyIndexForHomeTab to the same host callback.
    openTab(index)
    scope.launch { pagerState.animateScrollToPage(index) }
}

// The small event handlers that the home screen wires to its controls: they set state flags,
// select tabs and open details.
internal fun onPageMessageClick(
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    item: UnifiedMessageItem,
) {
    // Selecting a message is enough to open it, because HomeScreen draws ChatDetailScreen whenever
    // selectedMessageItem is non-null. onPageMessageItemClick and onMessageClick below write the
    // same state.
    setSelectedMessage(selectedMessageState, item)
}

/**
 * Unlike openGroupBuyProductDetail, these two do not switch tabs: the route's page is drawn over
 * whichever tab is showing.
 */
internal fun onGroupBuyDetailClick(activeGroupBuys: SnapshotStateList<GroupBuyRoute>, groupBuyId: Int) {
    openGroupBuyDetail(activeGroupBuys, groupBuyId)
    println("🛍️ [HomeScreen] 打开团购详情: $groupBuyId")
}

internal fun onGroupBuyMerchantClick(activeGroupBuys: SnapshotStateList<GroupBuyRoute>, merchantId: Int) {
    openGroupBuyMerchant(activeGroupBuys, merchantId)
    println("🏪 [HomeScreen] 打开团购商家: $merchantId")
}

/**
 * Opening an image post sets showImageDetail and clears showVideoList, so the image view and the
 * video list are never both shown from here.
 */
internal fun onImagePostClick(
    selectedPostState: MutableState<Post?>,
    showImageDetailState: MutableState<Boolean>,
    showVideoListState: MutableState<Boolean>,
    post: Post,
) {
    println("📱 [HomeScreen] 收到图文帖子点击，postId: ${post.id}")
    setSelectedPost(selectedPostState, post)
    setShowImageDetail(showImageDetailState, true)
    setShowVideoList(showVideoListState, false)
    println("🖼️ [HomeScreen] 准备打开图文详情，selectedPost: ${selectedPost(selectedPostState) != null}")
}

/**
 * The mirror of onImagePostClick: showVideoList goes on and showImageDetail goes off.
 */
internal fun onVideoListClick(
    videoPostsState: MutableState<List<Post>>,
    videoIndexState: MutableState<Int>,
    showVideoListState: MutableState<Boolean>,
    showImageDetailState: MutableState<Boolean>,
    videoPosts: List<Post>,
    index: Int,
) {
    println("📱 [HomeScreen] 收到视频列表点击，视频数: ${videoPosts.size}, 索引: $index")
    setVideoPosts(videoPostsState, videoPosts)
    // The index is stored as given, with no range check. VideoListScreen receives it as
    // initialIndex.
    setVideoIndex(videoIndexState, index)
    setShowVideoList(showVideoListState, true)
    setShowImageDetail(showImageDetailState, false)
    println("🎬 [HomeScreen] 准备打开视频列表")
}

/**
 * Opening a wrapped post turns showWrapDetail on and both showImageDetail and showVideoList off.
 */
internal fun onWrapPostClick(
    postIndexState: MutableState<Int?>,
    showWrapDetailState: MutableState<Boolean>,
    showImageDetailState: MutableState<Boolean>,
    showVideoListState: MutableState<Boolean>,
    post: Post,
) {
    // Falls back to the post id when the post has no wrap id.
    setPostIndex(postIndexState, post.wrapId ?: post.id.toInt())
    writeShowWrapDetail(showWrapDetailState, true)
    setShowImageDetail(showImageDetailState, false)
    setShowVideoList(showVideoListState, false)
}

/**
 * Numbered flag setters. Each raises or clears one boolean and touches nothing else.
 */
internal fun onPageShowFlag165(flag165State: MutableState<Boolean>) {
    writeFlag165(flag165State, true)
}

internal fun onPageShowFlag174(flag174State: MutableState<Boolean>) {
    writeFlag174(flag174State, true)
}

internal fun onPageShowFlag177(flag177State: MutableState<Boolean>) {
    writeFlag177(flag177State, true)
}

/**
 * Both flag144 openers raise flag144. They differ only in the value written to flag147 first: true
 * here, false in the next function.
 */
internal fun onPageShowFlag144WithFlag147(
    flag147State: MutableState<Boolean>,
    flag144State: MutableState<Boolean>,
) {
    writeFlag147(flag147State, true)
    writeFlag144(flag144State, true)
}

internal fun onPageShowFlag144WithoutFlag147(
    flag147State: MutableState<Boolean>,
    flag144State: MutableState<Boolean>,
) {
    writeFlag147(flag147State, false)
    writeFlag144(flag144State, true)
}

internal fun onPageShowFlag171(flag171State: MutableState<Boolean>) {
    writeFlag171(flag171State, true)
}

internal fun onPageShowFlag168(flag168State: MutableState<Boolean>) {
    writeFlag168(flag168State, true)
}

internal fun onPageSelectMapTab(
    tabs: List<HomeTabSpec>,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
) {
    // Selects the map tab through selectTab, so the host callback gets the Map kind's legacy
    // index. Nothing happens if no Map tab exists.
    selectTab(tabs, onTabSelected, scope, selectedTabState, pagerState, HomeTabKind.Map)
}

internal fun onPageSelectActiveTab(
    tabs: List<HomeTabSpec>,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
) {
    selectTab(tabs, onTabSelected, scope, selectedTabState, pagerState, HomeTabKind.Active)
}

internal fun onPageShowFlag80(flag80State: MutableState<Boolean>) {
    writeFlag80(flag80State, true)
}

/**
 * Same state changes as onGroupBuyClick: the id is stored before showUserDetail is raised, and
 * isFromUserDetail is cleared.
 */
internal fun onPageGroupBuyClick(
    selectedUserIdState: MutableState<Long?>,
    showUserDetailState: MutableState<Boolean>,
    isFromUserDetailState: MutableState<Boolean>,
    id: Long,
) {
    setSelectedUserId(selectedUserIdState, id)
    setShowUserDetail(showUserDetailState, true)
    setIsFromUserDetail(isFromUserDetailState, false)
}

internal fun onPageOpenPostDetail(
    scope: CoroutineScope,
    selectedVideoPosts: MutableState<List<Post>>,
    selectedVideoIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    showImageDetail: MutableState<Boolean>,
    selectedPost: MutableState<Post?>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    postId: Long,
) {
    openPostDetail(scope, selectedVideoPosts, selectedVideoIndex, showVideoList, showImageDetail, selectedPost, showUserDetail, selectedUserId, postId)
}

internal fun onPageOpenGroupBuyHome(
    tabs: List<HomeTabSpec>,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
) {
    openGroupBuyHome(tabs, onTabSelected, scope, selectedTabState, pagerState)
}

/**
 * Opening an activity clears productIdState and showProductDetail, so only one of activity detail
 * and product detail is active. It also closes the image and video views.
 */
internal fun onPageActivityClick(
    selectedActiveIdState: MutableState<Long?>,
    showActiveDetailState: MutableState<Boolean>,
    productIdState: MutableState<String?>,
    showProductDetailState: MutableState<Boolean>,
    showImageDetailState: MutableState<Boolean>,
    showVideoListState: MutableState<Boolean>,
    activityId: Long,
) {
    setSelectedActiveId(selectedActiveIdState, activityId)
    writeShowActiveDetail(showActiveDetailState, true)
    setProductId(productIdState, null)
    writeShowProductDetail(showProductDetailState, false)
    setShowImageDetail(showImageDetailState, false)
    setShowVideoList(showVideoListState, false)
}

/**
 * The counterpart of onPageActivityClick: the product is selected and the activity id and
 * showActiveDetail are cleared.
 */
internal fun onPageProductClick(
    productIdState: MutableState<String?>,
    showProductDetailState: MutableState<Boolean>,
    selectedActiveIdState: MutableState<Long?>,
    showActiveDetailState: MutableState<Boolean>,
    showImageDetailState: MutableState<Boolean>,
    showVideoListState: MutableState<Boolean>,
    productId: String,
) {
    setProductId(productIdState, productId)
    writeShowProductDetail(showProductDetailState, true)
    setSelectedActiveId(selectedActiveIdState, null)
    writeShowActiveDetail(showActiveDetailState, false)
    setShowImageDetail(showImageDetailState, false)
    setShowVideoList(showVideoListState, false)
}

internal fun onPageOpenGroupBuyProductDetail(
    tabs: List<HomeTabSpec>,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
    activeGroupBuys: SnapshotStateList<GroupBuyRoute>,
    productId: Int,
) {
    openGroupBuyProductDetail(tabs, onTabSelected, scope, selectedTabState, pagerState, activeGroupBuys, productId)
}

internal fun onPageMessageItemClick(
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    item: UnifiedMessageItem,
) {
    setSelectedMessage(selectedMessageState, item)
}

/**
 * Opening by id and opening by summary lead to the same state. The plan detail is drawn only for a
 * non-null id, and both functions provide one.
 */
internal fun onPageTripPlanIdClick(
    selectedPlanIdState: MutableState<Long?>,
    showPlanDetailState: MutableState<Boolean>,
    planId: Long,
) {
    setSelectedPlanId(selectedPlanIdState, planId)
    writeShowPlanDetail(showPlanDetailState, true)
}

internal fun onPageTripPlanClick(
    selectedPlanIdState: MutableState<Long?>,
    showPlanDetailState: MutableState<Boolean>,
    plan: TripPlanSummary,
) {
    setSelectedPlanId(selectedPlanIdState, plan.id)
    writeShowPlanDetail(showPlanDetailState, true)
}

/**
 * When aid is zero or negative, nothing changes, so the current selection and showActiveDetail
 * stay as they are.
 */
internal fun onPageActiveItemClick(
    selectedActiveIdState: MutableState<Long?>,
    showActiveDetailState: MutableState<Boolean>,
    activity: ActiveListItem,
) {
    // Items without a valid activity id are ignored.
    if (activity.aid > 0L) {
        setSelectedActiveId(selectedActiveIdState, activity.aid)
        writeShowActiveDetail(showActiveDetailState, true)
    }
}

/**
 * Unlike onPageProductClick, this leaves the activity selection and the showImageDetail and
 * showVideoList views untouched.
 */
internal fun onPageProductDetailClick(
    productIdState: MutableState<String?>,
    showProductDetailState: MutableState<Boolean>,
    productId: String,
) {
    setProductId(productIdState, productId)
    writeShowProductDetail(showProductDetailState, true)
    println("🛍️ [HomeScreen] 打开商品详情: $productId")
}

internal fun onPageShowFlag144(flag144State: MutableState<Boolean>) {
    writeFlag144(flag144State, true)
}

internal fun onPageSelectGroupBuyTab(
    tabs: List<HomeTabSpec>,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
) {
    selectTab(tabs, onTabSelected, scope, selectedTabState, pagerState, HomeTabKind.GroupBuy)
}

/**
 * HomeScreen draws OrderListScreen while this flag is up. onOrderListOpen lowers it when an order
 * is picked.
 */
internal fun onPageOpenOrderList(showOrderListState: MutableState<Boolean>) {
    setShowOrderList(showOrderListState, true)
    println("📋 [HomeScreen] 打开订单列表")
}

/**
 * Inside this function, the name onTabSelected refers to the (Int) -> Unit parameter, which
 * shadows the function itself. The call below passes that callback on.
 */
internal fun onTabSelected(
    tabs: List<HomeTabSpec>,
    kind: HomeTabKind,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    selectedTabState: MutableState<Int>,
    pagerState: PagerState,
    index: Int,
) {
    selectHomeTab(tabs, kind, onTabSelected, scope, selectedTabState, pagerState, index)
}

internal fun onTabSwipe(
    tabs: List<HomeTabSpec>,
    selectedTabState: MutableState<Int>,
    kind: HomeTabKind,
    onTabSelected: (Int) -> Unit,
    scope: CoroutineScope,
    pagerState: PagerState,
    offset: Float,
) {
    // offset is the drag's total horizontal distance in pixels, as reported by the selector's
    // onDragEnd.
    swipeHomeTabFromSelector(tabs, selectedTabState, kind, onTabSelected, scope, pagerState, offset)
}

/**
 * HomeScreen wires this to the leading button with showPublicTrips in the showPublicTripsState
 * slot, so on the Active tab the button opens the public trip plans.
 */
internal fun onLeadingAction(
    kind: HomeTabKind,
    scope: CoroutineScope,
    cartCountState: MutableState<Int>,
    showCartSheetState: MutableState<Boolean>,
    showPublicTripsState: MutableState<Boolean>,
    mapRefreshKeyState: MutableState<Long>,
    showCreateSheetState: MutableState<Boolean>,
) {
    handleHomeLeadingAction(kind, scope, cartCountState, showCartSheetState, showPublicTripsState, mapRefreshKeyState, showCreateSheetState)
}

/**
 * Wired with showGroupBuyOrderList and showMyActiveJoins, so on those tabs the trailing button
 * opens the group-buy order list or the joined activities.
 */
internal fun onTrailingAction(
    kind: HomeTabKind,
    mapRecenterKeyState: MutableState<Long>,
    showGroupBuyOrderListState: MutableState<Boolean>,
    showMyActiveJoinsState: MutableState<Boolean>,
    showSearchState: MutableState<Boolean>,
) {
    handleHomeTrailingAction(kind, mapRecenterKeyState, showGroupBuyOrderListState, showMyActiveJoinsState, showSearchState)
}

internal fun onDismissFlag141(flag141State: MutableState<Boolean>) {
    writeFlag141(flag141State, false)
}

internal fun onMessageClick(
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    item: UnifiedMessageItem,
) {
    setSelectedMessage(selectedMessageState, item)
}

/**
 * Clears both flags together, undoing either of the two flag144 openers.
 */
internal fun onDismissFlag144(
    flag144State: MutableState<Boolean>,
    flag147State: MutableState<Boolean>,
) {
    writeFlag144(flag144State, false)
    writeFlag147(flag147State, false)
}

/**
 * Despite the name, it opens a user detail for id. isFromUserDetail is reset, so back from that
 * user closes it instead of looking for a post to return to.
 */
internal fun onGroupBuyClick(
    selectedUserIdState: MutableState<Long?>,
    showUserDetailState: MutableState<Boolean>,
    isFromUserDetailState: MutableState<Boolean>,
    id: Long,
) {
    setSelectedUserId(selectedUserIdState, id)
    setShowUserDetail(showUserDetailState, true)
    setIsFromUserDetail(isFromUserDetailState, false)
}

internal fun onDismissFlag150(flag150State: MutableState<Boolean>) {
    writeFlag150(flag150State, false)
}

/**
 * Same writes as onGroupBuyClick, and it also lowers flag150.
 */
internal fun onFlag150GroupBuyClick(
    selectedUserIdState: MutableState<Long?>,
    showUserDetailState: MutableState<Boolean>,
    isFromUserDetailState: MutableState<Boolean>,
    flag150State: MutableState<Boolean>,
    id: Long,
) {
    setSelectedUserId(selectedUserIdState, id)
    setShowUserDetail(showUserDetailState, true)
    setIsFromUserDetail(isFromUserDetailState, false)
    writeFlag150(flag150State, false)
}

internal fun onFlag150MessageClick(
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    flag150State: MutableState<Boolean>,
    item: UnifiedMessageItem,
) {
    setSelectedMessage(selectedMessageState, item)
    writeFlag150(flag150State, false)
}

/**
 * pendingProductIdState is cleared with showSearch, so a dismissed search view leaves no product
 * pending.
 */
internal fun onDismissSearch(
    showSearchState: MutableState<Boolean>,
    pendingProductIdState: MutableState<String?>,
) {
    setShowSearch(showSearchState, false)
    setPendingProductId(pendingProductIdState, null)
}

/**
 * Every exit from the search view clears pendingProductIdState as well as showSearch, whether it
 * ends in a post, a video list, a user or a product.
 */
internal fun onSearchPostClick(
    selectedPostState: MutableState<Post?>,
    showImageDetailState: MutableState<Boolean>,
    showSearchState: MutableState<Boolean>,
    pendingProductIdState: MutableState<String?>,
    post: Post,
) {
    // Unlike onImagePostClick, showVideoList is not cleared on this path.
    setSelectedPost(selectedPostState, post)
    setShowImageDetail(showImageDetailState, true)
    setShowSearch(showSearchState, false)
    setPendingProductId(pendingProductIdState, null)
}

/**
 * Unlike onVideoListClick, showImageDetail is not cleared on this path.
 */
internal fun onSearchVideoListClick(
    videoPostsState: MutableState<List<Post>>,
    videoIndexState: MutableState<Int>,
    showVideoListState: MutableState<Boolean>,
    showSearchState: MutableState<Boolean>,
    pendingProductIdState: MutableState<String?>,
    videoPosts: List<Post>,
    index: Int,
) {
    setVideoPosts(videoPostsState, videoPosts)
    setVideoIndex(videoIndexState, index)
    setShowVideoList(showVideoListState, true)
    setShowSearch(showSearchState, false)
    setPendingProductId(pendingProductIdState, null)
}

internal fun onSearchUserClick(
    selectedUserIdState: MutableState<Long?>,
    showUserDetailState: MutableState<Boolean>,
    isFromUserDetailState: MutableState<Boolean>,
    showSearchState: MutableState<Boolean>,
    pendingProductIdState: MutableState<String?>,
    id: Long,
) {
    // isFromUserDetail is reset, so back from a user opened from search closes the user detail and
    // lands on the tabs.
    setSelectedUserId(selectedUserIdState, id)
    setShowUserDetail(showUserDetailState, true)
    setIsFromUserDetail(isFromUserDetailState, false)
    setShowSearch(showSearchState, false)
    setPendingProductId(pendingProductIdState, null)
}

internal fun onSearchProductClick(
    productIdState: MutableState<String?>,
    showProductDetailState: MutableState<Boolean>,
    showSearchState: MutableState<Boolean>,
    pendingProductIdState: MutableState<String?>,
    productId: String,
) {
    setProductId(productIdState, productId)
    writeShowProductDetail(showProductDetailState, true)
    setShowSearch(showSearchState, false)
    setPendingProductId(pendingProductIdState, null)
}

internal fun onDismissFlag165(flag165State: MutableState<Boolean>) {
    writeFlag165(flag165State, false)
}

internal fun onDismissFlag168(flag168State: MutableState<Boolean>) {
    writeFlag168(flag168State, false)
}

/**
 * Reorders its arguments into handleUserDetailBack's order. handleUserDetailBackFromOverlay below
 * does the same.
 */
private fun handleUserDetailBackFromMain(
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    videoPosts: MutableState<List<Post>>,
    isFromUserDetail: MutableState<Boolean>,
    showVideoList: MutableState<Boolean>,
    imagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>
) {
    handleUserDetailBack(isFromUserDetail, showUserDetail, imagePost, showImageDetail, videoPosts, showVideoList, selectedUserId)
}

/**
 * HomeScreen passes isFromUserDetail as showPostDetail, so setting it marks that the post came
 * from a user detail. handleImageBack and handleVideoBack then reopen that user detail, whose
 * selectedUserId is kept. A video opens as a one-item list at index 0, and an image as the
 * selected post.
 */
private fun handleUserDetailPostClickInHome(
    post: Post,
    showPostDetail: MutableState<Boolean>,
    videoPosts: MutableState<List<Post>>,
    videoInitialIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    imagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>
) {
    println("👆 [HomeScreen] 用户详情页中点击帖子: ${post.id}, 类型: ${if (post.isVideo == 1) "视频" else "图文"}")
    println("📊 [HomeScreen] 帖子数据: videoUrl=${post.videoUrl}, coverImage=${post.coverImage}")
    // Open the post detail first, then close the user detail
    showPostDetail.value = true
    showUserDetail.value = false

    if (post.isVideo == 1) {
        videoPosts.value = listOf(post)
        videoInitialIndex.value = 0
        showVideoList.value = true
        println("🎬 [HomeScreen] 准备打开视频详情（从用户详情页），postId=${post.id}")
    } else {
        imagePost.value = post
        showImageDetail.value = true
        println("🖼\uFE0F [HomeScreen] 准备打开图文详情（从用户详情页），postId=${post.id}")
    }
}

/**
 * Marks the origin the same way as for a single post, but shows the whole list from the user
 * detail starting at initialIndex (for example 6 posts from index 3).
 */
private fun handleUserDetailVideoListOpenInHome(
    posts: List<Post>,
    initialIndex: Int,
    showPostDetail: MutableState<Boolean>,
    videoPosts: MutableState<List<Post>>,
    videoInitialIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>
) {
    println("🎬 [HomeScreen] 用户详情页打开视频流: count=${posts.size}, initialIndex=$initialIndex")
    showPostDetail.value = true
    showUserDetail.value = false // 关闭用户详情，进入视频流
    videoPosts.value = posts
    videoInitialIndex.value = initialIndex
    showVideoList.value = true
}

/**
 * Here showPostDetail also receives isFromUserDetail, so the flag is cleared along with every
 * view. Closing the chat therefore returns to the tabs, not to the user detail.
 */
private fun handleUserDetailMessageClickInHome(
    item: UnifiedMessageItem,
    showUserDetail: MutableState<Boolean>,
    selectedUserIdFromHome: MutableState<Long?>,
    showImageDetail: MutableState<Boolean>,
    showVideoList: MutableState<Boolean>,
    showPostDetail: MutableState<Boolean>,
    selectedMessage: MutableState<UnifiedMessageItem?>
) {
    // Clear the user and post detail stack before showing the message
    showUserDetail.value = false
    selectedUserIdFromHome.value = null
    showImageDetail.value = false
    showVideoList.value = false
    showPostDetail.value = false

    selectedMessage.value = item
}

/**
 * Reorders its arguments into handleVideoBack's order. At the call site, showPostDetail holds
 * isFromUserDetail.
 */
private fun onVideoDetailBack(
    showVideoList: MutableState<Boolean>,
    showPostDetail: MutableState<Boolean>,
    videoPosts: MutableState<List<Post>>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showImageDetail: MutableState<Boolean>
) {
    handleVideoBack(showPostDetail, showVideoList, videoPosts, showUserDetail, selectedUserId, showImageDetail)
}

/**
 * Opens a user detail over the video list without closing it. showVideoList stays true and
 * isFromUserDetail (the showPostDetail slot) is set, so back from the user returns to the video,
 * which stays composed under the user page. The image view is turned off.
 */
private fun openUserDetailFromVideo(
    userId: Long,
    showVideoList: MutableState<Boolean>,
    showImageDetail: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showPostDetail: MutableState<Boolean>
) {
    println(
        "👤 [HomeScreen] 视频详情页点击用户，userId=$userId, before: showVideoList=${showVideoList.value}, showImageDetail=" +
            "${showImageDetail.value}, showUserDetail=${showUserDetail.value}, selectedUserId=${selectedUserId.value}"
    )
    showPostDetail.value = true
    selectedUserId.value = userId
    showVideoList.value = true
    showImageDetail.value = false
    showUserDetail.value = true
    println(
        "👤 [HomeScreen] 用户详情覆盖显示（从视频详情打开）, after: showVideoList=${showVideoList.value}, showImageDetail=" +
            "${showImageDetail.value}, showUserDetail=${showUserDetail.value}, selectedUserId=${selectedUserId.value}"
    )
}

/**
 * The search opens while the video list stays up. SearchScreen is drawn later in HomeScreen's Box,
 * so it covers the video.
 */
private fun onVideoHashtagClick(
    initialSearchQuery: MutableState<String>,
    showSearchSheet: MutableState<Boolean>,
    query: String
) {
    openHashtagSearch(initialSearchQuery, showSearchSheet, query)
}

/**
 * Reorders its arguments into handleImageBack's order. At the call site, showPostDetail holds
 * isFromUserDetail.
 */
private fun onImageDetailBack(
    showImageDetail: MutableState<Boolean>,
    showPostDetail: MutableState<Boolean>,
    imagePost: MutableState<Post?>,
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showVideoList: MutableState<Boolean>
) {
    handleImageBack(showPostDetail, showImageDetail, imagePost, showUserDetail, selectedUserId, showVideoList)
}

/**
 * Leaves the image detail up and marks isFromUserDetail through the showPostDetail slot, so back
 * from the user detail returns to the image underneath.
 */
private fun openUserDetailFromImage(
    userId: Long,
    showPostDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    showUserDetail: MutableState<Boolean>
) {
    println("👤 [HomeScreen] 图文详情页点击用户，userId=$userId")
    showPostDetail.value = true
    selectedUserId.value = userId
    showUserDetail.value = true
    println("👤 [HomeScreen] 用户详情覆盖显示（从图文详情打开）")
}

private fun onImageHashtagClick(
    initialSearchQuery: MutableState<String>,
    showSearchSheet: MutableState<Boolean>,
    query: String
) {
    openHashtagSearch(initialSearchQuery, showSearchSheet, query)
}

/**
 * Same reorder as handleUserDetailBackFromMain. The overlay variants below write the same states
 * as their InHome counterparts, without the log lines.
 */
private fun handleUserDetailBackFromOverlay(
    showUserDetail: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>,
    videoPosts: MutableState<List<Post>>,
    isFromUserDetail: MutableState<Boolean>,
    showVideoList: MutableState<Boolean>,
    imagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>
) {
    handleUserDetailBack(isFromUserDetail, showUserDetail, imagePost, showImageDetail, videoPosts, showVideoList, selectedUserId)
}

private fun handleUserDetailPostClickInOverlay(
    post: Post,
    showPostDetail: MutableState<Boolean>,
    videoPosts: MutableState<List<Post>>,
    videoInitialIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    imagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>
) {
    showPostDetail.value = true
    showUserDetail.value = false

    if (post.isVideo == 1) {
        videoPosts.value = listOf(post)
        videoInitialIndex.value = 0
        showVideoList.value = true
    } else {
        imagePost.value = post
        showImageDetail.value = true
    }
}

private fun handleUserDetailVideoListOpenInOverlay(
    posts: List<Post>,
    initialIndex: Int,
    showPostDetail: MutableState<Boolean>,
    videoPosts: MutableState<List<Post>>,
    videoInitialIndex: MutableState<Int>,
    showVideoList: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>
) {
    showPostDetail.value = true
    showUserDetail.value = false
    videoPosts.value = posts
    videoInitialIndex.value = initialIndex
    showVideoList.value = true
}

private fun handleUserDetailMessageClickInOverlay(
    item: UnifiedMessageItem,
    showUserDetail: MutableState<Boolean>,
    selectedUserIdFromHome: MutableState<Long?>,
    showImageDetail: MutableState<Boolean>,
    showVideoList: MutableState<Boolean>,
    showPostDetail: MutableState<Boolean>,
    selectedMessage: MutableState<UnifiedMessageItem?>
) {
    showUserDetail.value = false
    selectedUserIdFromHome.value = null
    showImageDetail.value = false
    showVideoList.value = false
    showPostDetail.value = false

    selectedMessage.value = item
}

private fun closeCommentSheet(
    showCommentSheet: MutableState<Boolean>,
    commentPostIndex: MutableState<Int?>
) {
    // The flag and the id are cleared together, so a later open cannot show the previous
    // selection. closeSearchSheet follows the same rule.
    showCommentSheet.value = false
    commentPostIndex.value = null
}

private fun closeSearchSheet(
    showSearchSheet: MutableState<Boolean>,
    selectedSearchItemId: MutableState<Long?>
) {
    showSearchSheet.value = false
    selectedSearchItemId.value = null
}

private fun openSearchResult(
    item: UnifiedMessageItem,
    selectedMessage: MutableState<UnifiedMessageItem?>
) {
    // Opening a result only selects the message, so the chat is drawn over whatever is showing.
    selectedMessage.value = item
}

private fun closeTripSheet(showTripSheet: MutableState<Boolean>) {
    showTripSheet.value = false
}

/**
 * Here the id state is a non-null Long, unlike the nullable plan ids that HomeScreen's detail
 * checks read.
 */
private fun openTripDetail(
    plan: TripPlanSummary,
    selectedTripPlanId: MutableState<Long>,
    showTripPlanDetail: MutableState<Boolean>
) {
    selectedTripPlanId.value = plan.id
    showTripPlanDetail.value = true
}

private fun closePlanSheet(showPlanSheet: MutableState<Boolean>) {
    showPlanSheet.value = false
}

/**
 * HomeScreen uses this for a plan picked in my trips, so the editor opens directly instead of the
 * public detail.
 */
private fun openPlanEditor(
    plan: TripPlanSummary,
    editPlanId: MutableState<Long?>,
    showPlanEditor: MutableState<Boolean>
) {
    editPlanId.value = plan.id
    showPlanEditor.value = true
}

private fun closePlanEditor(showPlanEditor: MutableState<Boolean>, editPlanId: MutableState<Long?>) {
    // The editor is drawn only for a non-null id, so clearing it here keeps the editor down even
    // if the flag were raised again on its own.
    showPlanEditor.value = false
    editPlanId.value = null
}

// Event callbacks for the home screen that open, close and update its panels, order
// details, group-buy routes, cart and messages.
internal fun onTimedAction(
    timedOpenState: MutableState<Boolean>,
    imageErrorState: MutableState<Long?>,
    selectedMerchantIdState: MutableState<Long?>,
    isLoadingState: MutableState<Boolean>,
    itemId: Long
) {
    // Closes the sheet, drops its item id, selects itemId and marks loading. onTimedReset below
    // undoes the selection and loading and records when that happened.
    setSheetOpen(timedOpenState, false)
    setSheetItemId(imageErrorState, null)
    setSelectedId(selectedMerchantIdState, itemId)
    setLoading(isLoadingState, true)
}
internal fun onTimedReset(
    isLoadingState: MutableState<Boolean>,
    selectedMerchantIdState: MutableState<Long?>,
    lastActionTimeState: MutableState<Long>
) {
    setLoading(isLoadingState, false)
    setSelectedId(selectedMerchantIdState, null)
    // Stores wall-clock milliseconds from System.currentTimeMillis, so the stored time follows
    // device clock changes.
    setLastActionTime(lastActionTimeState, System.currentTimeMillis())
}
internal fun onDialogClose(dialogOpenState: MutableState<Boolean>) {
    setDialogOpen(dialogOpenState, false)
}
internal fun onJoinItemClick(
    jidTextState: MutableState<String?>,
    flagOpenState: MutableState<Boolean>,
    item: MyActiveJoinListItem
) {
    // Entries with a jid of 0 or less are ignored. The id is stored as text, so jid 17 becomes
    // "17".
    if (item.jid > 0) {
        setJidText(jidTextState, item.jid.toString())
        setFlagOpen(flagOpenState, true)
    }
}
internal fun onJoinReset(
    flagOpenState: MutableState<Boolean>,
    jidTextState: MutableState<String?>
) {
    // The flag is lowered before the text is cleared; both changes land in the same snapshot,
    // before readers recompose.
    setFlagOpen(flagOpenState, false)
    setJidText(jidTextState, null)
}
internal fun onProductDetailClose(
    productDetailOpenState: MutableState<Boolean>,
    productDetailIdState: MutableState<String?>
) {
    println("🛍️ [HomeScreen] 关闭商品详情")
    setProductDetailOpen(productDetailOpenState, false)
    setProductDetailId(productDetailIdState, null)
}
/**
 * HomeScreen passes isFromOrderList as orderDetailLoadingState, so the false written here means
 * back from this order detail just closes it instead of reopening the order list. The product
 * detail is closed first, so the order takes its place.
 */
internal fun onProductOrderOpen(
    productDetailOpenState: MutableState<Boolean>,
    productDetailIdState: MutableState<String?>,
    orderDetailIdState: MutableState<String?>,
    orderDetailLoadingState: MutableState<Boolean>,
    orderDetailOpenState: MutableState<Boolean>,
    orderId: String
) {
    println("📋 [HomeScreen] 从商品详情打开订单详情: $orderId")
    setProductDetailOpen(productDetailOpenState, false)
    setProductDetailId(productDetailIdState, null)
    setOrderDetailId(orderDetailIdState, orderId)
    setOrderDetailLoading(orderDetailLoadingState, false)
    setOrderDetailOpen(orderDetailOpenState, true)
}
internal fun onGroupBuyDetailClose(groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>) {
    println("🛍️ [HomeScreen] 关闭团购详情")
    // Pops only the top route. A merchant page under the detail shows again after the pop.
    groupBuyRouteStack.popGroupBuyRoute()
}
internal fun onGroupBuyMerchantOpen(
    groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>,
    merchantId: Int
) {
    openGroupBuyMerchant(groupBuyRouteStack, merchantId)
    println("🏪 [HomeScreen] 从团购详情打开商家: $merchantId")
}
internal fun onGroupBuyMerchantClose(groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>) {
    println("🏪 [HomeScreen] 关闭团购商家页")
    groupBuyRouteStack.popGroupBuyRoute()
}
internal fun onGroupBuyDetailOpen(
    groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>,
    dealId: Int
) {
    openGroupBuyDetail(groupBuyRouteStack, dealId)
    println("🛍️ [HomeScreen] 从商家页打开团购详情: $dealId")
}
/**
 * Clears the loading flag at once; the badge then updates when the refresh coroutine finishes.
 */
internal fun onCartRefresh(
    cartLoadingState: MutableState<Boolean>,
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    setCartLoading(cartLoadingState, false)
    refreshCartCount(countScope, cartCountState)
}
/**
 * The ids are stored before the cart flag goes up, so the opened cart reads them on its first
 * composition.
 */
internal fun onCartIdsLoaded(
    cartIdsState: MutableState<List<String>>,
    cartLoadingState: MutableState<Boolean>,
    cartOpenState: MutableState<Boolean>,
    ids: List<String>
) {
    setCartIds(cartIdsState, ids)
    setCartLoading(cartLoadingState, false)
    setCartOpen(cartOpenState, true)
}
internal fun onCartRefreshOnly(
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    refreshCartCount(countScope, cartCountState)
}
/**
 * onCartClose and onCartCloseAlt write the same three states in the same order.
 */
internal fun onCartClose(
    cartOpenState: MutableState<Boolean>,
    cartIdsState: MutableState<List<String>>,
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    setCartOpen(cartOpenState, false)
    setCartIds(cartIdsState, emptyList())
    refreshCartCount(countScope, cartCountState)
}
internal fun onCartCloseAlt(
    cartOpenState: MutableState<Boolean>,
    cartIdsState: MutableState<List<String>>,
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    setCartOpen(cartOpenState, false)
    setCartIds(cartIdsState, emptyList())
    refreshCartCount(countScope, cartCountState)
}
/**
 * Called from the checkout page's view-order action, with isFromOrderList in the
 * orderDetailLoadingState slot. The false written there means back from the order closes it
 * without reopening the order list. The cart is closed and its ids dropped before the order detail
 * goes up.
 */
internal fun onCartOrderOpen(
    cartOpenState: MutableState<Boolean>,
    cartIdsState: MutableState<List<String>>,
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>,
    orderDetailIdState: MutableState<String?>,
    orderDetailLoadingState: MutableState<Boolean>,
    orderDetailOpenState: MutableState<Boolean>,
    orderId: String
) {
    setCartOpen(cartOpenState, false)
    setCartIds(cartIdsState, emptyList())
    refreshCartCount(countScope, cartCountState)
    setOrderDetailId(orderDetailIdState, orderId)
    setOrderDetailLoading(orderDetailLoadingState, false)
    setOrderDetailOpen(orderDetailOpenState, true)
}
internal fun onOrderListClose(orderListOpenState: MutableState<Boolean>) {
    println("📋 [HomeScreen] 关闭订单列表")
    setOrderListOpen(orderListOpenState, false)
}
/**
 * With isFromOrderList in the orderDetailLoadingState slot, writing true records that the detail
 * came from the list. handleOrderDetailBack reads it on back and reopens the list.
 */
internal fun onOrderListOpen(
    orderDetailIdState: MutableState<String?>,
    orderDetailLoadingState: MutableState<Boolean>,
    orderListOpenState: MutableState<Boolean>,
    orderDetailOpenState: MutableState<Boolean>,
    orderId: String
) {
    println("📋 [HomeScreen] 从订单列表打开订单详情: $orderId")
    setOrderDetailId(orderDetailIdState, orderId)
    setOrderDetailLoading(orderDetailLoadingState, true)
    setOrderListOpen(orderListOpenState, false)
    setOrderDetailOpen(orderDetailOpenState, true)
}
/**
 * handleOrderDetailBack reads its first argument as isFromOrderList, and HomeScreen passes
 * isFromOrderList in this orderDetailLoadingState slot.
 */
internal fun onOrderDetailBack(
    orderDetailOpenState: MutableState<Boolean>,
    orderDetailLoadingState: MutableState<Boolean>,
    orderDetailIdState: MutableState<String?>,
    orderListOpenState: MutableState<Boolean>
) {
    handleOrderDetailBack(
        orderDetailLoadingState,
        orderDetailOpenState,
        orderDetailIdState,
        orderListOpenState
    )
}
internal fun onGroupBuyOrderClose(orderPageOpenState: MutableState<Boolean>) {
    setOrderPageOpen(orderPageOpenState, false)
}
/**
 * HomeScreen's arguments map as follows: orderNo into activeGroupBuyOrderId, true into
 * isFromGroupBuyOrderList (the groupBuyOrderDetailOpenState slot), false into
 * showGroupBuyOrderList and true into showGroupBuyOrderDetail. The list gives way to the detail,
 * and back brings the list back.
 */
internal fun onGroupBuyOrderOpen(
    groupBuyOrderIdState: MutableState<String?>,
    groupBuyOrderDetailOpenState: MutableState<Boolean>,
    orderPageOpenState: MutableState<Boolean>,
    groupBuyDetailOpenState: MutableState<Boolean>,
    orderNo: String
) {
    setGroupBuyOrderId(groupBuyOrderIdState, orderNo)
    setGroupBuyOrderDetailOpen(groupBuyOrderDetailOpenState, true)
    setOrderPageOpen(orderPageOpenState, false)
    setGroupBuyDetailOpen(groupBuyDetailOpenState, true)
}
/**
 * Passes its four states through in the same order. HomeScreen supplies isFromGroupBuyOrderList
 * first, which handleGroupBuyOrderDetailBack reads as the origin flag.
 */
internal fun onGroupBuyOrderBack(
    groupBuyOrderDetailOpenState: MutableState<Boolean>,
    groupBuyDetailOpenState: MutableState<Boolean>,
    groupBuyOrderIdState: MutableState<String?>,
    orderPageOpenState: MutableState<Boolean>
) {
    handleGroupBuyOrderDetailBack(
        groupBuyOrderDetailOpenState,
        groupBuyDetailOpenState,
        groupBuyOrderIdState,
        orderPageOpenState
    )
}
internal fun onMessageCleared(selectedMessageState: MutableState<UnifiedMessageItem?>) {
    setSelectedMessage(selectedMessageState, null)
}
internal fun onMessageDetailClose(messageDetailOpenState: MutableState<Boolean>) {
    setMessageDetailOpen(messageDetailOpenState, false)
}
/**
 * The detail flag is lowered before the message is selected, so only the chat drawn for the new
 * message remains.
 */
internal fun onMessageOpen(
    messageDetailOpenState: MutableState<Boolean>,
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    message: UnifiedMessageItem
) {
    setMessageDetailOpen(messageDetailOpenState, false)
    setSelectedMessage(selectedMessageState, message)
}

// The state writers and readers that the handlers above call, one per state they touch.
private fun writeSelectedUserId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun writeHashtagQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeVideoList(state: MutableState<List<Post>>, value: List<Post>) { state.value = value }
private fun writeImagePost(state: MutableState<Post?>, value: Post?) { state.value = value }
private fun writeSelectedOrderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedPost(state: MutableState<Post?>): Post? = state.value
private fun setSelectedPost(state: MutableState<Post?>, value: Post?) { state.value = value }
private fun setSelectedMessage(state: MutableState<UnifiedMessageItem?>, value: UnifiedMessageItem?) { state.value = value }
private fun setVideoPosts(state: MutableState<List<Post>>, value: List<Post>) { state.value = value }
private fun setVideoIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun setPostIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setCartIds(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setLastActionTime(state: MutableState<Long>, value: Long) { state.value = value }
private fun setSelectedId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setSelectedUserId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setSelectedActiveId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setSelectedPlanId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setSheetItemId(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setProductId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPendingProductId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setProductDetailId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setOrderDetailId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setGroupBuyOrderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setJidText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setShowVideoList(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setShowImageDetail(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setShowUserDetail(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setIsFromUserDetail(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setShowOrderList(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setShowSearch(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setSheetOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setLoading(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setDialogOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setFlagOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setProductDetailOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setOrderDetailLoading(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setOrderDetailOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setCartLoading(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setCartOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setOrderListOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setOrderPageOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setGroupBuyOrderDetailOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setGroupBuyDetailOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun setMessageDetailOpen(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }

/** The index of a tab kind as the home screen reports it to its host: the kind's place in [HomeTabKind]. */
internal fun legacyIndexForHomeTab(kind: HomeTabKind): Int = kind.ordinal

/**
 * The home tab: the tab selector over the pager of the home pages (map, group buy, recommend feed, activities,
 * shop), and the pages opened over them. [initialTab] and [onTabChanged] carry the selected tab as
 * [legacyIndexForHomeTab] gives it, so the host can restore it; [pendingRoute] is a push or launch route whose
 * page is on the home tab, consumed through [onRouteConsumed].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    initialTab: Int = legacyIndexForHomeTab(HomeTabKind.Feed),
    onTabChanged: (Int) -> Unit = {},
    pendingRoute: PushRoute? = null,
    onRouteConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when HomeScreen leaves composition, which
    // ends any pending cart-count, post or invite work that the handlers started.
    val scope = rememberCoroutineScope()
    // The fixed order of pages. Positions in this list are what selectedTab and the pager use,
    // while the host sees legacyIndexForHomeTab values.
    val tabs = remember {
        listOf(
            HomeTabSpec(HomeTabKind.Map, "地图"),
            HomeTabSpec(HomeTabKind.GroupBuy, "团购"),
            HomeTabSpec(HomeTabKind.Feed, "推荐"),
            HomeTabSpec(HomeTabKind.Active, "活动"),
            HomeTabSpec(HomeTabKind.Shop, "商城"),
        )
    }
    // initialTab is read as a position in tabs and clamped, so 9 becomes 4 and -1 becomes 0.
    // Because of remember, it is read only on the first composition.
    val selectedTab = remember { newIntState(initialTab.coerceIn(0, tabs.lastIndex)) }
    // The pager starts on the selected tab, and the page-count lambda reads the size of tabs.
    val pagerState = rememberPagerState(initialPage = readSelectedTab(selectedTab)) { sizeOfList(tabs) }
    // Recomputed on every recomposition from selectedTab, so the selector's buttons and handlers
    // always act on the selected tab's kind.
    val kind = tabs[readSelectedTab(selectedTab)].kind
    // Both view models come from viewModel(), so they are shared with other callers under the same
    // ViewModelStoreOwner and outlive HomeScreen's recompositions.
    val feedViewModel: FeedViewModel = viewModel()
    val nearbyViewModel: NearbyViewModel = viewModel()
    // Remembered here rather than inside the feed page, so the feed keeps its scroll position when
    // the pager disposes that page.
    val feedListState = remember { newFeedListState() }

    // The layers that open over the tabs, topmost first: the order in which handleBackPress closes them.
    val showMessageOverlay = remember { mutableStateOf(false) }
    val selectedMessageItem = remember { mutableStateOf<UnifiedMessageItem?>(null) }
    val showCartSheet = remember { mutableStateOf(false) }
    val cartItems = remember { mutableStateOf<List<String>>(emptyList()) }
    val cartQty = remember { mutableStateOf(0) }
    val showCheckout = remember { mutableStateOf(false) }
    val shopId = remember { mutableStateOf<String?>(null) }
    val showShop = remember { mutableStateOf(false) }
    val showProductDetail = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val showAddressList = remember { mutableStateOf(false) }
    val pickedAddressId = remember { mutableStateOf<String?>(null) }
    val showFilter = remember { mutableStateOf(false) }
    val showMyFollows = remember { mutableStateOf(false) }
    val activeOrderId = remember { mutableStateOf<String?>(null) }
    val showOrderDetail = remember { mutableStateOf(false) }
    // Not a layer of its own: it records that the open order detail came from the order list, so
    // back reopens the list.
    val isFromOrderList = remember { mutableStateOf(false) }
    val showOrderList = remember { mutableStateOf(false) }
    val showAccessories = remember { mutableStateOf(false) }
    val activeGroupBuyOrderId = remember { mutableStateOf<String?>(null) }
    val showGroupBuyOrderDetail = remember { mutableStateOf(false) }
    // The group-buy counterpart of isFromOrderList, read when the group-buy order detail closes.
    val isFromGroupBuyOrderList = remember { mutableStateOf(false) }
    val showGroupBuyOrderList = remember { mutableStateOf(false) }
    // Stack of group-buy pages. Only its last entry is drawn, and each back press pops one.
    val groupBuyRoutes = remember { mutableStateListOf<GroupBuyRoute>() }
    val showCouponList = remember { mutableStateOf(false) }
    val pickedCouponId = remember { mutableStateOf<String?>(null) }
    val showTopicDetail = remember { mutableStateOf(false) }
    val selectedTopicId = remember { mutableStateOf<Long?>(null) }
    val showUserDetail = remember { mutableStateOf(false) }
    // Set when a post view and the user detail were opened from one another. The back helpers read
    // it to return to the previous page instead of the tabs.
    val isFromUserDetail = remember { mutableStateOf(false) }
    val selectedPost = remember { mutableStateOf<Post?>(null) }
    val showImageDetail = remember { mutableStateOf(false) }
    val selectedVideoPosts = remember { mutableStateOf<List<Post>>(emptyList()) }
    val showVideoList = remember { mutableStateOf(false) }
    val selectedUserId = remember { mutableStateOf<Long?>(null) }
    val showWebView = remember { mutableStateOf(false) }
    val webViewUrl = remember { mutableStateOf<String?>(null) }
    val showSellerApply = remember { mutableStateOf(false) }
    val showPanelC = remember { mutableStateOf(false) }
    val showSystemNotification = remember { mutableStateOf(false) }
    val showPointsMall = remember { mutableStateOf(false) }
    val showMediaLibrary = remember { mutableStateOf(false) }
    val showFeedbackCenter = remember { mutableStateOf(false) }
    val showHelpFeedback = remember { mutableStateOf(false) }
    val showDeleteAccount = remember { mutableStateOf(false) }
    val showMessageInbox = remember { mutableStateOf(false) }
    val showAboutPage = remember { mutableStateOf(false) }
    // What those layers and the top-bar buttons show.
    val selectedVideoIndex = remember { mutableStateOf(0) }
    val hashtagQuery = remember { mutableStateOf("") }
    val searchPendingId = remember { mutableStateOf<String?>(null) }
    val wrapPostId = remember { mutableStateOf<Int?>(null) }
    val showWrapDetail = remember { mutableStateOf(false) }
    val showWrapGallery = remember { mutableStateOf(false) }
    val selectedActiveId = remember { mutableStateOf<Long?>(null) }
    val showActiveDetail = remember { mutableStateOf(false) }
    val selectedProductId = remember { mutableStateOf<String?>(null) }
    val selectedPlanId = remember { mutableStateOf<Long?>(null) }
    val showPlanDetail = remember { mutableStateOf(false) }
    val showPublicTrips = remember { mutableStateOf(false) }
    val showTripSheet = remember { mutableStateOf(false) }
    val showTripImport = remember { mutableStateOf(false) }
    val editPlanId = remember { mutableStateOf<Long?>(null) }
    val showPlanEditor = remember { mutableStateOf(false) }
    val showMyActiveJoins = remember { mutableStateOf(false) }
    val showCreateSheet = remember { mutableStateOf(false) }
    // Counters, not flags. Each press of a map button adds one, and the map page receives the new
    // value.
    val mapRefreshKey = remember { mutableStateOf(0L) }
    val mapRecenterKey = remember { mutableStateOf(0L) }
    val showNearby = remember { mutableStateOf(false) }
    val showTeamList = remember { mutableStateOf(false) }
    val showWheelCustomizationSheet = remember { mutableStateOf(false) }
    val showLockChimeCreationSheet = remember { mutableStateOf(false) }

    // Called on every composition, but DisposableEffect keeps a single listener while context
    // stays the same.
    registerPostPublishEffect(context, feedViewModel)
    // The cart badge: counted now, and again whenever the cart changes anywhere in the app.
    LaunchedEffect(Unit) {
        // Counts once before collecting, because collect suspends for as long as the effect lives
        // and nothing after it would run.
        refreshCartCount(scope, cartQty)
        CartEventBus.events.collect(CartCountCollector<Unit>(scope, cartQty))
    }
    // A hashtag tapped in a post's text opens the search with it.
    val searchRequest = SearchNavigationCoordinator.pendingRequest
    // Keyed on the request value, so the effect restarts when a different request is read and
    // returns early for none. consume gets the request's id after the search has been opened.
    LaunchedEffect(searchRequest) {
        val request = searchRequest ?: return@LaunchedEffect
        openHashtagSearch(hashtagQuery, showSearch, request.query)
        SearchNavigationCoordinator.consume(request.id)
    }
    // Keyed on pendingRoute, so each new route runs once. onRouteConsumed is called at the end
    // whatever the route was, including kinds that fall to else.
    LaunchedEffect(pendingRoute) {
        val route = pendingRoute ?: return@LaunchedEffect
        // Routes become the same state writes as taps. For OpenHomePage, a page of "user:123"
        // opens user 123. "user:abc" fails to parse, and "123" parses but fails the startsWith
        // check, so both do nothing, as does any unknown page.
        when (route) {
            is PushRoute.OpenPost -> onPageOpenPostDetail(
                scope, selectedVideoPosts, selectedVideoIndex, showVideoList, showImageDetail, selectedPost, showUserDetail, selectedUserId, route.postId,
            )
            is PushRoute.OpenGroupBuy -> openGroupBuyProductDetail(tabs, onTabChanged, scope, selectedTab, pagerState, groupBuyRoutes, route.groupBuyId)
            is PushRoute.OpenGroupBuyOrder -> {
                // Opens the group-buy order detail directly. isFromGroupBuyOrderList is not
                // written here.
                activeGroupBuyOrderId.value = route.orderId
                showGroupBuyOrderDetail.value = true
            }
            is PushRoute.OpenHomePage -> when (val page = route.page) {
                "global_search" -> showSearch.value = true
                "vehicle_map" -> onPageSelectMapTab(tabs, onTabChanged, scope, selectedTab, pagerState)
                "active_list" -> onPageSelectActiveTab(tabs, onTabChanged, scope, selectedTab, pagerState)
                "groupbuy_home" -> openGroupBuyHome(tabs, onTabChanged, scope, selectedTab, pagerState)
                "order_list" -> showOrderList.value = true
                "accessories" -> showAccessories.value = true
                "group_buy_orders" -> showGroupBuyOrderList.value = true
                "journey_list" -> showTripSheet.value = true
                "my_active_join_list" -> showMyActiveJoins.value = true
                "radar" -> showNearby.value = true
                "team_list" -> showTeamList.value = true
                // The other pages ("accessories", "invite_page", "my_wallet") join with their areas.
                "wheel_customization" -> showWheelCustomizationSheet.value = true
                "lock_chime" -> showLockChimeCreationSheet.value = true
                "wrap_gallery" -> showWrapGallery.value = true
                // "invite_page" and "my_wallet" open on the profile tab (MainScreen).
                else -> page.removePrefix("user:").toLongOrNull()?.takeIf { page.startsWith("user:") }?.let { userId ->
                    selectedUserId.value = userId
                    showUserDetail.value = true
                }
            }
            is PushRoute.OpenJourney -> onPageTripPlanIdClick(selectedPlanId, showPlanDetail, route.planId)
            // A collaboration link: the invitee joins the plan (as from the invite card in a chat), then it opens.
            is PushRoute.OpenJourneyCollaboration -> scope.launch {
                // This runs in scope, so onRouteConsumed below has already been called by the time
                // the invite is looked up. The route counts as consumed even if the lookup fails.
                val invite = tripCollaborationInvite(route.token)
                val openPlan: (Long) -> Unit = { onPageTripPlanIdClick(selectedPlanId, showPlanDetail, it) }
                when {
                    invite == null -> NotificationManager.showWarning("邀请已失效")
                    // An invite that is already joined just opens its plan. Any other status goes
                    // through TripInviteAcceptAction, which is given fresh local state objects
                    // that nothing else here reads.
                    invite.status == "joined" -> openPlan(invite.plan.id)
                    else -> TripInviteAcceptAction(openPlan, invite.plan.id, route.token, mutableStateOf(true), mutableStateOf(TripInviteStatus.Pending)).accept()
                }
            }
            is PushRoute.OpenActive -> { selectedActiveId.value = route.activityId; showActiveDetail.value = true }
            is PushRoute.OpenProduct -> { selectedProductId.value = route.productId.toString(); showProductDetail.value = true }
            is PushRoute.OpenOrder -> { activeOrderId.value = route.orderId; showOrderDetail.value = true }
            else -> Unit
        }
        onRouteConsumed()
    }

    // Each term matches one branch of handleBackPress, so the handler is enabled exactly when a
    // press there has something to close. The product term reads selectedProductId, the same state
    // passed to handleBackPress as productDetailId. Pages not listed here, such as the trip and
    // nearby pages, do not enable it and close through their own onBack callbacks.
    val hasOpenLayer = showMessageOverlay.value || selectedMessageItem.value != null || showCartSheet.value ||
        showCheckout.value || (shopId.value != null && showShop.value) ||
        (selectedProductId.value != null && showProductDetail.value) || showSearch.value || showAddressList.value ||
        showFilter.value || showMyFollows.value || (activeOrderId.value != null && showOrderDetail.value) ||
        showOrderList.value || (activeGroupBuyOrderId.value != null && showGroupBuyOrderDetail.value) ||
        showGroupBuyOrderList.value || groupBuyRoutes.isNotEmpty() || showCouponList.value || showTopicDetail.value ||
        showUserDetail.value || showVideoList.value || showImageDetail.value || showWebView.value ||
        showSellerApply.value || showPanelC.value || showPointsMall.value || showMediaLibrary.value ||
        showFeedbackCenter.value || showHelpFeedback.value || showDeleteAccount.value || showMessageInbox.value ||
        showAboutPage.value
    // groupBuyRoutes.lastOrNull() is read when the press happens and passed as the current route.
    // Several flags fill slots named for other things, as described at handleBackPress.
    BackHandler(enabled = hasOpenLayer) {
        handleBackPress(
            groupBuyRoutes.lastOrNull(), showMessageOverlay, selectedMessageItem, showCartSheet, cartItems, scope, cartQty,
            showCheckout, shopId, showShop, selectedProductId, showProductDetail, showSearch, showAddressList,
            pickedAddressId, showFilter, showMyFollows, activeOrderId, showOrderDetail, isFromOrderList, showOrderList,
            activeGroupBuyOrderId, showGroupBuyOrderDetail, isFromGroupBuyOrderList, showGroupBuyOrderList, groupBuyRoutes,
            showCouponList, pickedCouponId, showTopicDetail, selectedTopicId, showUserDetail, isFromUserDetail,
            selectedPost, showImageDetail, selectedVideoPosts, showVideoList, selectedUserId, showWebView, webViewUrl,
            showSellerApply, showPanelC, showSystemNotification, showPointsMall, showMediaLibrary, showFeedbackCenter,
            showHelpFeedback, showDeleteAccount, showMessageInbox, showAboutPage,
        )
    }

    // The Box stacks its children in order, so each page below is drawn over the tab column and
    // over every page written before it.
    Box(modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The badge reads cartQty.value during composition, so every refreshCartCount result
            // recomposes the selector.
            HomeTabSelector(
                tabs = tabs,
                selectedIndex = readSelectedTab(selectedTab),
                onTabClick = { index -> onTabSelected(tabs, kind, onTabChanged, scope, selectedTab, pagerState, index) },
                onTabSwipe = { dragX -> onTabSwipe(tabs, selectedTab, kind, onTabChanged, scope, pagerState, dragX) },
                onLeadingClick = { onLeadingAction(kind, scope, cartQty, showCartSheet, showPublicTrips, mapRefreshKey, showCreateSheet) },
                leadingBadgeCount = cartQty.value,
                onSearchClick = { onTrailingAction(kind, mapRecenterKey, showGroupBuyOrderList, showMyActiveJoins, showSearch) },
            )
            // The pages change through the selector only, so the map and the horizontal lists inside the pages keep
            // their own horizontal gestures.
            HorizontalPager(state = pagerState, userScrollEnabled = false, modifier = Modifier.weight(1f)) { page ->
                HomePagerPage(
                    tabs, nearbyViewModel, mapRefreshKey, mapRecenterKey, feedViewModel, feedListState, selectedTab, onTabChanged, scope, pagerState, selectedMessageItem,
                    groupBuyRoutes, selectedPost, showImageDetail, selectedVideoPosts, selectedVideoIndex, showVideoList,
                    wrapPostId, showWrapDetail, showSearch, selectedUserId, showUserDetail, selectedActiveId,
                    showActiveDetail, selectedProductId, showProductDetail, selectedPlanId, showPlanDetail, showOrderList, page,
                )
            }
        }
        // The pages opened over the tabs, lowest layer first. The post detail (ImageDetailScreen for showImageDetail,
        // VideoDetailScreen for showVideoList), the user detail (showUserDetail), a chat (selectedMessageItem)
        // and the pages of the shop, group-buy, activity and trip areas join here when those areas land.
        // Nearby pages: the nearby users and teams ("radar") and my teams ("team_list").
        if (showNearby.value) {
            // Opening a user from here leaves the nearby page up. The user detail is drawn later
            // in this Box, so it shows on top. isFromUserDetail is not set.
            NearbyScreen(
                nearby = nearbyViewModel,
                onBack = { showNearby.value = false },
                onUserClick = { userId -> selectedUserId.value = userId; showUserDetail.value = true },
                onOpenMessage = { item -> selectedMessageItem.value = item },
            )
        }
        if (showTeamList.value) {
            TeamListScreen(onBack = { showTeamList.value = false }, onOpenMessage = { item -> selectedMessageItem.value = item })
        }
        // The image detail needs both the flag and a post; a raised flag with a null post draws
        // nothing.
        if (showImageDetail.value) {
            selectedPost.value?.let { post ->
                ImageDetailScreen(
                    post = post,
                    onBack = { onImageDetailBack(showImageDetail, isFromUserDetail, selectedPost, showUserDetail, selectedUserId, showVideoList) },
                    onUserClick = { userId -> openUserDetailFromImage(userId, isFromUserDetail, selectedUserId, showUserDetail) },
                    onHashtagClick = { query -> onImageHashtagClick(hashtagQuery, showSearch, query) },
                )
            }
        }
        // The video list needs the flag and a non-empty list. handleVideoBack empties the list, so
        // a closed video cannot reappear from a stale flag.
        if (showVideoList.value && selectedVideoPosts.value.isNotEmpty()) {
            VideoListScreen(
                posts = selectedVideoPosts.value,
                initialIndex = selectedVideoIndex.value,
                onBack = { onVideoDetailBack(showVideoList, isFromUserDetail, selectedVideoPosts, showUserDetail, selectedUserId, showImageDetail) },
                onUserClick = { userId -> openUserDetailFromVideo(userId, showVideoList, showImageDetail, showUserDetail, selectedUserId, isFromUserDetail) },
                onHashtagClick = { query -> onVideoHashtagClick(hashtagQuery, showSearch, query) },
            )
        }
        // The wrap gallery (a "wrap_gallery" page route) and a wrap design card of the feed.
        if (showWrapGallery.value) {
            // The trailing lambda is the close action and only lowers the flag.
            WrapGalleryScreen { showWrapGallery.value = false }
        }
        val wrapDetailId = wrapPostId.value
        // The wrap detail needs both the flag and an id, which onWrapPostClick always sets
        // together.
        if (showWrapDetail.value && wrapDetailId != null) {
            WrapDesignDetailScreen(wrapDetailId) { showWrapDetail.value = false }
        }
        val userDetailId = selectedUserId.value
        // The user detail is drawn after the post views, so a user opened from a post covers that
        // post, which stays composed beneath it.
        if (showUserDetail.value && userDetailId != null) {
            UserDetailScreen(
                userId = userDetailId,
                onBack = { handleUserDetailBackFromMain(showUserDetail, selectedUserId, selectedVideoPosts, isFromUserDetail, showVideoList, selectedPost, showImageDetail) },
                onPostClick = { post -> handleUserDetailPostClickInHome(post, isFromUserDetail, selectedVideoPosts, selectedVideoIndex, showVideoList, selectedPost, showImageDetail, showUserDetail) },
                onVideoPostClick = { posts, index -> handleUserDetailVideoListOpenInHome(posts, index, isFromUserDetail, selectedVideoPosts, selectedVideoIndex, showVideoList, showUserDetail) },
                onOpenChat = { item -> handleUserDetailMessageClickInHome(item, showUserDetail, selectedUserId, showImageDetail, showVideoList, isFromUserDetail, selectedMessageItem) },
            )
        }
        if (showSearch.value) {
            // onBack also empties hashtagQuery, so the next open (from the trailing button, for
            // example) starts blank. onPostClick clears showVideoList itself because
            // onSearchPostClick does not.
            SearchScreen(
                initialQuery = hashtagQuery.value,
                onBack = {
                    onDismissSearch(showSearch, searchPendingId)
                    hashtagQuery.value = ""
                },
                onPostClick = { post ->
                    onSearchPostClick(selectedPost, showImageDetail, showSearch, searchPendingId, post)
                    showVideoList.value = false
                },
                onVideoListClick = { posts, index ->
                    onSearchVideoListClick(selectedVideoPosts, selectedVideoIndex, showVideoList, showSearch, searchPendingId, posts, index)
                },
                onUserClick = { userId -> onSearchUserClick(selectedUserId, showUserDetail, isFromUserDetail, showSearch, searchPendingId, userId) },
                onProductClick = { productId -> onSearchProductClick(selectedProductId, showProductDetail, showSearch, searchPendingId, productId) },
            )
        }
        // Trip pages: the public trips of the Active tab's leading button, my trips, a plan opened from a
        // module, a route or a list (public, or editable when the user may edit it), and the editor of one of my plans.
        if (showPublicTrips.value) {
            // A public plan opens through onPageTripPlanClick, and the list stays up under the
            // plan detail drawn later in this Box.
            PublicTripPlansScreen(onBack = { showPublicTrips.value = false }, onPlanClick = { plan -> onPageTripPlanClick(selectedPlanId, showPlanDetail, plan) })
        }
        if (showTripSheet.value) {
            // Picking one of my plans goes straight to the editor, not to the public detail.
            MyTripPlansScreen(
                onBack = { closeTripSheet(showTripSheet) },
                showImportButton = true,
                onSelect = { plan -> openPlanEditor(plan, editPlanId, showPlanEditor) },
                onImport = { showTripImport.value = true },
            )
        }
        if (showTripImport.value) {
            // A created plan replaces the import sheet with the editor for the new id.
            TripImportSheetScreen(
                onDismiss = { showTripImport.value = false },
                onCreated = { id -> showTripImport.value = false; editPlanId.value = id; showPlanEditor.value = true },
            )
        }
        val planDetailId = selectedPlanId.value
        if (showPlanDetail.value && planDetailId != null) {
            // Copying a public plan opens the editor for the copy while the detail stays up. The
            // editor is drawn later, so it covers the detail.
            TripPlanPublicDetailScreen(
                planId = planDetailId,
                onBack = { showPlanDetail.value = false },
                onCopiedToMyTrip = { id -> editPlanId.value = id; showPlanEditor.value = true },
            )
        }
        val editorPlanId = editPlanId.value
        if (showPlanEditor.value && editorPlanId != null) {
            // Closing the editor clears its id as well, through closePlanEditor.
            TripPlanEditorScreen(planId = editorPlanId, onBack = { closePlanEditor(showPlanEditor, editPlanId) })
        }
        // The chat is drawn above every page written before it. Back clears the message, which is
        // the only state the chat needs.
        selectedMessageItem.value?.let { item -> ChatDetailScreen(item = item, onBack = { selectedMessageItem.value = null }) }
        // Group-buy pages: the top of the product / merchant stack, my group-buy orders and an order.
        when (val route = groupBuyRoutes.lastOrNull()) {
            is GroupBuyRoute.Detail -> GroupBuyProductDetailScreen(productId = route.gpid, onBack = { onGroupBuyDetailClose(groupBuyRoutes) })
            is GroupBuyRoute.Merchant -> GroupBuyMerchantScreen(
                merchantId = route.mid,
                onBack = { onGroupBuyMerchantClose(groupBuyRoutes) },
                onOpenDetail = { id -> onGroupBuyDetailOpen(groupBuyRoutes, id) },
            )
            null -> Unit
        }
        if (showGroupBuyOrderList.value) {
            // Picking an order goes through onGroupBuyOrderOpen, which marks
            // isFromGroupBuyOrderList so back from the detail returns to this list.
            GroupBuyOrderListScreen(
                onBack = { onGroupBuyOrderClose(showGroupBuyOrderList) },
                onOpenDetail = { orderNo -> onGroupBuyOrderOpen(activeGroupBuyOrderId, isFromGroupBuyOrderList, showGroupBuyOrderList, showGroupBuyOrderDetail, orderNo) },
            )
        }
        val groupBuyOrderId = activeGroupBuyOrderId.value
        if (showGroupBuyOrderDetail.value && groupBuyOrderId != null) {
            // Drawn only while both the flag and the order number are set. Back goes through
            // onGroupBuyOrderBack.
            GroupBuyOrderDetailScreen(
                orderId = groupBuyOrderId,
                onBack = { onGroupBuyOrderBack(isFromGroupBuyOrderList, showGroupBuyOrderDetail, activeGroupBuyOrderId, showGroupBuyOrderList) },
            )
        }
        // Shop pages: a product's detail, the cart, its checkout, my orders and an order.
        val shopProductId = selectedProductId.value
        if (showProductDetail.value && shopProductId != null) {
            // Back clears the flag and the id together. Opening an order from the product goes
            // through onProductOrderOpen, which closes this page first.
            ProductDetailScreen(
                productId = shopProductId,
                onBack = { showProductDetail.value = false; selectedProductId.value = null },
                onOpenOrder = { okey -> onProductOrderOpen(showProductDetail, selectedProductId, activeOrderId, isFromOrderList, showOrderDetail, okey) },
            )
        }
        if (showCartSheet.value) {
            // Dismissing or updating the cart refreshes the badge. Checking out keeps the chosen
            // cart ids in cartItems for the confirm page and swaps the cart for the checkout.
            CartView(
                onDismiss = { showCartSheet.value = false; refreshCartCount(scope, cartQty) },
                onCheckout = { ids -> cartItems.value = ids; showCartSheet.value = false; showCheckout.value = true },
                onCartUpdated = { refreshCartCount(scope, cartQty) },
            )
        }
        if (showCheckout.value) {
            // The cart ids are joined with commas, so ["a", "b"] becomes "a,b". Viewing the order
            // raises the order detail, which is drawn after this page and covers it.
            OrderConfirmScreen(
                type = 1, cids = cartItems.value.joinToString(","), pid = 0, apids = "", number = 0,
                onDismiss = { showCheckout.value = false; refreshCartCount(scope, cartQty) },
                onViewOrder = { okey -> onCartOrderOpen(showCartSheet, cartItems, scope, cartQty, activeOrderId, isFromOrderList, showOrderDetail, okey) },
            )
        }
        if (showOrderList.value) {
            // Picking an order goes through onOrderListOpen, which sets isFromOrderList so back
            // from the detail reopens this list.
            OrderListScreen(
                onDismiss = { onOrderListClose(showOrderList) },
                onSelect = { okey -> onOrderListOpen(activeOrderId, isFromOrderList, showOrderList, showOrderDetail, okey) },
            )
        }
        val shopOrderId = activeOrderId.value
        if (showOrderDetail.value && shopOrderId != null) {
            // Drawn only while both the flag and the order id are set. Back may reopen the order
            // list, depending on isFromOrderList.
            OrderDetailScreen(orderId = shopOrderId, onBack = { onOrderDetailBack(showOrderDetail, isFromOrderList, activeOrderId, showOrderList) })
        }
        // Activity pages: my joined activities (the Active tab's trailing button) and an activity's detail.
        if (showMyActiveJoins.value) {
            // A joined activity opens its detail by item.activityId, and the list stays up beneath
            // the detail.
            MyActiveJoinListScreen(
                onBack = { showMyActiveJoins.value = false },
                onItemClick = { item -> selectedActiveId.value = item.activityId; showActiveDetail.value = true },
            )
        }
        val activeDetailId = selectedActiveId.value
        if (showActiveDetail.value && activeDetailId != null) {
            // Back lowers only the flag. selectedActiveId keeps its value until another activity
            // is chosen.
            ActiveDetailScreen(activeId = activeDetailId, onBack = { showActiveDetail.value = false })
        }
        // Sheets of the home routes: the accessories shop (its wheels link opens the wheel sheet), the wheel
        // customization and the lock-screen chime.
        if (showAccessories.value) {
            // skipPartiallyExpanded opens the sheet fully expanded. The lock chime sheet below
            // uses the default sheet state instead.
            ModalBottomSheet(
                onDismissRequest = { showAccessories.value = false },
                containerColor = ThemeColor.bg,
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) { HomeAccessoriesSheet(showAccessories, showWheelCustomizationSheet) }
        }
        if (showWheelCustomizationSheet.value) {
            ModalBottomSheet(
                onDismissRequest = { dismissWheelSheet(showWheelCustomizationSheet) },
                containerColor = ThemeColor.bg,
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) { HomeWheelSheet(showWheelCustomizationSheet) }
        }
        if (showLockChimeCreationSheet.value) {
            // Both the sheet's dismissal and the screen's own back or create actions lower the
            // same flag.
            ModalBottomSheet(onDismissRequest = { dismissLockChimeSheet(showLockChimeCreationSheet) }, containerColor = ThemeColor.bg) {
                HomeLockChimeSheet(showLockChimeCreationSheet)
            }
        }
    }
}
