/*
 * Shows the shopping cart as a full-height modal bottom sheet whose list, selection set, loading
 * and editing flags, and in-flight quantity updates live in remembered state inside CartView.
 * Loading, per-item selection, quantity changes and deletion are handed to helpers that receive
 * the MutableState holders, so their writes recompose this screen. The selected items and their
 * total are recomputed from that state on every recomposition. The top bar, item cards and bottom
 * bar all read the same state: browse mode shows quantity steppers and checkout, and edit mode
 * shows selection circles and a delete action behind a confirmation dialog. Checkout passes only
 * the selected cart ids to the caller.
 */
package com.dalrorel.ty.ui.cart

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.CartItem
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.launch

// MARK: - 购物车视图

/**
 * 购物车页面
 */
@Composable
fun CartView(
    onDismiss: () -> Unit,
    onCheckout: (List<String>) -> Unit, // 结算，返回选中的商品ID列表
    onCartUpdated: () -> Unit = {}
) {
    // The state is kept as MutableState holders, not only as delegated vars, because the holders
    // themselves are passed to CartLoader, ToggleSelection, QuantityChangeHandler and
    // deleteSelectedCartItems. The `by` delegates below read the same holders, so any write
    // through a holder recomposes this view.
    val cartItemsState = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // Selection is keyed by cid, the same key the LazyColumn uses for rows. Being a Set, it cannot
    // hold the same id twice.
    val selectedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true so the first frame shows the loading view rather than the empty-cart message
    // before the fetch has begun.
    val isLoadingState = remember { mutableStateOf(true) }
    // Edit mode swaps each card's quantity stepper for a selection circle, and swaps the top bar's
    // Close/Edit for Done/Delete.
    val isEditingState = remember { mutableStateOf(false) }
    var cartItems by cartItemsState
    var selectedIds by selectedIdsState
    // Declared val because this composable never writes the loading flag itself; only the holder
    // passed to CartLoader is given the means to change it.
    val isLoading by isLoadingState
    var isEditing by isEditingState
    // Plain local state that is not shared with any helper; only the Delete action and the dialog
    // buttons here change it.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Holds the cids whose quantity change is in progress. Its holder goes to
    // QuantityChangeHandler, and each card reads membership to disable its stepper and show a
    // spinner.
    val updatingIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val updatingIds by updatingIdsState
    
    // The scope is bound to this composition, so coroutines launched from it, such as the delete
    // call, are cancelled when the sheet leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The API client comes from the application-wide DalrorelApplication object rather than from a
    // parameter, and is passed to every helper that talks to the server.
    val apiService = DalrorelApplication.apiService
    
    // 加载购物车数据
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the cart is fetched once per time this sheet enters
        // composition, not on recomposition.
        // 加载购物车数据（合并 prds 与 acvPrds，默认全选）
        CartLoader(apiService, onCartUpdated, cartItemsState, selectedIdsState, isLoadingState)()
    }
    
    // 选中的商品
    val selectedItems = cartItems.filter { selectedIds.contains(it.cid) }
    
    // 计算总价
    val total = selectedItems.fold(0.0) { acc, item ->
        val price = item.stock?.price ?: item.realPrice ?: item.price ?: 0.0
        // The fold is not remembered, so this line is printed for each selected item on every
        // recomposition, not only when the cart changes.
        println("💰 [CartView] 商品${item.pname}价格: ${price} × ${item.number} = ${price * item.number}")
        // Worked example: with two items selected, one with stock price 12.5 × 2 and one with no
        // stock but realPrice 3.0 × 1, the total is 25.0 + 3.0 = 28.0.
        acc + price * item.number
    }
    
    // 全选/取消全选
    fun toggleSelectAll() {
        // Compares counts rather than contents. With 3 of 3 selected the selection is cleared, and
        // with 2 of 3 selected all 3 cids are selected. This assumes selectedIds only holds cids
        // present in cartItems; an empty cart gives 0 == 0 and clears the selection.
        selectedIds = if (selectedIds.size == cartItems.size) {
            emptySet()
        } else {
            cartItems.map { it.cid }.toSet()
        }
    }
    
    // 结算点击
    fun handleCheckout() {
        // Does nothing when nothing is selected, so onCheckout is never called with an empty list,
        // even though the button is also disabled in that case.
        if (selectedIds.isNotEmpty()) {
            println("[CART_CHECKOUT] ========================================")
            println("[CART_CHECKOUT] 点击结算按钮")
            println("[CART_CHECKOUT] 选中商品数量: ${selectedIds.size}")
            println("[CART_CHECKOUT] 选中商品IDs: ${selectedIds.toList()}")
            println("[CART_CHECKOUT] 总价: $total")
            println("[CART_CHECKOUT] ========================================")
            // The ids are passed in the set's iteration order. The caller receives ids only, not
            // the items or the total computed here.
            onCheckout(selectedIds.toList())
        }
    }
    
    // Sheet 状态
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // skipPartiallyExpanded makes the sheet open straight to full height. A swipe down or an
    // outside tap calls onDismiss, the same callback the Close button uses.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = ThemeColor.bg
    ) {
        // contentWindowInsets is zeroed so the Scaffold adds no system-bar padding inside the
        // sheet; paddingValues then come only from the top and bottom bars.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = "购物车",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = ThemeColor.font
                        )
                    },
                    navigationIcon = {
                        if (isEditing) {
                            // Leaving edit mode reselects every item, so the checkout total covers
                            // the whole cart again no matter what was ticked while editing.
                            TextButton(
                                onClick = {
                                    isEditing = false
                                    selectedIds = cartItems.map { it.cid }.toSet()
                                }
                            ) {
                                Text(text = "完成", color = ThemeColor.accent)
                            }
                        } else {
                            // Close is offered only outside edit mode; while editing, the same
                            // slot holds Done instead.
                            TextButton(onClick = onDismiss) {
                                Text(text = "关闭", color = ThemeColor.accent)
                            }
                        }
                    },
                    actions = {
                        if (cartItems.isNotEmpty()) {
                            // The actions are hidden for an empty cart, so edit mode cannot be
                            // entered with nothing to select or delete.
                            if (isEditing) {
                                // Delete only opens the confirmation dialog; the server call
                                // happens in the dialog's confirm handler.
                                TextButton(
                                    onClick = {
                                        if (selectedIds.isNotEmpty()) {
                                            showDeleteDialog = true
                                        }
                                    },
                                    enabled = selectedIds.isNotEmpty()
                                ) {
                                    // The label turns red only while the button is enabled, that
                                    // is, while at least one item is selected.
                                    Text(
                                        text = "删除",
                                        color = if (selectedIds.isNotEmpty()) Color(0xFFFF3B30) else Color.Gray
                                    )
                                }
                            } else {
                                // Entering edit mode keeps the current selection, so every item
                                // that is already ticked becomes a deletion candidate right away.
                                TextButton(onClick = { isEditing = true }) {
                                    Text(text = "编辑", color = ThemeColor.accent)
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            },
            bottomBar = {
                if (cartItems.isNotEmpty()) {
                    // The bottom bar is shown only when items exist. allSelected uses the same
                    // size comparison as toggleSelectAll, so the icon and the toggle's behaviour
                    // stay consistent.
                    CartBottomBar(
                        selectedCount = selectedIds.size,
                        totalCount = cartItems.size,
                        total = total,
                        allSelected = selectedIds.size == cartItems.size,
                        isEditing = isEditing,
                        onToggleAll = ::toggleSelectAll,
                        onCheckout = ::handleCheckout
                    )
                }
            },
            containerColor = ThemeColor.bg,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { paddingValues ->
            when {
                // The branch order matters. Loading is tested first, so the still-empty list
                // during the first fetch shows the spinner instead of the empty-cart message.
                isLoading -> {
                    // 加载状态
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            TyLoadingIndicator(color = ThemeColor.primary)
                            Text(
                                text = "加载中...",
                                color = ThemeColor.fontSecondary
                            )
                        }
                    }
                }
                
                // Reached only when loading has finished and the list holds no items.
                cartItems.isEmpty() -> {
                    // 空状态
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Default.ShoppingCart,
                                contentDescription = "空购物车",
                                modifier = Modifier.size(60.dp),
                                tint = ThemeColor.fontSecondary
                            )
                            Text(
                                text = "购物车是空的",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                                color = ThemeColor.font
                            )
                            Text(
                                text = "快去选购心仪的商品吧",
                                fontSize = 14.sp,
                                color = ThemeColor.fontSecondary
                            )
                        }
                    }
                }
                
                else -> {
                    // 商品列表
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying rows by cid keeps each row's composition attached to the right
                        // item when items are removed or reordered. LazyColumn throws if two items
                        // share a key. The onSelect and onQuantityChange handlers are built per
                        // row with that item and the shared state holders rather than with
                        // snapshot values.
                        items(
                            items = cartItems,
                            key = { it.cid }
                        ) { item ->
                            CartItemCard(
                                item = item,
                                isEditing = isEditing,
                                isSelected = selectedIds.contains(item.cid),
                                isUpdating = updatingIds.contains(item.cid),
                                onSelect = ToggleSelection(item, selectedIdsState),
                                onQuantityChange = QuantityChangeHandler(item, coroutineScope, updatingIdsState, apiService, onCartUpdated, cartItemsState)
                            )
                        }
                    }
                }
            }
        }
    }
    
    // 删除确认对话框
    if (showDeleteDialog) {
        // Declared after the sheet in the same composable, so the dialog opens in its own window
        // above the sheet while showDeleteDialog is true.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 执行删除
                        // The ids are read when the coroutine runs, not when the dialog was confirmed.
                        coroutineScope.launch {
                            // The helper gets the selection, list and editing holders, so it can
                            // read the ids and update all three. The dialog flag is cleared right
                            // after the launch, so the dialog closes without waiting for the
                            // request to finish.
                            deleteSelectedCartItems(apiService, onCartUpdated, selectedIdsState, cartItemsState, isEditingState)
                        }
                        showDeleteDialog = false
                    }
                ) {
                    Text(text = "删除", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(text = "取消", color = ThemeColor.fontSecondary)
                }
            },
            title = { Text(text = "确认删除", fontWeight = FontWeight.Bold) },
            text = { Text(text = "确定要删除选中的商品吗？") }
        )
    }
}

