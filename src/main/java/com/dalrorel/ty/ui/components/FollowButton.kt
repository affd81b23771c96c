/*
 * Shows a small round follow button for another user: it decides from a follow-status request
 * whether to show itself, and sends a follow request when tapped. A LaunchedEffect keyed on
 * targetUserId skips the user's own id. Otherwise it asks for the mutual follow status and sets
 * remembered flags. The Box renders only when showButton is true, checking has finished and the
 * user is not yet following. A tap needs a login, blocks repeat taps with isToggling and calls
 * toggleFollow. On success the icon becomes a scaled-up check, and the button is hidden soon
 * after.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.LoginCoordinator
import com.dalrorel.ty.data.UserSession

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 关注按钮组件
 * 1. 检查双向关注状态（isfollow: 我关注对方, istfollow: 对方关注我）
 * 2. 如果已关注，不显示按钮
 * 3. 如果未关注，显示 "+" 按钮
 * 4. 关注成功后变为 "✓"，然后消失
 * 5. 如果是自己，不显示按钮
 * 
 * @param targetUserId 目标用户ID
 */
@Composable
fun FollowButton(
    targetUserId: Long,
    modifier: Modifier = Modifier
) {
    val apiService = DalrorelApplication.apiService
    // This scope belongs to the composition, so a follow request launched from a click is
    // cancelled if FollowButton leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // ✅ 状态管理
    var isFollowing by remember { mutableStateOf(false) }  // 是否已关注
    // Starts true, so nothing renders until the status check below has finished.
    var isChecking by remember { mutableStateOf(true) }     // 是否正在检查
    var showButton by remember { mutableStateOf(false) }    // 是否显示按钮
    var showCheckIcon by remember { mutableStateOf(false) } // 是否显示小对号
    // Set before toggleFollow is launched and cleared in finally, so only one request is in flight
    // at a time.
    var isToggling by remember { mutableStateOf(false) }    // 是否正在提交关注请求
    
    // These prints sit in the composable body, so they run again on every recomposition, including
    // each flag change.
    println("🔍 [FollowButton] ========== 初始化 ==========")
    println("🔍 [FollowButton] targetUserId: $targetUserId")
    println("🔍 [FollowButton] 检查是否是自己: ${UserSession.isMyself(targetUserId)}")
    
    // 动画状态
    val buttonScale by animateFloatAsState(
        targetValue = if (showCheckIcon) 1.2f else 1f,
        animationSpec = spring(
            dampingRatio = 0.6f,
            stiffness = 300f
        ),
        label = "buttonScale"
    )
    
    // Starts at 0 because showButton starts false, so the button fades in over 300 ms once the
    // check makes it visible.
    val buttonAlpha by animateFloatAsState(
        targetValue = if (showButton) 1f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "buttonAlpha"
    )
    
    // Keyed on targetUserId, so the check runs again when the target changes.
    LaunchedEffect(targetUserId) {
        // ✅ 如果是自己的信息，不显示按钮
        if (UserSession.isMyself(targetUserId)) {
            println("ℹ️ [FollowButton] 是自己，不显示按钮")
            isChecking = false
            showButton = false
            // Leaves showButton false, so the render condition below is never met for the user's
            // own id.
            return@LaunchedEffect
        }
        
        // The check runs in the effect's scope, so a change of targetUserId cancels it, as does
        // FollowButton leaving composition.
        launch {
            try {
                println("📡 [FollowButton] 开始检查关注状态，userId=$targetUserId")
                
                // ✅ 调用检查关注状态接口（这个已经包含了双向关注状态）
                val statusResp = apiService.checkMutualFollowStatus(targetUserId)
                
                // A 200 code without data goes to the else branch, the same as any other code.
                if (statusResp.code == 200 && statusResp.data != null) {
                    val status = statusResp.data
                    // A null or any value other than 1 counts as not following. For example, a
                    // null isfollow becomes 0, which gives false, and the button shows.
                    val isFollowingFromStatus = (status.isfollow ?: 0) == 1  // 我关注对方
                    // Only logged; whether the other user follows back has no effect on
                    // visibility.
                    val istfollow = (status.istfollow ?: 0) == 1              // 对方关注我
                    
                    println("📊 [FollowButton] 关注状态API响应:")
                    println("   - 我关注对方 (isfollow): $isFollowingFromStatus")
                    println("   - 对方关注我 (istfollow): $istfollow")
                    
                    isFollowing = isFollowingFromStatus
                    isChecking = false
                    
                    // ✅ 如果未关注，显示按钮
                    if (!isFollowingFromStatus) {
                        showButton = true
                        println("✅ [FollowButton] 未关注，显示按钮")
                    } else {
                        showButton = false
                        println("✅ [FollowButton] 已关注，不显示按钮")
                    }
                } else {
                    println("❌ [FollowButton] API响应异常: code=${statusResp.code}")
                    // 如果API失败，默认显示按钮
                    isFollowing = false
                    // A failed response is treated as not followed, so the user can still try to
                    // follow.
                    isChecking = false
                    showButton = true
                }
            } catch (e: Exception) {
                println("❌ [FollowButton] 检查关注状态失败: ${e.message}")
                e.printStackTrace()
                
                // 如果检查失败，默认显示按钮，让用户可以尝试关注
                isFollowing = false
                isChecking = false
                showButton = true
            }
        }
    }
    
    // ✅ 如果已关注或正在检查，不显示按钮
    if (showButton && !isChecking && !isFollowing) {
        println("✅ [FollowButton] 渲染关注按钮，isFollowing=$isFollowing, isChecking=$isChecking")
        // The scale modifier changes only how the button is drawn, not its layout. At 1.2 the 22
        // dp circle draws at about 26.4 dp without moving its neighbours.
        Box(
            modifier = modifier
                .size(22.dp)
                .scale(buttonScale)
                .graphicsLayer(alpha = buttonAlpha)
                .background(
                    color = Color.White.copy(alpha = 0.9f),
                    shape = CircleShape
                )
                .clickable {
                    // ✅ 未登录时先发起登录
                    if (!UserSession.isLoggedIn()) {
                        // Nothing is queued after login; the user has to tap again.
                        LoginCoordinator.login()
                        return@clickable
                    }
                
                // The click handler runs on the main thread and sets the flag before launching, so
                // a second tap before the request ends is ignored.
                if (isToggling) return@clickable
                isToggling = true
                println("👥 [FollowButton] 点击关注按钮，userId=$targetUserId")
                
                coroutineScope.launch {
                    try {
                        println("📡 [FollowButton] 调用toggleFollow API...")
                        val toggleResp = apiService.toggleFollow(targetUserId)
                        
                        // Any 200 from toggleFollow is taken to mean the user now follows the
                        // target.
                        if (toggleResp.code == 200) {
                            println("✅ [FollowButton] API调用成功")
                            
                            // ✅ 立即显示小对号
                            showCheckIcon = true
                            
                            // ✅ 等待一下再隐藏按钮，让用户看到动画
                            delay(500)
                            
                            // ✅ 隐藏按钮
                            showButton = false
                            
                            // ✅ 等待动画完成后更新关注状态
                            delay(300)
                            // Timeline from a 200 response: the check appears at 0 ms, the button
                            // is removed at 500 ms, and isFollowing is set at 800 ms. After that
                            // the render condition stays false.
                            isFollowing = true
                            
                            println("✅ [FollowButton] 关注成功，按钮已隐藏")
                        } else {
                            println("❌ [FollowButton] API响应失败: code=${toggleResp.code}")
                            // The plus icon stays, and once isToggling is cleared the user can tap
                            // again.
                            showCheckIcon = false
                        }
                    } catch (e: Exception) {
                        println("❌ [FollowButton] 关注失败: ${e.message}")
                        e.printStackTrace()
                        showCheckIcon = false
                    } finally {
                        // Runs after success, a failed code or an exception, so a failed request
                        // never leaves the button locked.
                        isToggling = false
                    }
                }
            },
                contentAlignment = Alignment.Center
            ) {
                // The icon and its tint both follow showCheckIcon: a check after a successful
                // follow, a plus before it.
                Icon(
                    if (showCheckIcon) Icons.Default.Check else Icons.Default.Add,
                    "关注",
                    modifier = Modifier.size(14.dp),
                    tint = if (showCheckIcon) Color(0xFF4CAF50) else Color(0xFFFF4081)
                )
            }
    }
}
