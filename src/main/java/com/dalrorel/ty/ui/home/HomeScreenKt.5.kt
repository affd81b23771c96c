package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.accessories.AccessoriesScreen
import com.dalrorel.ty.ui.car.WheelCustomizationScreen
import com.dalrorel.ty.ui.publish.LockChimeCreationScreen
import com.dalrorel.ty.viewmodel.NearbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.HomeAccessoriesSheet(
  showAccessories: MutableState<Boolean>,
  showWheelCustomizationSheet: MutableState<Boolean>
) {
  AccessoriesScreen(
    onBack = { showAccessories.value = false },
    onNavigateToWheels = {
      showAccessories.value = false
      showWheelCustomizationSheet.value = true
    }
  )
}

private fun dismissWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  showWheelCustomizationSheet.value = false
}

@Composable
private fun ColumnScope.HomeWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  WheelCustomizationScreen(
    null,
    onBack = { showWheelCustomizationSheet.value = false }
  )
}

private fun dismissChimeSettingsSheet(showChimeSettingsSheet: MutableState<Boolean>) {
  showChimeSettingsSheet.value = false
}

private fun submitChimeSettings(
  scope: CoroutineScope,
  context: Context,
  nearbyViewModel: NearbyViewModel,
  showSheet: MutableState<Boolean>,
  title: String,
  desc: String,
  option: Int
) {
  // publish runs in the caller's scope, so cancelling that scope also cancels a publish still in
  // progress.
  scope.launch {
    nearbyViewModel.publish(context, title, desc, option)
    // The sheet closes only after publish returns; if publish throws, the coroutine ends early and
    // the sheet stays open.
    showSheet.value = false
  }
}

private fun dismissLockChimeSheet(showLockChimeCreationSheet: MutableState<Boolean>) {
  showLockChimeCreationSheet.value = false
}

@Composable
private fun ColumnScope.HomeLockChimeSheet(
  showLockChimeCreationSheet: MutableState<Boolean>
) {
  LockChimeCreationScreen(
    onBack = { showLockChimeCreationSheet.value = false },
    onCreate = { showLockChimeCreationSheet.value = false }
  )
}

private fun handleUserDetailBackFromMain(
  showUserDetail: MutableState<Boolean>,
  selectedUserId: MutableState<Long?>,
  videoPosts: MutableState<List<Post>>,
  videoInitialIndex: MutableState<Int>,
  showVideoList: MutableState<Boolean>,
  imagePost: MutableState<Post?>,
  showImageDetail: MutableState<Boolean>
) {
  // The argument order differs from this function's parameter order; handleUserDetailBack takes
  // the video and image flags first.
  handleUserDetailBack(showVideoList, showImageDetail, videoPosts, videoInitialIndex, showUserDetail, imagePost, selectedUserId)
}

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

  // Only isVideo == 1 counts as video; any other value, including unknown ones, opens the image
  // detail.
  if (post.isVideo == 1) {
    // A single-item list with index 0 reuses the video feed screen for one post without loading
    // its siblings.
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
  // The list is assigned before showVideoList is raised so the feed never opens with the previous
  // post list.
  videoPosts.value = posts
  // initialIndex is stored as given; it is expected to fall within posts, e.g. 2 for the third
  // video of a five-item list.
  videoInitialIndex.value = initialIndex
  showVideoList.value = true
}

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
  // Clearing the id as well as the flag keeps a later reopen of the user detail from showing the
  // previous user.
  selectedUserIdFromHome.value = null
  showImageDetail.value = false
  showVideoList.value = false
  showPostDetail.value = false

  selectedMessage.value = item
}