/**
 * 购物车商品卡片
 */
@Composable
private fun CartItemCard(
    item: CartItem,
    isSelected: Boolean,
    isEditing: Boolean,
    isUpdating: Boolean,
    onSelect: () -> Unit,
    onQuantityChange: (Int) -> Unit
) {
    // Uses the same fallback chain as the total in CartView, so a card's unit price and the summed
    // total agree. For example, with no stock and a realPrice of 9.9, the card shows 9.90.
    val price = item.stock?.price ?: item.realPrice ?: item.price ?: 0.0
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ThemeColor.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 选择框
            if (isEditing) {
                // The selection circle exists only in edit mode; outside it, the card offers no
                // way to change the selection.
                IconButton(
                    onClick = onSelect,
                    modifier = Modifier.size(24.dp)
                ) {
                    // isSelected comes from the parent's selectedIds set, so the icon changes only
                    // after the toggle handler updates that set.
                    if (isSelected) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "已选中",
                            modifier = Modifier.size(24.dp),
                            tint = ThemeColor.accent
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.Circle,
                            contentDescription = "未选中",
                            modifier = Modifier.size(24.dp),
                            tint = Color.Gray
                        )
                    }
                }
            }
            
            // 商品图片
            AsyncImage(
                model = item.imgsrc,
                contentDescription = item.pname,
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            
            // 商品信息
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 商品名称
                Text(
                    text = item.pname,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = ThemeColor.font,
                    maxLines = 2
                )
                
                // 规格信息
                if (item.atts.isNotEmpty()) {
                    // The spec line is left out when atts is empty, so no blank row takes up
                    // vertical space.
                    Text(
                        text = item.atts,
                        fontSize = 12.sp,
                        color = ThemeColor.fontSecondary,
                        maxLines = 1
                    )
                }
                
                // 价格和数量
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The currency sign and the amount are separate Texts aligned to the bottom,
                    // so the smaller ¥ lines up with the lower edge of the larger amount.
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = "¥",
                            fontSize = 14.sp,
                            color = ThemeColor.accent
                        )
                        Text(
                            text = formatPrice(price),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = ThemeColor.accent
                        )
                    }
                    
                    // 数量调整
                    if (!isEditing) {
                        // The stepper appears only outside edit mode, so a card never shows both
                        // the stepper and the selection circle.
                        QuantityAdjuster(
                            quantity = item.number,
                            isUpdating = isUpdating,
                            onDecrease = {
                                if (item.number > 1) {
                                    // This guard keeps the quantity at 1 or more, and the minus
                                    // button is also disabled at 1. Increase has no upper limit in
                                    // this code.
                                    onQuantityChange(item.number - 1)
                                }
                            },
                            onIncrease = {
                                onQuantityChange(item.number + 1)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 数量调整器
 */
@Composable
private fun QuantityAdjuster(
    quantity: Int,
    isUpdating: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // Three fixed-size cells of 32, 44 and 32 dp wide keep the stepper the same width whether it
    // shows a number or a spinner.
    Row(
        modifier = Modifier.height(32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 减少按钮
        TextButton(
            onClick = onDecrease,
            modifier = Modifier.size(32.dp),
            enabled = !isUpdating && quantity > 1,
            colors = ButtonDefaults.textButtonColors(
                contentColor = ThemeColor.font,
                disabledContentColor = Color.Gray
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Minus is disabled while this item's update is in progress or when the quantity is 1,
            // so no further decrease can be sent during a pending change.
            Text(text = "−", fontSize = 18.sp)
        }
        
        // 数量显示
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // While updating, a spinner replaces the number inside the same 44 dp box, so the
            // buttons do not shift position.
            if (isUpdating) {
                TyLoadingIndicator(
                    modifier = Modifier.size(16.dp),
                    color = ThemeColor.primary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = quantity.toString(),
                    fontSize = 16.sp,
                    color = ThemeColor.font,
                    textAlign = TextAlign.Center
                )
            }
        }
        
        // 增加按钮
        TextButton(
            onClick = onIncrease,
            modifier = Modifier.size(32.dp),
            enabled = !isUpdating,
            colors = ButtonDefaults.textButtonColors(
                contentColor = ThemeColor.font
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Plus is disabled only while an update is in progress; it has no maximum.
            Text(text = "+", fontSize = 18.sp)
        }
    }
}

/**
 * 购物车底部栏
 */
@Composable
private fun CartBottomBar(
    selectedCount: Int,
    totalCount: Int,
    total: Double,
    allSelected: Boolean,
    isEditing: Boolean,
    onToggleAll: () -> Unit,
    onCheckout: () -> Unit
) {
    // The 24 dp bottom padding lifts the bar above the sheet's lower edge, since the Scaffold's
    // insets are zeroed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 全选按钮
        Row(
            modifier = Modifier.clickable(onClick = onToggleAll),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The whole icon-and-label row is clickable. Both icons use the same content
            // description, so only the visible label changes between states.
            if (allSelected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "全选",
                    modifier = Modifier.size(24.dp),
                    tint = ThemeColor.accent
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Circle,
                    contentDescription = "全选",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Gray
                )
            }
            Text(
                text = if (allSelected) "取消" else "全选",
                fontSize = 14.sp,
                color = ThemeColor.font
            )
        }
        
        // 总价和结算按钮
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 总价显示
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "合计：",
                        fontSize = 14.sp,
                        color = ThemeColor.fontSecondary
                    )
                    Text(
                        text = "¥",
                        fontSize = 16.sp,
                        color = ThemeColor.accent
                    )
                    Text(
                        text = formatPrice(total),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = ThemeColor.accent
                    )
                }
                // The count is the number of selected cart lines, not the sum of their quantities;
                // one item with quantity 3 shows 共1件.
                Text(
                    text = "共${selectedCount}件商品",
                    fontSize = 12.sp,
                    color = ThemeColor.fontSecondary
                )
            }
            
            // 结算按钮
            Button(
                onClick = onCheckout,
                modifier = Modifier
                    .width(100.dp)
                    .height(44.dp),
                enabled = selectedCount > 0,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selectedCount > 0) ThemeColor.accent else Color.Gray,
                    contentColor = ThemeColor.fonts,
                    disabledContainerColor = Color.Gray,
                    disabledContentColor = ThemeColor.fonts.copy(alpha = 0.5f)
                )
            ) {
                // The button is enabled only when selectedCount is above 0, and the container
                // colour uses the same test, so a disabled button is always grey.
                Text(
                    text = "结算",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * 格式化价格
 */
private fun formatPrice(price: Double): String {
    // NaN, infinity and exact zero all display as "0" rather than "0.00". Other values, including
    // negative ones, fall through to the two-decimal format.
    if (price.isNaN() || price.isInfinite() || price == 0.0) {
        return "0"
    }
    
    // Rounds to two decimal places, so 12.5 becomes "12.50". No Locale is given, so the decimal
    // separator follows the device locale and may be a comma.
    return String.format("%.2f", price)
}
