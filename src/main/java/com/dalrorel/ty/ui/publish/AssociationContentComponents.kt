package com.dalrorel.ty.ui.publish

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Held as a top-level lambda so the same instance is passed on every recomposition; the sheet does
 * not see a new slot argument each time.
 */
private val dragHandleA = @Composable { BottomSheetDefaults.DragHandle() }
private val closeIconA = @Composable {
    Icon(Icons.Default.Close, contentDescription = "关闭", tint = ThemeColor.font)
}

/**
 * Same drag handle as dragHandleA, kept as a separate private value.
 */
private val dragHandleC = @Composable { BottomSheetDefaults.DragHandle() }
private val dragHandleB = @Composable { BottomSheetDefaults.DragHandle() }
