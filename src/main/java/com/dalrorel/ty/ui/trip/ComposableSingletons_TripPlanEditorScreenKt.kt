/*
 * Keeps fixed composable lambdas as vals of one object, so the editor screen passes the same
 * instances to its composable slots on every recomposition. None of them reads parameters or
 * state, so each renders the same wherever it is placed. Toolbar icons are 20dp, swipe-action
 * icons are 14dp, and every icon is tinted with ThemeColor.font.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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

// Shared capture-free composable lambdas used by the trip plan editor screen.
internal object ComposableSingletonsTripPlanEditorScreenKt {
    /**
     * The text has fixed 17sp SemiBold styling. The label is a constant, so changing what it shows
     * means editing or replacing this lambda.
     */
    val `lambda$_833655640`: @Composable () -> Unit = {
        Text("", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The 20dp icons from here through lambda$_1608808702 load drawables through painterResource,
     * except the Check icon, which uses a Material vector. Each sets contentDescription as its
     * accessibility label.
     */
    val `lambda$_1666529700`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$_962232921`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "\u5b8c\u6210",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$_1379647478`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = "\u5206\u4eab",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$95822145`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_profile_settings),
            contentDescription = "\u8bbe\u7f6e",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$_1608808702`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.trip_route_edit),
            contentDescription = "\u7f16\u8f91\u8def\u7ebf",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    /**
     * The RowScope receiver lets these two text lambdas fill row-scoped slots such as Material3
     * Button content. Both render the same text.
     */
    val `lambda$_1480074385`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d")
    }

    val `lambda$_1858209956`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d")
    }

    /**
     * The LazyItemScope receiver fits LazyListScope item content, so this adds 12dp of vertical
     * space as its own list item.
     */
    val `lambda$1519689770`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    /**
     * BottomSheetDefaults.DragHandle is marked ExperimentalMaterial3Api, so this val needs the
     * opt-in to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val `lambda$_78052565`: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * The 14dp swipe-action icons pass a null contentDescription, so accessibility services treat
     * them as decorative. Any nearby label must carry their meaning.
     */
    val `lambda$_622197650`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.trip_swipe_move),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$_966625179`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = ThemeColor.font
        )
    }

    val `lambda$_909811738`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.trip_swipe_delete),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = ThemeColor.font
        )
    }
}
