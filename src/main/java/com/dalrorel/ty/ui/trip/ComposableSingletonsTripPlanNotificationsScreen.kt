/*
 * Supplies the fixed pieces of the trip plan notifications screen as shared lambda values: a
 * title, a back icon and a placeholder card for each lazy list item. Only the skeleton lambda
 * takes input, which is the item index, so none of them captures state from a caller.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Holds composable lambdas as shared singleton instances so they are not recreated on recomposition.
internal object ComposableSingletonsTripPlanNotificationsScreenKt {
    /**
     * Shows the title "行程动态" ("trip updates") at 17sp semibold. No color is passed, so the color
     * comes from the surrounding text style or content color.
     */
    internal val titleLambda: @Composable () -> kotlin.Unit =
        {
            Text("行程动态", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }

    /**
     * The "返回" ("back") string is the content description that accessibility services read. The
     * icon is drawn at 20dp and tinted with ThemeColor.font.
     */
    internal val backArrowLambda: @Composable () -> kotlin.Unit =
        {
            Icon(
                painterResource(R.drawable.ic_back_arrow),
                "返回",
                Modifier.Companion.size(20.dp),
                tint = ThemeColor.font
            )
        }

    /**
     * Takes the item index from a lazy list's item scope and passes it on to
     * TripPlanSummarySkeletonCard, so each placeholder card receives its own index and fills the
     * row width.
     */
    internal val summarySkeletonLambda: @Composable LazyItemScope.(Int) -> kotlin.Unit =
        { index: Int ->
            TripPlanSummarySkeletonCard(index, Modifier.Companion.fillMaxWidth())
        }
}
