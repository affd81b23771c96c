/*
 * Bottom-sheet address picker: it asks AddressViewModel to load addresses on first composition,
 * then shows a loading indicator, an empty-state prompt, or a card list, depending on the view
 * model's isLoading and addresses. Picking a card passes the chosen OrderAddress back through
 * onAddressSelected and then closes the sheet. The sheet's local state decides which secondary UI
 * is shown over it: the add/edit sheet or the delete confirmation dialog. Saving reloads the list,
 * and confirming a delete calls deleteAddress. While the sheet content is shown on Android 12 and
 * later, the host activity's window blurs what lies behind it, and the blur flag is cleared when
 * the content leaves composition.
 */
package com.dalrorel.ty.ui.address

import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.OrderAddress
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.components.UnifiedEmptyStateIcon
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 地址选择底部弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressPickerSheet(
    selectedId: String,
    onDismiss: () -> Unit,
    onAddressSelected: (OrderAddress) -> Unit,
    viewModel: AddressViewModel = viewModel()
) {
    // skipPartiallyExpanded = false keeps the half-height state available, and the partialExpand
    // call below depends on it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // 默认半屏弹出
    LaunchedEffect(Unit) {
        // Runs once when the sheet first composes, so the sheet opens half-expanded instead of
        // fully open. The user can still drag it up.
        sheetState.partialExpand()
    }

    // Add mode is shown while this flag is true. It is cleared on dismiss and after a successful
    // save.
    var showAddSheet by remember { mutableStateOf(false) }
    // A non-null value opens the add/edit sheet with that address. Clicking a card's edit button
    // sets it.
    var editingAddress by remember { mutableStateOf<OrderAddress?>(null) }
    // Controls whether the delete confirmation dialog is visible. It is set together with
    // addressToDelete when a card's delete button is pressed.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Holds the address awaiting confirmation. The confirm button reads it, calls deleteAddress
    // only if it is non-null, and then resets it.
    var addressToDelete by remember { mutableStateOf<OrderAddress?>(null) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the list loads once per entry into composition. Later reloads come
        // only from the onSaved callback.
        viewModel.loadAddresses()
    }

    // The transparent container lets the Column's own rounded ThemeColor.bg background act as the
    // sheet surface. Zero window insets keep the sheet from adding system-bar padding.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent, // 使用透明让自定义毛玻璃效果生效
        scrimColor = Color.Black.copy(alpha = 0.5f),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // Blur the window behind the sheet
        val view = LocalView.current
        // Keyed on Unit, so the blur is applied once when the sheet content appears and removed in
        // onDispose when it leaves.
        DisposableEffect(Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The view's context may be a ContextWrapper rather than the Activity itself, so
                // findActivity walks the wrapper chain. If no Activity is found, nothing is
                // changed.
                val window = view.context.findActivity()?.window
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                    // Window attributes are edited on the returned object and then assigned back,
                    // because the window applies the new blurBehindRadius (20) only on
                    // reassignment.
                    val attrs = window.attributes
                    attrs.blurBehindRadius = 20
                    window.attributes = attrs
                }
            }
            // Only the FLAG_BLUR_BEHIND flag is cleared here, under the same API-level check used
            // when it was set.
            onDispose {
                // Remove blur when dismissed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    view.context.findActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                }
            }
        }

        // The height bounds below scale with the screen. For example, a 800dp screen gives a sheet
        // between 640dp and 760dp tall.
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp

        // The min height keeps the sheet at least 80% of the screen even when the list is short or
        // empty, so the weighted Box below always has room.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = screenHeight * 0.8f, max = screenHeight * 0.95f)
                .background(
                    color = ThemeColor.bg,
                    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                )
        ) {
            // TopBar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "选择收货地址",
                    color = ThemeColor.font,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 添加按钮
                    IconButton(onClick = { showAddSheet = true }) {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "添加地址",
                            modifier = Modifier.size(20.dp),
                            tint = ThemeColor.font
                        )
                    }
                    // 关闭按钮 (最右边)
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "关闭",
                            modifier = Modifier.size(20.dp),
                            tint = ThemeColor.font
                        )
                    }
                }
            }

            HorizontalDivider(color = ThemeColor.fontSecondary.copy(alpha = 0.1f))

            // Address List
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                // Loading is checked first, so the list is hidden behind the spinner during any
                // reload, even when addresses are already present.
                if (viewModel.isLoading) {
                    TyLoadingIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ThemeColor.primary
                    )
                } else if (viewModel.addresses.isEmpty()) {
                    // Its add action sets the same showAddSheet flag as the top-bar plus button.
                    EmptyAddressView(
                        onAdd = { showAddSheet = true },
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // The 20dp content padding and 12dp spacing apply inside the Box that the
                    // weight gives the remaining height after the top bar and divider.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Selection is matched by comparing each address's aid with selectedId, so
                        // at most the cards whose aid equals it are highlighted. On select,
                        // onAddressSelected runs before onDismiss, so the caller gets the address
                        // before the sheet closes.
                        items(viewModel.addresses) { address ->
                            AddressCard(
                                address = address,
                                isSelected = address.aid == selectedId,
                                onSelect = {
                                    onAddressSelected(address)
                                    onDismiss()
                                },
                                onEdit = { editingAddress = address },
                                onDelete = { addressToDelete = address; showDeleteDialog = true }
                            )
                        }
                    }
                }
            }
        }

        // 添加/编辑地址弹窗
        if (showAddSheet || editingAddress != null) {
            // It receives null when opened through either add button and the card's address when
            // opened through edit. Both callbacks reset both triggers so the sheet closes. onSaved
            // also reloads the list first.
            AddAddressSheet(
                address = editingAddress,
                onDismiss = {
                    showAddSheet = false
                    editingAddress = null
                },
                onSaved = {
                    viewModel.loadAddresses()
                    showAddSheet = false
                    editingAddress = null
                }
            )
        }

        // 删除确认弹窗
        if (showDeleteDialog) {
            // Cancel and outside-tap hide the dialog but leave addressToDelete set. The next
            // delete press overwrites it before the dialog reopens, and confirm deletes by aid and
            // then clears both values.
            AlertDialog(
                onDismissRequest = { showDeleteDialog = false },
                title = { Text("删除地址", color = ThemeColor.font) },
                text = { Text("确定要删除这个收货地址吗？", color = ThemeColor.fontSecondary) },
                confirmButton = {
                    TextButton(onClick = {
                        addressToDelete?.let { viewModel.deleteAddress(it.aid) }
                        showDeleteDialog = false
                        addressToDelete = null
                    }) {
                        Text(stringResource(R.string.common_confirm), color = ThemeColor.primary)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog = false }) {
                        Text(stringResource(R.string.common_cancel), color = ThemeColor.fontSecondary)
                    }
                }
            )
        }
    }
}