private fun onVideoDetailBack(
  showVideoList: MutableState<Boolean>,
  showPostDetail: MutableState<Boolean>,
  videoPosts: MutableState<List<Post>>,
  showUserDetail: MutableState<Boolean>,
  selectedUserId: MutableState<Long?>,
  showImageDetail: MutableState<Boolean>
) {
  handleVideoBack(showVideoList, showPostDetail, videoPosts, showUserDetail, selectedUserId, showImageDetail)
}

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
  // showVideoList stays true and showUserDetail is set on top, so the user detail overlays the
  // video feed; backing out of the user detail returns to the same feed.
  showPostDetail.value = true
  selectedUserId.value = userId
  showVideoList.value = true
  // The image detail is closed here so only the video feed sits under the user detail.
  showImageDetail.value = false
  showUserDetail.value = true
  println(
    "👤 [HomeScreen] 用户详情覆盖显示（从视频详情打开）, after: showVideoList=${showVideoList.value}, showImageDetail=" +
      "${showImageDetail.value}, showUserDetail=${showUserDetail.value}, selectedUserId=${selectedUserId.value}"
  )
}

private fun onVideoHashtagClick(
  initialSearchQuery: MutableState<String>,
  showSearchSheet: MutableState<Boolean>,
  query: String
) {
  openHashtagSearch(initialSearchQuery, showSearchSheet, query)
}

private fun onImageDetailBack(
  showImageDetail: MutableState<Boolean>,
  showPostDetail: MutableState<Boolean>,
  imagePost: MutableState<Post?>,
  showUserDetail: MutableState<Boolean>,
  selectedUserId: MutableState<Long?>,
  showVideoList: MutableState<Boolean>
) {
  handleImageBack(showImageDetail, showPostDetail, imagePost, showUserDetail, selectedUserId, showVideoList)
}

private fun openUserDetailFromImage(
  userId: Long,
  showPostDetail: MutableState<Boolean>,
  selectedUserId: MutableState<Long?>,
  showUserDetail: MutableState<Boolean>
) {
  println("👤 [HomeScreen] 图文详情页点击用户，userId=$userId")
  // Unlike the video path, showImageDetail is left untouched so the image detail stays beneath the
  // user overlay.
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

private fun handleUserDetailBackFromOverlay(
  showUserDetail: MutableState<Boolean>,
  selectedUserId: MutableState<Long?>,
  videoPosts: MutableState<List<Post>>,
  videoInitialIndex: MutableState<Int>,
  showVideoList: MutableState<Boolean>,
  imagePost: MutableState<Post?>,
  showImageDetail: MutableState<Boolean>
) {
  handleUserDetailBack(showVideoList, showImageDetail, videoPosts, videoInitialIndex, showUserDetail, imagePost, selectedUserId)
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
  // Same transition as the Home variant, without logging.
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
  showCommentSheet.value = false
  // The index is reset with the flag so a later open cannot target a stale post.
  commentPostIndex.value = null
}

private fun closeSearchSheet(
  showSearchSheet: MutableState<Boolean>,
  selectedSearchItemId: MutableState<Long?>
) {
  showSearchSheet.value = false
  // The selected item is reset on close so reopening search starts without a selection.
  selectedSearchItemId.value = null
}

private fun openSearchResult(
  item: UnifiedMessageItem,
  selectedMessage: MutableState<UnifiedMessageItem?>
) {
  // The search sheet is left open; the message view is shown above it.
  selectedMessage.value = item
}

private fun closeTripSheet(showTripSheet: MutableState<Boolean>) {
  showTripSheet.value = false
}

private fun openTripDetail(
  plan: TripPlanSummary,
  selectedTripPlanId: MutableState<Long>,
  showTripPlanDetail: MutableState<Boolean>
) {
  // The id is set before the flag so the detail screen reads the right plan when it first appears.
  selectedTripPlanId.value = plan.id
  showTripPlanDetail.value = true
}

private fun closePlanSheet(showPlanSheet: MutableState<Boolean>) {
  showPlanSheet.value = false
}

private fun openPlanEditor(
  plan: TripPlanSummary,
  editPlanId: MutableState<Long?>,
  showPlanEditor: MutableState<Boolean>
) {
  // The plan id is set before the editor opens so it loads that plan rather than a previous one.
  editPlanId.value = plan.id
  showPlanEditor.value = true
}

private fun closePlanEditor(showPlanEditor: MutableState<Boolean>, editPlanId: MutableState<Long?>) {
  showPlanEditor.value = false
  // Clearing editPlanId means the next open without a plan starts with no plan to edit.
  editPlanId.value = null
}
