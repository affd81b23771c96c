package com.dalrorel.ty.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Tab selector row: leading button, swipeable tab strip and trailing search button.
@Composable
private fun HomeTabSelector(
    tabs: List<HomeTabSpec>,
    selectedIndex: Int,
    onTabClick: (Int) -> Unit,
    onTabSwipe: (Float) -> Unit = {},
    onLeadingClick: () -> Unit = {},
    leadingBadgeCount: Int = 0,
    showSearchButton: Boolean = true,
    onSearchClick: () -> Unit = {},
) {
    // An out-of-range selectedIndex, or an empty tabs list, falls back to the GroupBuy look, so
    // the buttons still render instead of failing.
    val selectedTabKind = tabs.getOrNull(selectedIndex)?.kind ?: HomeTabKind.GroupBuy
    // The when blocks have no else branch here, so adding a HomeTabKind value forces both
    // trailingIconRes and searchLabel to be updated.
    val trailingIconRes = when (selectedTabKind) {
        HomeTabKind.GroupBuy -> R.drawable.ic_groupbuy_list
        HomeTabKind.Feed, HomeTabKind.Shop -> R.drawable.ic_home_search
        HomeTabKind.Map -> R.drawable.ic_home_search
        HomeTabKind.Active -> R.drawable.ic_activity_tab_right
    }
    val searchLabel = when (selectedTabKind) {
        HomeTabKind.GroupBuy -> "团购订单"
        HomeTabKind.Map -> "地图搜索"
        HomeTabKind.Active -> "我的报名"
        HomeTabKind.Feed, HomeTabKind.Shop -> "搜索"
    }
    // Tabs without their own leading action, GroupBuy and Feed, share the scan button label.
    val leadingLabel = when (selectedTabKind) {
        HomeTabKind.Shop -> "购物车"
        HomeTabKind.Map -> "地图筛选"
        HomeTabKind.Active -> "特友行程"
        else -> "AI视觉"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading button
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                    RoundedCornerShape(30.dp),
                )
                .border(
                    0.5.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                    RoundedCornerShape(30.dp),
                )
                .clickable(onClick = onLeadingClick),
            contentAlignment = Alignment.Center,
        ) {
            // Each branch here must use the same tab kinds as leadingLabel so the content
            // description matches the icon shown.
            when (selectedTabKind) {
                HomeTabKind.Shop -> {
                    Box(
                        modifier = Modifier.size(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_shopping_cart),
                            contentDescription = leadingLabel,
                            modifier = Modifier.size(20.dp),
                            tint = ThemeColor.accent,
                        )
                        // The badge shows only for a positive count. The number is drawn as given,
                        // so large counts must fit the 18.dp circle at 9.sp.
                        if (leadingBadgeCount > 0) {
                            // The offset pushes the badge 2.dp past the cart box's top-end corner,
                            // so it overlaps the 36.dp button edge.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 2.dp, y = 2.dp)
                                    .size(18.dp)
                                    .background(ThemeColor.logoColor, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = leadingBadgeCount.toString(),
                                    color = ThemeColor.fontf,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 9.sp,
                                )
                            }
                        }
                    }
                }
                HomeTabKind.Map -> {
                    Icon(
                        Icons.Filled.FilterList,
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
                HomeTabKind.Active -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_activity_tab_left),
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.accent,
                    )
                }
                else -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_scan18),
                        contentDescription = leadingLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
            }
        }

        // The matching 10.dp gap on both sides of the strip keeps the tab pill centred between the
        // two 36.dp buttons.
        Spacer(Modifier.width(10.dp))

        // Tab pill
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .then(
                    Modifier.pointerInput(tabs, selectedIndex) {
                        // dragX lives inside the pointerInput block, so it resets whenever tabs or
                        // selectedIndex change and the gesture detector restarts.
                        var dragX = 0f
                        // The total horizontal drag is reported once, on drag end, as a signed
                        // pixel sum; a cancelled drag reports nothing. The caller decides the
                        // threshold and direction from that single value.
                        detectHorizontalDragGestures(
                            onDragStart = { dragX = 0f },
                            onDragEnd = { onTabSwipe(dragX); dragX = 0f },
                            onDragCancel = { dragX = 0f },
                            onHorizontalDrag = { change, delta ->
                                dragX += delta
                                change.consume()
                            },
                        )
                    }
                )
                .background(
                    Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                    RoundedCornerShape(30.dp),
                )
                .border(
                    0.5.dp,
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                    RoundedCornerShape(30.dp),
                )
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs are laid out in list order, and the index passed to onTabClick is the position
            // in tabs, the same index space as selectedIndex.
            tabs.forEachIndexed { index, tab ->
                val selected = selectedIndex == index
                // Only the selected pill gets the shadow and surface fill. Unselected pills stay
                // transparent over the shared strip background.
                val pillBgMod = if (selected) {
                    Modifier
                        .shadow(4.dp, RoundedCornerShape(30.dp), ambientColor = Color.Black.copy(alpha = 0.1f))
                        .background(ThemeColor.surface, RoundedCornerShape(30.dp))
                } else {
                    Modifier
                }

                // Every tab takes an equal weight, so the pill widths split the strip evenly
                // whatever the title lengths.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(pillBgMod)
                        .clickable { onTabClick(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = tab.title,
                        color = if (selected) ThemeColor.font else ThemeColor.fontSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // With the search button hidden, a 36.dp spacer keeps the same width, so the tab pill does
        // not stretch and shift when switching tabs.
        if (showSearchButton) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        Brush.verticalGradient(listOf(ThemeColor.bgt.copy(alpha = 0.9f), ThemeColor.bgs.copy(alpha = 0.85f))),
                        RoundedCornerShape(30.dp),
                    )
                    .border(
                        0.5.dp,
                        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.05f))),
                        RoundedCornerShape(30.dp),
                    )
                    .clickable(onClick = onSearchClick),
                contentAlignment = Alignment.Center,
            ) {
                // The Map tab uses the built-in Search vector instead of trailingIconRes, so the
                // ic_home_search entry for Map in the when above is never drawn here.
                if (selectedTabKind == HomeTabKind.Map) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = searchLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                } else {
                    Icon(
                        painter = painterResource(trailingIconRes),
                        contentDescription = searchLabel,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeColor.primary,
                    )
                }
            }
        } else {
            // Matches the 36.dp size of the search button so the layout width stays constant.
            Spacer(Modifier.size(36.dp))
        }
    }
}
