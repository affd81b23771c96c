package com.dalrorel.ty.ui.cart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the cart order confirm sheet. */
object ComposableSingletonsCartOrderConfirmSheetKt {

    /**
     * Built once and held in the object, so every caller gets the same lambda instance and
     * recomposition can treat it as unchanged.
     */
    private val backButtonContent: @Composable RowScope.() -> Unit = { backButtonLabel() }

    @Composable
    private fun backButtonLabel() {
        Text("返回")
    }

    fun `getLambda$_657155651$app`(): @Composable RowScope.() -> Unit = backButtonContent
}
