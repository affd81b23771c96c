package com.dalrorel.ty.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import kotlinx.coroutines.CoroutineScope

// The small event handlers that the home screen wires to its controls: they set state flags,
// select tabs and open details.
object HomeScreenKt {

    /**
     * Kept separate from onPageMessageItemClick and onMessageClick, which do the same thing, so
     * each call site can change on its own.
     */
    internal fun onPageMessageClick(
        selectedMessageState: MutableState<UnifiedMessageItem?>,
        item: UnifiedMessageItem,
    ) {
        setSelectedMessage(selectedMessageState, item)
    }

    internal fun onGroupBuyDetailClick(activeGroupBuys: SnapshotStateList<GroupBuyRoute>, groupBuyId: Int) {
        openGroupBuyDetail(activeGroupBuys, groupBuyId)
        println("🛍️ [HomeScreen] 打开团购详情: $groupBuyId")
    }

    internal fun onGroupBuyMerchantClick(activeGroupBuys: SnapshotStateList<GroupBuyRoute>, merchantId: Int) {
        openGroupBuyMerchant(activeGroupBuys, merchantId)
        println("🏪 [HomeScreen] 打开团购商家: $merchantId")
    }

    /**
     * Opening an image post sets flag38 and clears flag35, so the image view and the video list
     * are never both shown from here.
     */
    internal fun onImagePostClick(
        selectedPostState: MutableState<Post?>,
        flag38State: MutableState<Boolean>,
        flag35State: MutableState<Boolean>,
        post: Post,
    ) {
        println("📱 [HomeScreen] 收到图文帖子点击，postId: ${post.id}")
        setSelectedPost(selectedPostState, post)
        setFlag38(flag38State, true)
        setFlag35(flag35State, false)
        // This reads selectedPostState back after the write, so the log confirms the post was
        // stored before the detail opens.
        println("🖼️ [HomeScreen] 准备打开图文详情，selectedPost: ${selectedPost(selectedPostState) != null}")
    }

    /**
     * The mirror of onImagePostClick: flag35 goes on and flag38 goes off.
     */
    internal fun onVideoListClick(
        videoPostsState: MutableState<List<Post>>,
        videoIndexState: MutableState<Int>,
        flag35State: MutableState<Boolean>,
        flag38State: MutableState<Boolean>,
        videoPosts: List<Post>,
        index: Int,
    ) {
        println("📱 [HomeScreen] 收到视频列表点击，视频数: ${videoPosts.size}, 索引: $index")
        setVideoPosts(videoPostsState, videoPosts)
        // The index is stored as given and is not checked against videoPosts.size here, so an
        // out-of-range index reaches whatever reads videoIndexState.
        setVideoIndex(videoIndexState, index)
        setFlag35(flag35State, true)
        setFlag38(flag38State, false)
        println("🎬 [HomeScreen] 准备打开视频列表")
    }

    /**
     * Opening a wrapped post turns flag44 on and both flag38 and flag35 off.
     */
    internal fun onWrapPostClick(
        postIndexState: MutableState<Int?>,
        flag44State: MutableState<Boolean>,
        flag38State: MutableState<Boolean>,
        flag35State: MutableState<Boolean>,
        post: Post,
    ) {
        // Falls back to the post id when the post has no wrap id.
        setPostIndex(postIndexState, post.wrapId ?: post.id.toInt())
        setFlag44(flag44State, true)
        setFlag38(flag38State, false)
        setFlag35(flag35State, false)
    }

    internal fun onPageShowFlag165(flag165State: MutableState<Boolean>) {
        setFlag165(flag165State, true)
    }

    internal fun onPageShowFlag174(flag174State: MutableState<Boolean>) {
        setFlag174(flag174State, true)
    }

    internal fun onPageShowFlag177(flag177State: MutableState<Boolean>) {
        setFlag177(flag177State, true)
    }

    /**
     * Both page-show variants turn flag144 on and differ only in the value written to flag147,
     * which is set first.
     */
    internal fun onPageShowFlag144WithFlag147(
        flag147State: MutableState<Boolean>,
        flag144State: MutableState<Boolean>,
    ) {
        setFlag147(flag147State, true)
        setFlag144(flag144State, true)
    }

    internal fun onPageShowFlag144WithoutFlag147(
        flag147State: MutableState<Boolean>,
        flag144State: MutableState<Boolean>,
    ) {
        setFlag147(flag147State, false)
        setFlag144(flag144State, true)
    }

    internal fun onPageShowFlag171(flag171State: MutableState<Boolean>) {
        setFlag171(flag171State, true)
    }

    internal fun onPageShowFlag168(flag168State: MutableState<Boolean>) {
        setFlag168(flag168State, true)
    }

    internal fun onPageSelectMapTab(
        tabs: List<HomeTabSpec>,
        onTabSelected: (Int) -> Unit,
        scope: CoroutineScope,
        selectedTabState: MutableState<Int>,
        pagerState: PagerState,
    ) {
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
        setFlag80(flag80State, true)
    }

