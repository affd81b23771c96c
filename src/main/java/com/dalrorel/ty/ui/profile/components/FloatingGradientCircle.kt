/*
 * Draws an animated background of two large, soft radial-gradient circles that drift around the
 * canvas centre, plus a faint halo that mirrors the first circle. Four Animatable offsets hold the
 * positions. An endless effect sets them new random targets, and the Canvas reads their values on
 * every frame.
 */
package com.dalrorel.ty.ui.profile.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

@Composable
fun FloatingGradientCircle(modifier: Modifier = Modifier) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    
    // 动态获取屏幕尺寸
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    
    // 多个漂浮圆形的位置动画
    val offset1X = remember { Animatable(0f) }
    // The first circle starts 20% of the screen height above centre and the second starts 20%
    // below. With no keys, remember keeps these first values.
    val offset1Y = remember { Animatable(-screenHeightPx * 0.2f) }
    
    val offset2X = remember { Animatable(0f) }
    val offset2Y = remember { Animatable(screenHeightPx * 0.2f) }
    
    // Keyed on Unit, this runs once per entry into composition and keeps the screen sizes captured
    // then. It is cancelled when the composable leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // 第一个圆形的动画 - 整个屏幕范围漂浮
            launch {
                // A new animateTo on the same Animatable cancels the one still running. Because
                // the loop retargets every 300 ms, the 6000 ms tween mostly sets how far the
                // circle moves before its next target.
                offset1X.animateTo(
                    targetValue = Random.nextFloat() * screenWidthPx * 0.6f - screenWidthPx * 0.3f,
                    animationSpec = tween(
                        durationMillis = 6000,
                        easing = EaseInOut
                    )
                )
            }
            
            launch {
                offset1Y.animateTo(
                    targetValue = Random.nextFloat() * screenHeightPx * 0.8f - screenHeightPx * 0.2f,
                    animationSpec = tween(
                        durationMillis = 6000,
                        easing = EaseInOut
                    )
                )
            }
            
            // 第二个圆形的动画 - 整个屏幕范围漂浮
            launch {
                // The 7000 ms tween makes the second circle move a little slower than the first.
                offset2X.animateTo(
                    targetValue = Random.nextFloat() * screenWidthPx * 0.6f - screenWidthPx * 0.3f,
                    animationSpec = tween(
                        durationMillis = 7000,
                        easing = EaseInOut
                    )
                )
            }
            
            launch {
                offset2Y.animateTo(
                    targetValue = Random.nextFloat() * screenHeightPx * 0.8f - screenHeightPx * 0.2f,
                    animationSpec = tween(
                        durationMillis = 7000,
                        easing = EaseInOut
                    )
                )
            }
            
            // 每 300 毫秒重新设定漂浮目标
            delay(300)
        }
    }
    
    // The draw block reads each Animatable.value, so every animation frame triggers a redraw.
    Canvas(
        modifier = modifier.fillMaxSize()
    ) {
        // 中心位置
        val centerX = size.width / 2
        val centerY = size.height / 2
        
        // 第一个大的漂浮圆形 - 青色渐变
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Cyan.copy(alpha = 0.25f),
                    Color.Cyan.copy(alpha = 0.15f),
                    Color.Blue.copy(alpha = 0.08f),
                    Color.Blue.copy(alpha = 0.03f),
                    Color.Transparent
                ),
                center = Offset(centerX + offset1X.value, centerY + offset1Y.value),
                radius = size.width * 1.2f
            ),
            center = Offset(centerX + offset1X.value, centerY + offset1Y.value),
            radius = size.width * 1.2f
        )
        
        // 第二个大的漂浮圆形 - 蓝色渐变
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Blue.copy(alpha = 0.2f),
                    Color.Blue.copy(alpha = 0.12f),
                    Color.Cyan.copy(alpha = 0.06f),
                    Color.Cyan.copy(alpha = 0.02f),
                    Color.Transparent
                ),
                center = Offset(centerX + offset2X.value, centerY + offset2Y.value),
                radius = size.width * 1.0f
            ),
            center = Offset(centerX + offset2X.value, centerY + offset2Y.value),
            radius = size.width * 1.0f
        )
        
        // 中心区域的微妙白色/浅蓝光晕
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.08f),
                    Color.Cyan.copy(alpha = 0.04f),
                    Color.Transparent
                ),
                center = Offset(centerX - offset1X.value * 0.5f, centerY - offset1Y.value * 0.5f),
                radius = size.width * 1.2f * 0.7f
            ),
            center = Offset(centerX - offset1X.value * 0.5f, centerY - offset1Y.value * 0.5f),
            radius = size.width * 1.2f * 0.7f
        )
    }
}
