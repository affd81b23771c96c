/*
 * Shows a rounded follow button for one target user, with its label driven by a four-value state
 * held in Compose state. When the button first appears, and again whenever targetUserId changes,
 * an effect fetches the follow status and maps its two flags to a state. Any failure in that load
 * falls back to NOT_FOLLOWING. A tap runs toggleFollow, which starts login for logged-out users
 * and otherwise calls the toggle endpoint. The local state flips only when that call reports
 * success. While a toggle is in flight, isProcessing disables clicks and replaces the label with
 * "...".
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.ui.theme.ThemeColor

import kotlinx.coroutines.launch

/**
 * 文字版关注按钮组件
 * 
 * 四种状态：
 * 1. 加载中：显示"..."
 * 2. 未关注：显示"关注"
 * 3. 已关注：显示"已关注"
 * 4. 互相关注：显示"互相关注"
 */
@Composable
fun TextFollowButton(
    targetUserId: Long,
    modifier: Modifier = Modifier
) {
    val apiService = DalrorelApplication.apiService
    // This scope is tied to the composition, so a pending toggle coroutine is cancelled if the
    // button leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    
    // 关注状态
    val followState = remember { mutableStateOf(FollowState.LOADING) }
    // While this is true, clickable is disabled, so repeat taps are ignored until the current
    // request finishes.
    val isProcessing = remember { mutableStateOf(false) }
    
    // 加载关注状态
    LaunchedEffect(targetUserId) {
        // The effect restarts when targetUserId changes. This inner launch runs on the effect's
        // scope, so the restart cancels an older load before it can overwrite the new user's state.
        launch {
            try {
                val response = apiService.checkMutualFollowStatus(targetUserId)
                // Both success and non-null data are needed to read the flags. Any other response
                // is shown as not following.
                if (response.isSuccess && response.data != null) {
                    // Each flag counts as true only when it equals 1, so 0 or a null field reads
                    // as false.
                    val isFollowing = response.data?.isfollow == 1
                    val isFollowedByMe = response.data?.istfollow == 1
                    
                    // For example, isfollow=1 with istfollow=0 gives FOLLOWING. isfollow=0 with
                    // istfollow=1 gives NOT_FOLLOWING, because the mutual branch also requires
                    // isFollowing.
                    followState.value = when {
                        isFollowing && isFollowedByMe -> FollowState.MUTUAL_FOLLOW
                        isFollowing -> FollowState.FOLLOWING
                        else -> FollowState.NOT_FOLLOWING
                    }
                    
                    println("✅ [TextFollowButton] 状态: isFollowing=$isFollowing, isFollowedByMe=$isFollowedByMe, state=${followState.value}")
                } else {
                    followState.value = FollowState.NOT_FOLLOWING
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Setting a state here keeps the button from staying stuck on the unclickable
                // LOADING view after an error.
                followState.value = FollowState.NOT_FOLLOWING
            }
        }
    }
    
    // 切换关注
    fun toggleFollow() {
        // A logged-out tap sends no request and leaves the state unchanged.
        if (!UserSession.isLoggedIn) {
            LoginCoordinator.login()
            return
        }
        
        coroutineScope.launch {
            isProcessing.value = true
            try {
                val response = apiService.toggleFollow(targetUserId)
                // A non-success response leaves the state unchanged, and nothing is shown to the
                // user.
                if (response.isSuccess) {
                    // 切换状态
                    followState.value = when (followState.value) {
                        FollowState.NOT_FOLLOWING -> FollowState.FOLLOWING
                        // The flip is local and does not reload the status. After unfollowing from
                        // MUTUAL_FOLLOW, following again shows FOLLOWING, not MUTUAL_FOLLOW, until
                        // the status is reloaded. LOADING falls to the else branch unchanged,
                        // since its view has no click handler.
                        FollowState.FOLLOWING, FollowState.MUTUAL_FOLLOW -> FollowState.NOT_FOLLOWING
                        else -> followState.value
                    }
                    println("✅ [TextFollowButton] 关注状态切换成功: ${followState.value}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs on failure too, so the button is always re-enabled after a toggle
                // attempt.
                isProcessing.value = false
            }
        }
    }
    
    // 渲染按钮
    when (followState.value) {
        // This view has no clickable, so a toggle cannot start before the status load finishes.
        FollowState.LOADING -> {
            // 加载中
            Box(
                modifier = modifier
                    .height(32.dp)
                    .background(
                        ThemeColor.btt,
                        RoundedCornerShape(16.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "...",
                    color = ThemeColor.font,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        
        // The three loaded states share the same styling, click handling and processing
        // placeholder. Only the label text differs.
        FollowState.NOT_FOLLOWING -> {
            // 未关注
            Text(
                text = if (!isProcessing.value) "关注" else "...",
                modifier = modifier
                    .background(
                        ThemeColor.btt,
                        RoundedCornerShape(16.dp)
                    )
                    .clickable(enabled = !isProcessing.value) { toggleFollow() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        FollowState.FOLLOWING -> {
            // 已关注
            Text(
                text = if (!isProcessing.value) "已关注" else "...",
                modifier = modifier
                    .background(
                        ThemeColor.btt,
                        RoundedCornerShape(16.dp)
                    )
                    .clickable(enabled = !isProcessing.value) { toggleFollow() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        FollowState.MUTUAL_FOLLOW -> {
            // 互相关注
            Text(
                text = if (!isProcessing.value) "互相关注" else "...",
                modifier = modifier
                    .background(
                        ThemeColor.btt,
                        RoundedCornerShape(16.dp)
                    )
                    .clickable(enabled = !isProcessing.value) { toggleFollow() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 关注按钮的四种状态
 */
private enum class FollowState { LOADING, NOT_FOLLOWING, FOLLOWING, MUTUAL_FOLLOW }