    /**
     * Same state changes as onGroupBuyClick: the id is stored before flag47 is raised, and flag53
     * is cleared.
     */
    internal fun onPageGroupBuyClick(
        selectedId50State: MutableState<Long?>,
        flag47State: MutableState<Boolean>,
        flag53State: MutableState<Boolean>,
        id: Long,
    ) {
        setSelectedId50(selectedId50State, id)
        setFlag47(flag47State, true)
        setFlag53(flag53State, false)
    }

    internal fun onPageOpenPostDetail(
        scope: CoroutineScope,
        selectedPostState: MutableState<Post?>,
        flagState1: MutableState<Boolean>,
        flagState2: MutableState<Boolean>,
        flagState3: MutableState<Boolean>,
        flagState4: MutableState<Boolean>,
        flagState5: MutableState<Boolean>,
        flagState6: MutableState<Boolean>,
        index: Int,
    ) {
        openPostDetail(scope, selectedPostState, flagState1, flagState2, flagState3, flagState4, flagState5, flagState6, index)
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
     * Opening an activity clears productIdState and flag56, so only one of activity detail and
     * product detail is active. It also closes the image and video views.
     */
    internal fun onPageActivityClick(
        selectedId65State: MutableState<Long?>,
        flag62State: MutableState<Boolean>,
        productIdState: MutableState<String?>,
        flag56State: MutableState<Boolean>,
        flag38State: MutableState<Boolean>,
        flag35State: MutableState<Boolean>,
        activityId: Long,
    ) {
        setSelectedId65(selectedId65State, activityId)
        setFlag62(flag62State, true)
        setProductId(productIdState, null)
        setFlag56(flag56State, false)
        setFlag38(flag38State, false)
        setFlag35(flag35State, false)
    }

    /**
     * The counterpart of onPageActivityClick: the product is selected and the activity id and
     * flag62 are cleared.
     */
    internal fun onPageProductClick(
        productIdState: MutableState<String?>,
        flag56State: MutableState<Boolean>,
        selectedId65State: MutableState<Long?>,
        flag62State: MutableState<Boolean>,
        flag38State: MutableState<Boolean>,
        flag35State: MutableState<Boolean>,
        productId: String,
    ) {
        setProductId(productIdState, productId)
        setFlag56(flag56State, true)
        setSelectedId65(selectedId65State, null)
        setFlag62(flag62State, false)
        setFlag38(flag38State, false)
        setFlag35(flag35State, false)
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

    internal fun onPageTripPlanIdClick(
        selectedId86State: MutableState<Long?>,
        flag83State: MutableState<Boolean>,
        planId: Long,
    ) {
        setSelectedId86(selectedId86State, planId)
        setFlag83(flag83State, true)
    }

    /**
     * Same effect as onPageTripPlanIdClick, with the id taken from the summary.
     */
    internal fun onPageTripPlanClick(
        selectedId86State: MutableState<Long?>,
        flag83State: MutableState<Boolean>,
        plan: TripPlanSummary,
    ) {
        setSelectedId86(selectedId86State, plan.id)
        setFlag83(flag83State, true)
    }

    /**
     * When aid is zero or negative, nothing changes, so the current selection and flag62 stay as
     * they are.
     */
    internal fun onPageActiveItemClick(
        selectedId65State: MutableState<Long?>,
        flag62State: MutableState<Boolean>,
        activity: ActiveListItem,
    ) {
        // Items without a valid activity id are ignored.
        if (activity.aid > 0L) {
            setSelectedId65(selectedId65State, activity.aid)
            setFlag62(flag62State, true)
        }
    }

    /**
     * Unlike onPageProductClick, this leaves the activity selection and the flag38 and flag35
     * views untouched.
     */
    internal fun onPageProductDetailClick(
        productIdState: MutableState<String?>,
        flag56State: MutableState<Boolean>,
        productId: String,
    ) {
        setProductId(productIdState, productId)
        setFlag56(flag56State, true)
        println("🛍️ [HomeScreen] 打开商品详情: $productId")
    }

    internal fun onPageShowFlag144(flag144State: MutableState<Boolean>) {
        setFlag144(flag144State, true)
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

    internal fun onPageOpenOrderList(flag99State: MutableState<Boolean>) {
        setFlag99(flag99State, true)
        println("📋 [HomeScreen] 打开订单列表")
    }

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
        swipeHomeTabFromSelector(tabs, selectedTabState, kind, onTabSelected, scope, pagerState, offset)
    }

    internal fun onLeadingAction(
        kind: HomeTabKind,
        scope: CoroutineScope,
        idState: MutableState<Long?>,
        flagState1: MutableState<Boolean>,
        flagState2: MutableState<Boolean>,
        flagState3: MutableState<Boolean>,
        flagState4: MutableState<Boolean>,
    ) {
        handleHomeLeadingAction(kind, scope, idState, flagState1, flagState2, flagState3, flagState4)
    }

    internal fun onTrailingAction(
        kind: HomeTabKind,
        idState: MutableState<Long?>,
        flagState1: MutableState<Boolean>,
        flagState2: MutableState<Boolean>,
        flagState3: MutableState<Boolean>,
    ) {
        handleHomeTrailingAction(kind, idState, flagState1, flagState2, flagState3)
    }

    internal fun onDismissFlag141(flag141State: MutableState<Boolean>) {
        setFlag141(flag141State, false)
    }

    internal fun onMessageClick(
        selectedMessageState: MutableState<UnifiedMessageItem?>,
        item: UnifiedMessageItem,
    ) {
        setSelectedMessage(selectedMessageState, item)
    }

    /**
     * flag147 is cleared together with flag144, so a later onPageShowFlag144 call starts without
     * flag147 set.
     */
    internal fun onDismissFlag144(
        flag144State: MutableState<Boolean>,
        flag147State: MutableState<Boolean>,
    ) {
        setFlag144(flag144State, false)
        setFlag147(flag147State, false)
    }

    internal fun onGroupBuyClick(
        selectedId50State: MutableState<Long?>,
        flag47State: MutableState<Boolean>,
        flag53State: MutableState<Boolean>,
        id: Long,
    ) {
        setSelectedId50(selectedId50State, id)
        setFlag47(flag47State, true)
        setFlag53(flag53State, false)
    }

    internal fun onDismissFlag150(flag150State: MutableState<Boolean>) {
        setFlag150(flag150State, false)
    }

    /**
     * Picking a group buy from the flag150 view also closes that view, after the selection is
     * stored.
     */
    internal fun onFlag150GroupBuyClick(
        selectedId50State: MutableState<Long?>,
        flag47State: MutableState<Boolean>,
        flag53State: MutableState<Boolean>,
        flag150State: MutableState<Boolean>,
        id: Long,
    ) {
        setSelectedId50(selectedId50State, id)
        setFlag47(flag47State, true)
        setFlag53(flag53State, false)
        setFlag150(flag150State, false)
    }

    /**
     * Selecting a message from the flag150 view stores it first, then closes the view.
     */
    internal fun onFlag150MessageClick(
        selectedMessageState: MutableState<UnifiedMessageItem?>,
        flag150State: MutableState<Boolean>,
        item: UnifiedMessageItem,
    ) {
        setSelectedMessage(selectedMessageState, item)
        setFlag150(flag150State, false)
    }

    /**
     * pendingProductIdState is cleared with flag153, so a dismissed flag153 view leaves no product
     * pending.
     */
    internal fun onDismissFlag153(
        flag153State: MutableState<Boolean>,
        pendingProductIdState: MutableState<String?>,
    ) {
        setFlag153(flag153State, false)
        setPendingProductId(pendingProductIdState, null)
    }

    /**
     * Every exit from the flag153 view clears pendingProductIdState as well as flag153, whether it
     * ends in a post, a video list, a group buy or a product.
     */
    internal fun onFlag153PostClick(
        selectedPostState: MutableState<Post?>,
        flag38State: MutableState<Boolean>,
        flag153State: MutableState<Boolean>,
        pendingProductIdState: MutableState<String?>,
        post: Post,
    ) {
        // Unlike onImagePostClick, flag35 is not cleared on this path.
        setSelectedPost(selectedPostState, post)
        setFlag38(flag38State, true)
        setFlag153(flag153State, false)
        setPendingProductId(pendingProductIdState, null)
    }

    /**
     * Unlike onVideoListClick, flag38 is not cleared on this path.
     */
    internal fun onFlag153VideoListClick(
        videoPostsState: MutableState<List<Post>>,
        videoIndexState: MutableState<Int>,
        flag35State: MutableState<Boolean>,
        flag153State: MutableState<Boolean>,
        pendingProductIdState: MutableState<String?>,
        videoPosts: List<Post>,
        index: Int,
    ) {
        setVideoPosts(videoPostsState, videoPosts)
        setVideoIndex(videoIndexState, index)
        setFlag35(flag35State, true)
        setFlag153(flag153State, false)
        setPendingProductId(pendingProductIdState, null)
    }

    internal fun onFlag153GroupBuyClick(
        selectedId50State: MutableState<Long?>,
        flag47State: MutableState<Boolean>,
        flag53State: MutableState<Boolean>,
        flag153State: MutableState<Boolean>,
        pendingProductIdState: MutableState<String?>,
        id: Long,
    ) {
        setSelectedId50(selectedId50State, id)
        setFlag47(flag47State, true)
        setFlag53(flag53State, false)
        setFlag153(flag153State, false)
        setPendingProductId(pendingProductIdState, null)
    }

    internal fun onFlag153ProductClick(
        productIdState: MutableState<String?>,
        flag56State: MutableState<Boolean>,
        flag153State: MutableState<Boolean>,
        pendingProductIdState: MutableState<String?>,
        productId: String,
    ) {
        setProductId(productIdState, productId)
        setFlag56(flag56State, true)
        setFlag153(flag153State, false)
        setPendingProductId(pendingProductIdState, null)
    }

    internal fun onDismissFlag165(flag165State: MutableState<Boolean>) {
        setFlag165(flag165State, false)
    }

    internal fun onDismissFlag168(flag168State: MutableState<Boolean>) {
        setFlag168(flag168State, false)
    }
}
