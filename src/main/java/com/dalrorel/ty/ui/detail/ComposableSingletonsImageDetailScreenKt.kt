/*
 * Defines four fixed composable lambdas for an image detail screen: a 20dp top spacer and a
 * centered loading footer for lazy list items, plus a back-arrow icon tinted with the theme font
 * color and a white close icon. Each lambda is kept in an internal mutable var, so callers read
 * the current value when they compose, and reassigning a var changes what every later reader
 * draws. The lambdas share no state and need no call order.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Because this is an object, each lambda is created once, when the object is first accessed, and
 * that same instance is reused by every caller.
 */
internal object `ComposableSingletons$ImageDetailScreenKt` {

    // region Lambda-1
    // Top spacer of the list
    internal var `lambda$28376180`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }
    // endregion Lambda-1

    // region Lambda-2
    // Loading footer shown while more items are fetched
    internal var `lambda$-2105587930`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The indicator is 24dp inside a full-width box with 20dp padding on all sides, so the
            // footer row is 64dp tall (24 + 2 × 20) and centered.
            TyLoadingIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeColor.fontSecondary
            )
        }
    }
    // endregion Lambda-2

    // region Lambda-3
    internal var `lambda$2035926866`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }
    // endregion Lambda-3

    // region Lambda-4
    internal var `lambda$1488149889`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            tint = Color.White
        )
    }
    // endregion Lambda-4
}
