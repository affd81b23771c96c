package com.dalrorel.ty.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.ui.theme.ThemeManager

/**
 * 统一的 Loading 指示组件。
 *
 * - [progress] 为 null 时展示默认 Lottie 圆点动画（自带主题亮暗版本）。
 * - [progress] 不为 null 时展示确定进度的 CircularProgressIndicator。
 */
@Composable
fun TyLoadingIndicator(
    modifier: Modifier = Modifier,
    color: Color = ThemeColor.primary,
    strokeWidth: Dp = ProgressIndicatorDefaults.CircularStrokeWidth,
    progress: (() -> Float)? = null,
    trackColor: Color = ProgressIndicatorDefaults.circularTrackColor,
) {
    // With a progress callback the caller's modifier goes straight to the determinate indicator,
    // without the 30dp minimum that the Lottie branch applies.
    if (progress != null) {
        // 有进度回调，使用确定进度的 CircularProgressIndicator
        CircularProgressIndicator(
            progress = progress,
            modifier = modifier,
            color = color,
            strokeWidth = strokeWidth,
            trackColor = trackColor,
        )
    } else {
        // 无进度数据，使用 Lottie dotted_spinner
        val uiMode = androidx.compose.foundation.isSystemInDarkTheme()
        // The system dark-mode flag goes through ThemeManager.isDarkTheme, and its result alone
        // picks which of the two spinner assets to load.
        val useDark = ThemeManager.isDarkTheme(uiMode)
        // LottieCompositionSpec.Asset resolves this path inside the app's assets folder.
        val lottieUrl = if (useDark) "loading/dotted_spinner_load_dark.json"
        else "loading/dotted_spinner_load_light.json"

        // The composition loads asynchronously and stays null until it is ready, which drives both
        // the isPlaying flag and the placeholder branch below.
        val composition by rememberLottieComposition(
            LottieCompositionSpec.Asset(lottieUrl),
        )
        // This local progress shadows the parameter; it is the animation's own 0 to 1 position,
        // which loops indefinitely once a composition exists.
        val progress by animateLottieCompositionAsState(
            composition,
            isPlaying = composition != null,
            iterations = LottieConstants.IterateForever
        )

        // defaultMinSize is placed before the caller's modifier, so a size the caller sets still
        // wins over the 30dp minimum.
        BoxWithConstraints(
            modifier = Modifier
                .defaultMinSize(30.dp, 30.dp)
                .then(modifier),
            contentAlignment = Alignment.Center,
        ) {
            // 根据可用区域确定 Lottie 尺寸，无可用区域或超过 96dp 时使用 30dp
            val animSize = minOf(this.maxWidth, this.maxHeight).let {
                // For example, a 200×48dp box gives 48dp; a 200×120dp box, or an unbounded one,
                // exceeds 96dp and falls back to 30dp.
                if (it <= 0.dp || it > 96.dp) 30.dp else it
            }
            // While the asset is loading, or if it never loads, an indeterminate spinner in the
            // given color fills the same area.
            if (composition != null) {
                LottieAnimation(
                    composition = composition,
                    progress = { progress },
                    modifier = Modifier.size(animSize),
                )
            } else {
                // Lottie 加载前的占位：使用 color 的 CircularProgressIndicator
                CircularProgressIndicator(
                    modifier = Modifier.size(animSize),
                    color = color,
                    strokeWidth = strokeWidth,
                )
            }
        }
    }
}
