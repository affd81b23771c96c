/*
 * Holds fixed cart-screen text composables as private lambda values created once with the object.
 * Getters hand each one out, and every call returns that same stored instance. Most labels take a
 * RowScope receiver, so they fit wherever a RowScope content slot is expected. The title and the
 * delete-dialog title and text take no receiver. Theme-dependent colors are read from ThemeColor
 * when the lambda runs.
 */
package com.dalrorel.ty.ui.cart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared composable lambdas used by the cart view. */
object ComposableSingletonsCartViewKt {

    /**
     * Screen title drawn at 17.sp SemiBold in ThemeColor.font; it has no receiver, so it suits a
     * plain composable slot rather than a row.
     */
    private val titleText: @Composable () -> Unit = {
        Text(
            text = "购物车",
            color = ThemeColor.font,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    private val editLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "编辑",
            color = ThemeColor.accent,
        )
    }

    private val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = ThemeColor.font,
        )
    }

    private val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "关闭",
            color = ThemeColor.font,
        )
    }

    /**
     * The delete label uses a fixed color literal rather than ThemeColor, so theme changes do not
     * reach it.
     */
    private val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = Color(0xFFFF3B30),
        )
    }

    /**
     * Unlike cancelLabel, sets no color or size, so Material3 Text falls back to the surrounding
     * content color and text style.
     */
    private val dialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    private val deleteDialogTitle: @Composable () -> Unit = {
        Text("确认删除")
    }

    private val deleteDialogText: @Composable () -> Unit = {
        Text("确定要删除选中的商品吗？")
    }

    /**
     * The "-" and "+" labels share size and weight; editing one alone makes the pair look unequal.
     */
    private val decreaseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "-",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    private val increaseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The escaped text behaves exactly like a literal string at runtime.
     */
    private val checkoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7ed3\u7b97",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Returns the stored lambda itself, so repeated calls give callers the identical object each
     * time.
     */
    fun `getLambda$_1005060776$app`(): @Composable RowScope.() -> Unit = editLabel

    fun `getLambda$_1356720953$app`(): @Composable RowScope.() -> Unit = dialogCancelLabel

    fun `getLambda$_247545483$app`(): @Composable RowScope.() -> Unit = checkoutLabel

    fun `getLambda$_679753523$app`(): @Composable RowScope.() -> Unit = cancelLabel

    fun `getLambda$1526964225$app`(): @Composable () -> Unit = deleteDialogText

    fun `getLambda$2146742583$app`(): @Composable RowScope.() -> Unit = increaseLabel

    fun `getLambda$276501351$app`(): @Composable () -> Unit = titleText

    fun `getLambda$300718434$app`(): @Composable () -> Unit = deleteDialogTitle

    fun `getLambda$485754761$app`(): @Composable RowScope.() -> Unit = deleteLabel

    fun `getLambda$490843328$app`(): @Composable RowScope.() -> Unit = decreaseLabel

    /**
     * Shares ThemeColor.font with cancelLabel; only the text differs.
     */
    fun `getLambda$866596580$app`(): @Composable RowScope.() -> Unit = closeLabel
}
