package com.dalrorel.ty.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalrorel.ty.data.api.MyActiveJoinListItem
import com.dalrorel.ty.data.api.UnifiedMessageItem
import kotlinx.coroutines.CoroutineScope

// Event callbacks for the home screen that open, close and update its panels, order
// details, group-buy routes, cart and messages.
internal inline fun onTimedAction(
    timedOpenState: MutableState<Boolean>,
    imageErrorState: MutableState<Long?>,
    selectedMerchantIdState: MutableState<Long?>,
    isLoadingState: MutableState<Boolean>,
    itemId: Long
) {
    // Closes the sheet and clears its item id before selecting the new id, so the panel is not
    // left showing an older item while loading starts.
    setSheetOpen(timedOpenState, false)
    setSheetItemId(imageErrorState, null)
    setSelectedId(selectedMerchantIdState, itemId)
    setLoading(isLoadingState, true)
}
/**
 * Undoes onTimedAction: clears loading and the selected id, and stamps the current wall-clock time
 * in milliseconds as the last action time.
 */
internal inline fun onTimedReset(
    isLoadingState: MutableState<Boolean>,
    selectedMerchantIdState: MutableState<Long?>,
    lastActionTimeState: MutableState<Long>
) {
    setLoading(isLoadingState, false)
    setSelectedId(selectedMerchantIdState, null)
    setLastActionTime(lastActionTimeState, System.currentTimeMillis())
}
internal inline fun onDialogClose(dialogOpenState: MutableState<Boolean>) {
    setDialogOpen(dialogOpenState, false)
}
internal inline fun onJoinItemClick(
    jidTextState: MutableState<String?>,
    flagOpenState: MutableState<Boolean>,
    item: MyActiveJoinListItem
) {
    // Only positive jid values are opened; a jid of zero or below leaves both the text and the
    // flag untouched.
    if (item.jid > 0) {
        setJidText(jidTextState, item.jid.toString())
        setFlagOpen(flagOpenState, true)
    }
}
/**
 * Closes the flag first, then clears the text, reversing onJoinItemClick.
 */
internal inline fun onJoinReset(
    flagOpenState: MutableState<Boolean>,
    jidTextState: MutableState<String?>
) {
    setFlagOpen(flagOpenState, false)
    setJidText(jidTextState, null)
}
internal inline fun onProductDetailClose(
    productDetailOpenState: MutableState<Boolean>,
    productDetailIdState: MutableState<String?>
) {
    println("🛍️ [HomeScreen] 关闭商品详情")
    setProductDetailOpen(productDetailOpenState, false)
    setProductDetailId(productDetailIdState, null)
}
/**
 * Switches from product detail to order detail. The product panel and its id are cleared first so
 * both panels are never open together.
 */
internal inline fun onProductOrderOpen(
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
    // Loading is set to false here, unlike onOrderListOpen, which sets it to true when opening the
    // same detail panel.
    setOrderDetailLoading(orderDetailLoadingState, false)
    setOrderDetailOpen(orderDetailOpenState, true)
}
internal inline fun onGroupBuyDetailClose(groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>) {
    println("🛍️ [HomeScreen] 关闭团购详情")
    popGroupBuyRoute(groupBuyRouteStack)
}
/**
 * The merchant route is pushed onto groupBuyRouteStack; the matching close pops it.
 */
internal inline fun onGroupBuyMerchantOpen(
    groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>,
    merchantId: Int
) {
    openGroupBuyMerchant(groupBuyRouteStack, merchantId)
    println("🏪 [HomeScreen] 从团购详情打开商家: $merchantId")
}
/**
 * Pops one route, so closing returns to whatever route lies beneath it on the stack.
 */
internal inline fun onGroupBuyMerchantClose(groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>) {
    println("🏪 [HomeScreen] 关闭团购商家页")
    popGroupBuyRoute(groupBuyRouteStack)
}
internal inline fun onGroupBuyDetailOpen(
    groupBuyRouteStack: SnapshotStateList<GroupBuyRoute>,
    dealId: Int
) {
    openGroupBuyDetail(groupBuyRouteStack, dealId)
    println("🛍️ [HomeScreen] 从商家页打开团购详情: $dealId")
}
/**
 * Clears the cart loading flag without opening the cart, then reloads the count through
 * countScope.
 */
internal inline fun onCartRefresh(
    cartLoadingState: MutableState<Boolean>,
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    setCartLoading(cartLoadingState, false)
    refreshCartCount(countScope, cartCountState)
}
/**
 * The ids are stored before the cart opens, so the cart never opens with the previous id list.
 */
internal inline fun onCartIdsLoaded(
    cartIdsState: MutableState<List<String>>,
    cartLoadingState: MutableState<Boolean>,
    cartOpenState: MutableState<Boolean>,
    ids: List<String>
) {
    setCartIds(cartIdsState, ids)
    setCartLoading(cartLoadingState, false)
    setCartOpen(cartOpenState, true)
}
internal inline fun onCartRefreshOnly(
    countScope: CoroutineScope,
    cartCountState: MutableState<Int>
) {
    refreshCartCount(countScope, cartCountState)
}
internal inline fun onCartClose(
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
 * Performs the same steps, in the same order, as onCartClose.
 */
internal inline fun onCartCloseAlt(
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
 * Closes the cart and clears its ids, as onCartClose does, before opening order detail for
 * orderId.
 */
internal inline fun onCartOrderOpen(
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
internal inline fun onOrderListClose(orderListOpenState: MutableState<Boolean>) {
    println("📋 [HomeScreen] 关闭订单列表")
    setOrderListOpen(orderListOpenState, false)
}
/**
 * The id and loading flag are set before the list closes and the detail opens, so the detail panel
 * starts with the new id and shows loading.
 */
internal inline fun onOrderListOpen(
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
 * Delegates to handleOrderDetailBack with the detail and list states.
 */
internal inline fun onOrderDetailBack(
    orderDetailOpenState: MutableState<Boolean>,
    orderDetailLoadingState: MutableState<Boolean>,
    orderDetailIdState: MutableState<String?>,
    orderListOpenState: MutableState<Boolean>
) {
    handleOrderDetailBack(
        orderDetailOpenState,
        orderDetailLoadingState,
        orderDetailIdState,
        orderListOpenState
    )
}
internal inline fun onGroupBuyOrderClose(orderPageOpenState: MutableState<Boolean>) {
    setOrderPageOpen(orderPageOpenState, false)
}
/**
 * Stores the order number and opens the group-buy order detail, closes the order page, and sets
 * the group-buy detail flag to true.
 */
internal inline fun onGroupBuyOrderOpen(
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
 * Delegates to handleGroupBuyOrderDetailBack with the two detail flags, the order id and the order
 * page state.
 */
internal inline fun onGroupBuyOrderBack(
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
internal inline fun onMessageCleared(selectedMessageState: MutableState<UnifiedMessageItem?>) {
    setSelectedMessage(selectedMessageState, null)
}
internal inline fun onMessageDetailClose(messageDetailOpenState: MutableState<Boolean>) {
    setMessageDetailOpen(messageDetailOpenState, false)
}
/**
 * Sets the detail flag to false and then stores the message; nothing in this function sets the
 * flag to true.
 */
internal inline fun onMessageOpen(
    messageDetailOpenState: MutableState<Boolean>,
    selectedMessageState: MutableState<UnifiedMessageItem?>,
    message: UnifiedMessageItem
) {
    setMessageDetailOpen(messageDetailOpenState, false)
    setSelectedMessage(selectedMessageState, message)
}
