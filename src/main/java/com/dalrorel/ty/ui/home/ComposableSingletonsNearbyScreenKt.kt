/*
 * Holds fixed composable lambdas that callers pass as slot content, kept as object properties so
 * each one is built once and shared. Two parallel sets of three LazyItemScope lambdas serve lazy
 * lists: a slot below the map, a skeleton card per index, and a loading-more row, one set for user
 * cards and one for team cards. The rest are a refresh button body, a grid skeleton card, and two
 * button labels about location permission.
 */
package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsNearbyScreenKt {
    val lambda_1652326097: @Composable LazyItemScope.() -> Unit = {
        NearbyMapBelowCustomContentSlot()
    }

    /**
     * The Int argument is ignored, so every position shows the same user skeleton card no matter
     * how many placeholders are requested.
     */
    val lambda_341237852: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        NearbyUserSkeletonCard()
    }

    val lambda_744528137: @Composable LazyItemScope.() -> Unit = {
        LoadingMoreRow()
    }

    /**
     * Same slot content as the first lambda, paired with the team skeleton and loading row below.
     */
    val lambda_969696631: @Composable LazyItemScope.() -> Unit = {
        NearbyMapBelowCustomContentSlot()
    }

    /**
     * Also ignores its Int, drawing identical team skeletons at every position.
     */
    val lambda_10124566: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        NearbyTeamSkeletonCard()
    }

    val lambda_1630867631: @Composable LazyItemScope.() -> Unit = {
        LoadingMoreRow()
    }

    /**
     * The icon and text share one label, with a 6dp gap between the 16dp icon and the 14sp text.
     */
    val lambda_1239231203: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(text = "刷新", fontSize = 14.sp)
    }

    /**
     * aspectRatio takes width over height, so 0.75 sets height to width divided by 0.75: a
     * 150dp-wide card gets a 200dp placeholder, matching the 3:4 note.
     */
    val lambda_2136210845: @Composable ColumnScope.() -> Unit = {
        Column() {
            /** 顶部占位（3:4 比例） */
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f)
                    .background(ThemeColor.skeletonPrimary)
            )
            /** 信息占位 */
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The 6dp corner radius is half of this bar's 12dp height, which gives it fully
                // rounded ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .height(12.dp)
                        .background(
                            color = ThemeColor.skeletonSecondary,
                            shape = RoundedCornerShape(6.dp)
                        )
                )
                // Narrower and shorter than the bar above, so the two bars read as a title line
                // and a subtitle line.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(10.dp)
                        .background(
                            color = ThemeColor.skeletonSecondary,
                            shape = RoundedCornerShape(6.dp)
                        )
                )
            }
        }
    }

    val lambda_1533550836: @Composable RowScope.() -> Unit = {
        Text(
            text = "开启位置权限",
            fontSize = 14.sp
        )
    }

    /**
     * The secondary font colour sets this label apart from the permission label above, which uses
     * the default text colour.
     */
    val lambda_29358399: @Composable RowScope.() -> Unit = {
        Text(text = "去设置", color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}
