package com.dalrorel.ty.ui.groupbuy

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Shared close-icon lambda for the order detail screen. It uses the built-in Close vector, so no
 * drawable resource is needed.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
object ComposableSingletonsMerchantOrderDetailScreenKt {
    private val lambda1788003831 =
        composableLambdaInstance(
            key = 1788003831,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = ThemeColor.font,
                )
            },
        ) as Function2<Composer, Int, Unit>

    val `getLambda_1788003831$app`: Function2<Composer, Int, Unit>
        /**
         * Callers on the JVM resolve this accessor by this exact name.
         */
        @JvmName(name = "getLambda\$1788003831\$app")
        get() =
            lambda1788003831
}
