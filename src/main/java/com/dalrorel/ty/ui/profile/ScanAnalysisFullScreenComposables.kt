/*
 * Provides composable lambdas for the full-screen scan analysis view: a dimming overlay with a
 * floating gradient circle, plus white close and mode-switch icons. The overlay's
 * AnimatedVisibilityScope receiver means it runs as AnimatedVisibility content, so the circle
 * enters and exits with that animation. Each val is created once, so callers share one instance.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.profile.components.FloatingGradientCircle

/**
 * ScanAnalysisFullScreenScreen 使用的 Composable lambda 单例。
 */
internal object ScanAnalysisFullScreenComposables {
    /**
     * Black at 70% alpha dims the content beneath while leaving it visible. The circle fills the
     * same bounds and is anchored top-start.
     */
    val fullScreenOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f)),
            contentAlignment = Alignment.TopStart
        ) {
            // 浮动动效圆圈（跟随动画消失）
            FloatingGradientCircle(
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "关闭",
            tint = Color.White
        )
    }

    /**
     * This icon is fixed at 20dp, unlike the close icon, which is left unsized.
     */
    val modeSwitchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_pic16),
            contentDescription = "切换模式",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
