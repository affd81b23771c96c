package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Holds each fixed piece of UI for the bill detail screen as one shared lambda instance, so every
 * recomposition reuses the same object instead of allocating a new one.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
object `ComposableSingletons$MerchantBillDetailScreenKt` {
    /**
     * The key must stay unique across these lambdas because Compose uses it to identify this
     * group. Untracked is acceptable because the block captures no changing state.
     */
    private val lambda672109714 =
        composableLambdaInstance(
            key = 672109714,
            tracked = false,
            block = @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back_arrow),
                    contentDescription = "返回",
                    tint = ThemeColor.font,
                )
            },
        ) as Function2<Composer, Int, Unit>

    private val lambda1726279697 =
        composableLambdaInstance(
            key = 1726279697,
            tracked = false,
            block = @Composable {
                Text(
                    text = "账单明细",
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as Function2<Composer, Int, Unit>

    private val lambda1034267487 =
        composableLambdaInstance(
            key = 1034267487,
            tracked = false,
            block = @Composable {
                // The copy icon is fixed at 16 dp and uses the accent tint, so it reads as an
                // action rather than body text.
                Icon(
                    painter = painterResource(id = R.drawable.ic_copy),
                    contentDescription = "复制",
                    modifier = Modifier.size(16.dp),
                    tint = ThemeColor.accent,
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The JvmName keeps the dollar-separated accessor name that callers resolve on the JVM;
     * renaming it breaks those call sites.
     */
    val `getLambda_672109714$app`: Function2<Composer, Int, Unit>
        @JvmName(name = "getLambda\$672109714\$app")
        get() =
            lambda672109714

    val `getLambda_1726279697$app`: Function2<Composer, Int, Unit>
        @JvmName(name = "getLambda\$1726279697\$app")
        get() =
            lambda1726279697

    val `getLambda_1034267487$app`: Function2<Composer, Int, Unit>
        @JvmName(name = "getLambda\$1034267487\$app")
        get() =
            lambda1034267487
}