/**
 * 空地址提示
 */
@Composable
private fun EmptyAddressView(
    onAdd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller passes a modifier that centers this Column in the list Box. Children are stacked
    // with 24dp gaps.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UnifiedEmptyStateIcon(modifier = Modifier.size(80.dp))

        Text("暂无收货地址", color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Text("请先添加收货地址", color = ThemeColor.fontSecondary, fontSize = 14.sp)

        // Fixed at 120dp by 44dp with a 22dp corner radius, which is half the height, so the ends
        // are fully rounded.
        Button(
            onClick = onAdd,
            modifier = Modifier.width(120.dp).height(44.dp),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeColor.primary,
                contentColor = Color.White
            )
        ) {
            Text("新增地址")
        }
    }
}

/**
 * 地址卡片
 */
@Composable
internal fun AddressCard(
    address: OrderAddress,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // A null color means no border. The Card's border argument below becomes null through the let
    // chain.
    val borderColor = if (isSelected) ThemeColor.primary else null
    // A selected card gets a 10%-alpha tint of the primary color, while other cards use the plain
    // surface color.
    val containerColor = if (isSelected) ThemeColor.primary.copy(alpha = 0.1f) else ThemeColor.surface

    // Clicking anywhere on the card calls onSelect. The edit and delete TextButtons inside handle
    // their own clicks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = borderColor?.let { BorderStroke(1.5.dp, it) }
    ) {
        // The left Column takes the remaining width through weight(1f), so the check icon stays at
        // the right edge and long addresses wrap within two lines.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 左侧内容
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // 姓名和默认标签
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = address.recver,
                            color = ThemeColor.font,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // 默认标记
                        if (address.isDefault) {
                            Surface(
                                shape = RoundedCornerShape(3.dp),
                                color = ThemeColor.primary
                            ) {
                            }
                        }
                    }
                }
                // 电话
                Text(
                    text = address.rectel,
                    color = ThemeColor.fontSecondary,
                    fontSize = 14.sp
                )
                // 地址详情
                Text(
                    text = address.fullAddress,
                    color = ThemeColor.fontSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 2
                )

                // 底部操作按钮
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Edit is offered on every card.
                    TextButton(onClick = onEdit) {
                        Text(stringResource(R.string.address_edit), color = ThemeColor.fontSecondary, fontSize = 14.sp)
                    }
                    // Addresses marked isDefault get no delete button, so they cannot be deleted
                    // from this sheet.
                    if (!address.isDefault) {
                        TextButton(onClick = onDelete) {
                            Text(stringResource(R.string.address_delete), color = ThemeColor.fontSecondary, fontSize = 14.sp)
                        }
                    }
                }
            }

            // 右侧选中状态
            if (isSelected) {
                // Shown only on the selected card, together with its border and tinted background.
                Icon(
                    Icons.Default.Check,
                    contentDescription = "已选中",
                    modifier = Modifier.size(24.dp),
                    tint = ThemeColor.primary
                )
            }
        }
    }
}

/**
 * Returns the first Activity found by unwrapping ContextWrapper layers one baseContext at a time.
 */
private fun android.content.Context.findActivity(): android.app.Activity? {
    var context = this
    // The loop ends when the context is no longer a wrapper. An Activity is itself a
    // ContextWrapper, so it is caught inside the loop.
    while (context is android.content.ContextWrapper) {
        if (context is android.app.Activity) return context
        // Moves one layer inward. For example, a themed wrapper around an Activity resolves to the
        // Activity on the next pass.
        context = context.baseContext
    }
    // Reached when the chain ends at a context that is neither an Activity nor a wrapper. Callers
    // then skip all window changes.
    return null
}
