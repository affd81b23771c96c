/*
 * Holds fixed composable lambdas for the trip plan share screen: a white share icon, a white back
 * arrow, a search icon and a search hint in ThemeColor.fontt, an empty Text, and two bottom-sheet
 * drag handles. None of them takes parameters or reads state, so each draws the same content every
 * time it is placed.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared composable slots used by the trip plan share screen.
internal object ComposableSingletonsTripPlanShareScreenKt {
    /**
     * The white tint is set here and does not follow the theme, so the icon shows only against a
     * darker background.
     */
    internal val `lambda$1256352903`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_share),
            contentDescription = "分享",
            tint = Color.White,
        )
    }

    /**
     * This draws the same default handle as lambda$-1916115427, so either value gives an identical
     * sheet handle.
     */
    internal val `lambda$1199822057`: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val `lambda$892890190`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Color.White,
        )
    }

    internal val `lambda$-1842259116`: @Composable () -> Unit = {
        Text(text = "")
    }

    /**
     * The icon and the hint text below both use ThemeColor.fontt, so they stay the same color
     * together.
     */
    internal val `lambda$-653249457`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "搜索",
            tint = ThemeColor.fontt,
        )
    }

    internal val `lambda$-258845618`: @Composable () -> Unit = {
        Text(
            text = "搜索联系人",
            color = ThemeColor.fontt,
        )
    }

    internal val `lambda$-1916115427`: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
