package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.utils.PostPublishManager
import com.dalrorel.ty.viewmodel.FeedViewModel

/**
 * The no-op callbacks ignore their argument and return Unit.
 */
private fun noopIntCallback(index: Int) = Unit

private fun noopBooleanCallback(enabled: Boolean) = Unit

private fun noopUnit() = Unit

private fun noopUnitTwo() = Unit

/**
 * The state is created with mutableStateOf, so writes made through the helpers below are observed
 * by Compose and trigger recomposition of readers.
 */
private fun newIntState(initialValue: Int): MutableState<Int> = mutableStateOf(initialValue)

private fun readIntValueA(state: MutableState<Int>): Int = state.value

/**
 * Every write helper assigns the value directly; writing the current value again is allowed.
 */
private fun writeIntValueA(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun sizeOfList(list: List<*>): Int = list.size

/**
 * Each call returns a new grid state starting at the first item, so a caller wanting to keep its
 * scroll position must hold on to the instance.
 */
private fun newGridStateA(): LazyStaggeredGridState = LazyStaggeredGridState()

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

private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag44(state: MutableState<Boolean>, enabled: Boolean) {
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

private fun readFlag55(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag56(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readStringE(state: MutableState<String>): String = state.value

private fun readFlag61(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag62(state: MutableState<Boolean>, enabled: Boolean) {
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

private fun readFlag82(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag83(state: MutableState<Boolean>, enabled: Boolean) {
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
    // Keyed on context, so a new context unregisters the old listener and registers a fresh one.
    // The same context is used for both calls, so each receiver is removed from the place it was
    // added.
    DisposableEffect(context) {
        // Both callback arguments are ignored; any publish event triggers a full feed refresh.
        val receiver = PostPublishManager.registerListener(context) { _, _ ->
            feedViewModel.refresh()
        }
        onDispose {
            PostPublishManager.unregisterListener(context, receiver)
        }
    }
}

private fun handleUserDetailBack(
    isFromUserDetail: MutableState<Boolean>,
    showUserDetail: MutableState<Boolean>,
    selectedImagePost: MutableState<Post?>,
    showImageDetail: MutableState<Boolean>,
    selectedVideoList: MutableState<List<Post>>,
    showVideoList: MutableState<Boolean>,
    selectedUserId: MutableState<Long?>
) {
    // Logged before any write, so the line shows the origin flag as it was when the back press
    // arrived.
    println("👤 [HomeScreen] 关闭用户详情，isFromUserDetail=${readIsFromUserDetail(isFromUserDetail)}")
    // The user detail is hidden first in every branch, so the return target is only a matter of
    // which other screen gets shown again.
    writeShowUserDetail(showUserDetail, false)
    // The image post is checked before the video list, so if both are still set, back from user
    // detail returns to the image detail, not the video list.
    if (readIsFromUserDetail(isFromUserDetail)) {
        if (readImagePost(selectedImagePost) != null) {
            writeShowImageDetail(showImageDetail, true)
            // The origin flag is cleared in each branch. This stops a later back press from
            // treating the restored screen as a second trip out of user detail.
            writeIsFromUserDetail(isFromUserDetail, false)
            println("🔙 [HomeScreen] 返回到图文详情页")
        } else if (readVideoList(selectedVideoList).isNotEmpty()) {
            writeShowVideoList(showVideoList, true)
            writeIsFromUserDetail(isFromUserDetail, false)
            println("🔙 [HomeScreen] 返回到视频详情页")
        } else {
            // Nothing is left to return to, so the selected user is dropped as well. The flag is
            // still reset, so no stale origin survives.
            writeSelectedUserId(selectedUserId, null)
            writeIsFromUserDetail(isFromUserDetail, false)
        }
    } else {
        // Opened straight from the home feed, so closing it only forgets the selected user.
        writeSelectedUserId(selectedUserId, null)
    }
}

private fun openHashtagSearch(
    hashtagQueryToOpen: MutableState<String>,
    showHashtagScreen: MutableState<Boolean>,
    hashtag: String
) {
    // Surrounding whitespace is dropped before storing, so " travel " opens the search as
    // "travel".
    val normalized = hashtag.trim()
    // Empty or whitespace-only input returns early and leaves both the query and the screen flag
    // unchanged.
    if (normalized.isBlank()) return
    // The query is written before the screen flag, so the hashtag screen never becomes visible
    // with the previous query.
    writeHashtagQuery(hashtagQueryToOpen, normalized)
    writeShowHashtagScreen(showHashtagScreen, true)
}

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
    // The list is emptied before the origin check. handleUserDetailBack decides on a return to the
    // video list by testing whether this list is non-empty, so leaving it filled would send a
    // later back press from user detail into a video screen that was already closed.
    writeVideoList(selectedVideoList, emptyList())
    if (readIsFromUserDetail(isFromUserDetail)) {
        // Going back into user detail keeps selectedUserId, so the same user is shown again.
        writeShowUserDetail(showUserDetail, true)
        writeIsFromUserDetail(isFromUserDetail, false)
        println("🔙 [HomeScreen] 返回到用户详情页")
    } else {
        writeSelectedUserId(selectedUserId, null)
        println("🔙 [HomeScreen] 返回到首页，已清空 selectedUserId")
        // This is read after the writes above, so showVideoList always logs false here.
        println("🔍 [HomeScreen] 首页状态: showImageDetail=${readShowImageDetail(showImageDetail)}, showVideoList=${readShowVideoList(showVideoList)}, showUserDetail=${readShowUserDetail(showUserDetail)}, selectedUserId=${readSelectedUserId(selectedUserId)}")
    }
}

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
    // The post is cleared for the same reason the video list is emptied on video back.
    // handleUserDetailBack tests it against null to decide whether to reopen the image detail.
    writeImagePost(selectedImagePost, null)
    if (readIsFromUserDetail(isFromUserDetail)) {
        writeShowUserDetail(showUserDetail, true)
        writeIsFromUserDetail(isFromUserDetail, false)
        println("🔙 [HomeScreen] 返回到用户详情页")
    } else {
        writeSelectedUserId(selectedUserId, null)
        println("🔙 [HomeScreen] 返回到首页，已清空 selectedUserId")
        // This is read after the writes above, so showImageDetail always logs false here.
        println("🔍 [HomeScreen] 首页状态: showImageDetail=${readShowImageDetail(showImageDetail)}, showVideoList=${readShowVideoList(showVideoList)}, showUserDetail=${readShowUserDetail(showUserDetail)}, selectedUserId=${readSelectedUserId(selectedUserId)}")
    }
}

private fun handleOrderDetailBack(
    isFromOrderList: MutableState<Boolean>,
    showOrderDetail: MutableState<Boolean>,
    selectedOrderId: MutableState<String?>,
    showOrderList: MutableState<Boolean>
) {
    println("📋 [HomeScreen] 关闭订单详情，isFromOrderList=${readIsFromOrderList(isFromOrderList)}")
    writeShowOrderDetail(showOrderDetail, false)
    // The order id is cleared whether or not the list is reopened, so the list never shows with an
    // order still selected.
    writeSelectedOrderId(selectedOrderId, null)
    // Only an order detail opened from the order list brings the list back. Otherwise closing the
    // detail simply returns to whatever is underneath.
    if (readIsFromOrderList(isFromOrderList)) {
        writeShowOrderList(showOrderList, true)
        // The flag is reset so that an order detail opened later from elsewhere does not reopen
        // the list.
        writeIsFromOrderList(isFromOrderList, false)
        println("🔙 [HomeScreen] 返回到订单列表")
    }
}
