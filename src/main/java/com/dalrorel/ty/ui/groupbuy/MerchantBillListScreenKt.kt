package com.dalrorel.ty.ui.groupbuy

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Shared composable lambdas for the bill list screen's title and back icon. Each is built once and
 * reused on every recomposition.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
object `ComposableSingletons$MerchantBillListScreenKt` {
    /**
     * The key is negative and the JvmName spells it with an underscore, because a minus sign
     * cannot appear in a JVM name.
     */
    private val lambda_2031504752 =
        composableLambdaInstance(
            key = -2031504752,
            tracked = false,
            block = @Composable {
                Text(
                    text = "货款账单",
                    color = ThemeColor.font,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        ) as Function2<Composer, Int, Unit>

    private val lambda264602449 =
        composableLambdaInstance(
            key = 264602449,
            tracked = false,
            block = @Composable {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back_arrow),
                    contentDescription = "返回",
                    tint = ThemeColor.font,
                )
            },
        ) as Function2<Composer, Int, Unit>

    val `getLambda_2031504752$app`: Function2<Composer, Int, Unit>
        /**
         * This name must match what callers reference exactly, including the underscore that
         * stands in for the minus sign.
         */
        @JvmName(name = "getLambda\$_2031504752\$app")
        get() =
            lambda_2031504752

    val `getLambda_264602449$app`: Function2<Composer, Int, Unit>
        @JvmName(name = "getLambda\$264602449\$app")
        get() =
            lambda264602449
}
