/*
 * Shows a car's quick controls as a horizontally scrolling row of buttons, and as a bottom-sheet
 * grid where their order can be changed by dragging. It also defines the default set of control
 * ids with their titles and icons. In the row, a tap reports the control's id through onControlTap
 * and a long press calls onEditRequested. The sheet keeps one set of drag state (index and
 * offsets) that every grid cell shares, and hands new id orders to onOrderChanged.
 * quickControlTitle and quickControlIcon turn an id into display data and fall back to the id
 * itself or a generic icon when the id is unknown.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.components.LoadingView
import com.dalrorel.ty.ui.theme.ThemeColor

@Composable
fun DraggableQuickControlsContainer(
    controls: List<QuickControlUi>,
    onEditRequested: () -> Unit,
    onControlTap: (String) -> Unit,
    loadingId: String?,
) {
    // The row scrolls sideways, so any number of controls fits without wrapping, with 16dp between
    // buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only a button whose id equals loadingId shows the spinner, and a null loadingId marks
        // none. Two controls with the same id would both spin.
        controls.forEach { control ->
            QuickControlButton(
                control = control,
                isLoading = loadingId == control.id,
                onTap = { onControlTap(control.id) },
                onLongPress = onEditRequested,
            )
        }
    }
}

@Composable
private fun QuickControlButton(
    control: QuickControlUi,
    isLoading: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Each button is a fixed 60dp rounded tile, so the row's width grows linearly with the number
    // of controls.
    Box(
        modifier = Modifier
            .size(60.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColor.surface)
            .noRippleClickable {
                // Taps are ignored while the control is loading
                if (!isLoading) onTap()
            }
            .pointerInput(control.id) {
                // A long press opens the edit sheet; the drag itself is not used here
                detectDragGesturesAfterLongPress(
                    onDragStart = { onLongPress() },
                    onDrag = { _, _ -> },
                    onDragEnd = {},
                    onDragCancel = {},
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // While loading, a 20dp spinner replaces the icon entirely. The long-press path is still
        // wired up, since only the tap handler checks isLoading.
        if (isLoading) {
            LoadingView(size = 20.dp, modifier = Modifier.size(20.dp))
        } else {
            // The title becomes the icon's content description, and the tint alone shows whether
            // the control is active.
            CarIconView(
                icon = control.icon,
                contentDescription = control.title,
                modifier = Modifier.size(24.dp),
                tint = if (control.isActive) ThemeColor.font else ThemeColor.fontSecondary,
            )
        }
    }
}

@Composable
fun QuickControlEditSheet(
    controls: List<QuickControlUi>,
    onDismiss: () -> Unit,
    onOrderChanged: (List<String>) -> Unit,
) {
    // With skipPartiallyExpanded set to false, the sheet may stop at a half-expanded height before
    // opening fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // A value of -1 means no item is being dragged. The heading below reads this value to switch
    // between its two hint texts.
    val dragIndex = remember { mutableIntStateOf(-1) }
    val dragStartOffset = remember { mutableFloatStateOf(0f) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // The column count and item size are passed down to every cell, so the cells can work out
    // their positions from the same numbers the grid lays out with.
    val columns = 4
    val itemSize = 70.dp
    // This converts the item size to pixels at the current density. For example, at density 2.0,
    // 70dp becomes 140px, and the 16dp spacing passed to each cell becomes 32px.
    val itemSizePx = with(LocalDensity.current) { itemSize.toPx() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (dragIndex.intValue >= 0) "松开即生效" else "拖动可改变顺序",
                color = ThemeColor.fontSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(16.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Items are keyed by id, and the lazy grid requires these keys to be unique, so
                // duplicate control ids would fail at layout. Every cell gets the same shared drag
                // state and the full list.
                itemsIndexed(controls, key = { _, item -> item.id }) { index, control ->
                    QuickControlEditItem(
                        control = control,
                        index = index,
                        dragIndex = dragIndex,
                        dragStartOffset = dragStartOffset,
                        dragOffset = dragOffset,
                        itemSizePx = itemSizePx,
                        columns = columns,
                        spacingPx = with(LocalDensity.current) { 16.dp.roundToPx() },
                        itemSize = itemSize,
                        list = controls,
                        onOrderChanged = onOrderChanged,
                    )
                }
            }
        }
    }
}

/** A quick control as the app knows it: its id and title. */
data class QuickControlItem(val id: String, val title: String)

/**
 * The default order and full set of known ids. A new list is built on each call.
 */
fun defaultQuickControls(): List<QuickControlItem> = listOf(
    QuickControlItem("lock", "上锁"),
    QuickControlItem("horn", "鸣笛"),
    QuickControlItem("lights", "闪灯"),
    QuickControlItem("climate", "空调"),
    QuickControlItem("trunk", "后备箱"),
    QuickControlItem("frontTrunk", "前备箱"),
    QuickControlItem("window", "通风"),
    QuickControlItem("vent", "排气"),
    QuickControlItem("start", "启动"),
    QuickControlItem("sentry", "哨兵"),
    QuickControlItem("charge", "充电口"),
)

/**
 * An id that isn't in the default list returns the id itself as its title.
 */
fun quickControlTitle(id: String): String =
    defaultQuickControls().firstOrNull { it.id == id }?.title ?: id

/**
 * In demo mode the lock always shows the closed icon, whatever isActive says. Any id not listed
 * here gets CarIcons.Unknown.
 */
fun quickControlIcon(id: String, isActive: Boolean, isDemoMode: Boolean): CarIcon = when (id) {
    "lock" -> if (!isDemoMode && isActive) {
        CarIcon.Sf("lock.open")
    } else {
        CarIcon.Sf("lock")
    }
    "horn" -> CarIcon.Sf("horn")
    "lights" -> CarIcon.Sf("headlight.daytime")
    "climate" -> CarIcon.Sf("fan")
    "trunk" -> CarIcon.Sf("car.side.rear.open.crop")
    "frontTrunk" -> CarIcon.Sf("car.side.front.open.crop")
    "window" -> CarIcon.Sf("car.window.right")
    "vent" -> CarIcon.Sf("wind")
    "start" -> if (isActive) {
        CarIcon.Sf("key.car.radiowaves.forward")
    } else {
        CarIcon.Sf("car.top.radiowaves.front")
    }
    "sentry" -> CarIcon.Sf("record.circle")
    "charge" -> if (isActive) {
        CarIcon.Sf("bolt.circle.fill")
    } else {
        CarIcon.Sf("bolt.circle")
    }
    else -> CarIcons.Unknown
}
