/*
 * Shows a generic placeholder page. Its only content is a themed top app bar with the given title
 * and a back button that calls onBack. The body area is left empty.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.dalrorel.ty.R
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 通用占位页面
 */
@Composable
fun SimplePlaceholderScreen(
    title: String,
    onBack: () -> Unit,
) {
    // The Scaffold and the bar use the same ThemeColor.bg, so the bar blends into the page. The
    // content lambda ignores its padding and draws nothing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The arrow is tinted with ThemeColor.font to match the title. Its content
                        // description gives screen readers a label for the back action.
                        Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font)
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = ThemeColor.bg,
                        titleContentColor = ThemeColor.font,
                        navigationIconContentColor = ThemeColor.font,
                    ),
            )
        },
        containerColor = ThemeColor.bg,
    ) { _ -> }
}
