/*
 * Offers two ways to lay items out in columns. WaterfallGrid composes every item, measures each at
 * one fixed column width and, in a single pass, puts each item in whichever column is currently
 * shortest, keeping a running height per column. ScrollableWaterfallGrid instead pairs items by
 * index into two-cell rows of a LazyColumn, so only visible rows are composed. It also adds a
 * trailing item that calls onLoadMore when it is composed.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp

/**
 * 瀑布流网格组件
 * 每一项放入当前最短的列
 */
@Composable
fun <T> WaterfallGrid(
    items: List<T>,
    columns: Int = 2,
    spacing: Int = 12,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit
) {
    // All items are composed here at once, not lazily, so every item is measured on each layout
    // pass.
    Layout(
        content = {
            items.forEach { item ->
                content(item)
            }
        },
        modifier = modifier.padding(horizontal = spacing.dp)
    ) { measurables, constraints ->
        val columnWidth = (constraints.maxWidth - (columns - 1) * spacing) / columns
        
        // 每个内容项按列宽测量，高度约束保持不变
        val placeables = measurables.map { measurable ->
            measurable.measure(constraints.copy(
                minWidth = columnWidth,
                maxWidth = columnWidth
            ))
        }
        
        // 列高度记录
        val columnHeights = IntArray(columns)
        
        // 放置项目到最短的列
        val placements = placeables.map { placeable ->
            // 找到最短的列
            val columnIndex = columnHeights.indexOf(columnHeights.minOrNull() ?: 0)
            
            // 当前列高度
            val height = columnHeights[columnIndex]
            
            // 更新列高度，加上间距
            columnHeights[columnIndex] = height + placeable.height + spacing
            
            // The y stored is the column height before this item was added. Ties for shortest go
            // to the lowest index, since indexOf returns the first match: heights [300, 300] send
            // the next item to column 0.
            Triple(placeable, columnIndex, height)
        }
        
        val width = constraints.maxWidth
        // The tallest column sets the height, and that height includes one trailing spacing after
        // its last item.
        val height = columnHeights.maxOrNull() ?: 0
        
        // 布局项目
        layout(width, height) {
            // With maxWidth 1000, two columns and spacing 12, columnWidth is (1000 - 12) / 2 =
            // 494, so column 1 starts at x = 506.
            placements.forEach { (placeable, column, verticalPosition) ->
                placeable.place(
                    x = column * (columnWidth + spacing),
                    y = verticalPosition
                )
            }
        }
    }
}

/**
 * 可滚动的瀑布流网格
 */
@Composable
fun <T> ScrollableWaterfallGrid(
    items: List<T>,
    columns: Int = 2,
    spacing: Int = 12,
    modifier: Modifier = Modifier,
    onLoadMore: () -> Unit = {},
    content: @Composable (T) -> Unit
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = spacing.dp)
    ) {
        // 简化为双列瀑布流
        val leftColumn = items.filterIndexed { index, _ -> index % 2 == 0 }
        // Even indices go left and odd indices go right, so items are paired by position, not by
        // height. Five items give left [0, 2, 4] and right [1, 3].
        val rightColumn = items.filterIndexed { index, _ -> index % 2 == 1 }
        
        // 左右列成对渲染
        val rows = leftColumn.zip(rightColumn)
        // zip stops at the shorter list, so only rows (0, 1) and (2, 3) are built here; the
        // unpaired left item is added below.
        items(rows) { (leftItem, rightItem) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 左列
                Box(modifier = Modifier.weight(1f)) {
                    content(leftItem)
                }
                
                // 右列
                Box(modifier = Modifier.weight(1f)) {
                    content(rightItem)
                }
            }
        }
        
        // 项目数为奇数时，最后一项单独放在左列
        if (leftColumn.size > rightColumn.size) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        content(leftColumn.last())
                    }
                    // The Spacer takes the right half so the lone item keeps the same width as the
                    // paired cells.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
        
        // 滚动到末尾时触发加载更多
        item {
            // This runs when the last lazy item is composed, that is, when the end of the list
            // comes into view. Because it is keyed on Unit, it runs again only if the item leaves
            // composition and comes back.
            LaunchedEffect(Unit) {
                onLoadMore()
            }
        }
    }
}
