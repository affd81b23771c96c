/*
 * Combines the category and product lists from the view model with a cart summary that is kept
 * locally and refreshed from the cart API. The summary is read once on entry. It is read again
 * after every cart event, every change in the quick-add panel and every cart sheet update.
 * Choosing a product opens a bottom sheet that adds it with its default specs. The cart bar opens
 * the cart, and its checkout hands comma-joined ids to the order confirmation screen.
 */
package com.dalrorel.ty.ui.accessories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.CartEventBus
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.AttributeValue
import com.dalrorel.ty.data.api.Product
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.ui.cart.CartView
import com.dalrorel.ty.ui.order.OrderConfirmScreen
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.AccessoriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 配件商城：主分类、子分类、商品列表（到底加载下一页）；选中商品后可按默认规格加入购物车并增减数量；
 * 底部购物车栏显示合计与件数，点开购物车结算。商品 482 打开轮毂定制。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccessoriesScreen(onBack: () -> Unit, onNavigateToWheels: () -> Unit) {
    val viewModel: AccessoriesViewModel = viewModel()
    val apiService = DalrorelApplication.apiService
    val scope = rememberCoroutineScope()
    // These are kept as State objects rather than delegated values because they are handed on,
    // together with the view model, to the row content builder.
    val products = viewModel.products.collectAsState()
    val mainCategories by viewModel.mainCategories.collectAsState()
    val selectedMain by viewModel.selectedMainCategory.collectAsState()
    val selectedSub by viewModel.selectedSubCategory.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isLoadingMore = viewModel.isLoadingMore.collectAsState()
    val hasMore = viewModel.hasMore.collectAsState()
    // Recomputed on every recomposition from the selected main category.
    val subCategories = viewModel.getSubCategories(selectedMain)

    // An empty id means no product is selected, so no sheet is shown.
    val selectedProductId = remember { mutableStateOf("") }
    val cartScaleAnimation = remember { mutableStateOf(false) }
    // Cart totals live only on this screen and are overwritten whenever refreshCartSummary
    // succeeds.
    val cartTotalAmount = remember { mutableStateOf(0.0) }
    val cartCount = remember { mutableStateOf(0) }
    var showCart by remember { mutableStateOf(false) }
    // Non-null ids open the order confirmation, and null closes it.
    var checkoutIds by remember { mutableStateOf<List<String>?>(null) }

    // Keyed on Unit, so it runs once while the screen stays composed. refreshCartSummary launches
    // its own coroutine, so the first read does not delay collect. collect suspends for as long as
    // the screen is shown, and anything placed after it would never run.
    LaunchedEffect(Unit) {
        refreshCartSummary(scope, apiService, cartTotalAmount, cartCount)
        CartEventBus.events.collect(CartSummaryCollector(scope, apiService, cartTotalAmount, cartCount))
    }

    Column(Modifier.fillMaxSize().background(ThemeColor.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsAccessoriesScreenKt.closeIcon)
            Text("配件", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The categories are passed as List<Any> and cast back to read the key. The key is the
        // cid, so cids must be unique or LazyRow rejects the duplicate key.
        val mainItems = listOf<Any>(*mainCategories.toTypedArray())
        val mainContent = MainCategoryTabsItemContent(mainItems, selectedMain, viewModel::selectMainCategory)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(mainItems.size, key = { (mainItems[it] as com.dalrorel.ty.data.api.AccessoryCategory).cid }) { index -> mainContent(this, index) }
        }
        if (subCategories.isNotEmpty()) {
            val subItems = listOf<Any>(*subCategories.toTypedArray())
            val subContent = SubCategoryTabsItemContent(subItems, selectedSub, viewModel::selectSubCategory)
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sub-category tabs have no key, so they are identified by position.
                items(subItems.size) { index -> subContent(this, index) }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Placeholders appear only while nothing is listed yet. A reload with products already
            // shown keeps the products on screen.
            if (isLoading.value && products.value.isEmpty()) {
                items(6, itemContent = ComposableSingletonsAccessoriesScreenKt.lambda_321137862)
            } else {
                val rows = ItemsIndexedContent(
                    products.value, onNavigateToWheels, scope, products, hasMore, isLoadingMore, isLoading, viewModel, selectedProductId, cartScaleAnimation
                )
                // Keyed by pid, which must be unique within the list.
                items(products.value.size, key = { products.value[it].pid }) { index -> rows(this, index) }
                // A single footer item is shown while the next page is loading.
                if (isLoadingMore.value) item(content = ComposableSingletonsAccessoriesScreenKt.lambda_962872449)
            }
        }
        Row(
            Modifier.fillMaxWidth().background(ThemeColor.surface).clickable { showCart = true }.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.ShoppingCart, contentDescription = "购物车", tint = ThemeColor.font,
                modifier = Modifier.size(26.dp).scale(if (cartScaleAnimation.value) 1.3f else 1f)
            )
            Spacer(Modifier.width(12.dp))
            // The total is formatted with two decimals, e.g. 12.5 becomes "12.50". Both count and
            // total come from refreshCartSummary.
            Text("共${cartCount.value}件  合计 ¥${String.format("%.2f", cartTotalAmount.value)}", color = ThemeColor.font, fontSize = 15.sp)
        }
    }

    // The sheet opens only when the selected id parses as an Int. For example, "37" gives 37,
    // while "" or a non-numeric id gives null and shows nothing.
    val pid = selectedProductId.value.toIntOrNull()
    if (pid != null) {
        // Can be null if the product left the list after a reload. The panel then shows an empty
        // name and no price.
        val product = products.value.firstOrNull { it.pid == selectedProductId.value }
        // Dismissing clears the id, which removes the sheet on the next composition.
        ModalBottomSheet(onDismissRequest = { selectedProductId.value = "" }, containerColor = ThemeColor.bg) {
            QuickAddPanel(apiService, pid, product, scope) { refreshCartSummary(scope, apiService, cartTotalAmount, cartCount) }
        }
    }
    if (showCart) {
        CartView(
            onDismiss = { showCart = false },
            onCheckout = { ids -> showCart = false; checkoutIds = ids },
            onCartUpdated = { refreshCartSummary(scope, apiService, cartTotalAmount, cartCount) }
        )
    }
    // Closing the cart and setting checkoutIds in one callback swaps the cart for this screen. For
    // example, ids ["3","7"] are passed as cids "3,7".
    checkoutIds?.let { ids ->
        OrderConfirmScreen(type = 1, cids = ids.joinToString(","), pid = 0, apids = "", number = 0, onDismiss = { checkoutIds = null })
    }
}

/** 选中商品的快捷加购：按默认规格加入购物车，之后用 −/+ 调整数量（减到 0 删除）。 */
@Composable
private fun QuickAddPanel(apiService: ApiService, productId: Int, product: ProductItem?, scope: CoroutineScope, onCartUpdated: () -> Unit) {
    // All four states are keyed on productId. Choosing another product while the sheet stays open
    // therefore starts again from the add button.
    val selectedCartItemId = remember(productId) { mutableStateOf<String?>(null) }
    val selectedQuantity = remember(productId) { mutableStateOf(0) }
    val showQuantityControls = remember(productId) { mutableStateOf(false) }
    // Set to true before each request coroutine starts and handed to the action. While it is true,
    // all three buttons are disabled.
    val isAddingToCart = remember(productId) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(product?.pname.orEmpty(), color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        product?.let { Text("¥${it.price}", color = ThemeColor.primary, fontSize = 16.sp) }
        val cartItemId = selectedCartItemId.value
        if (showQuantityControls.value && cartItemId != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TextButton(enabled = !isAddingToCart.value, onClick = {
                    isAddingToCart.value = true
                    scope.launch {
                        // The target quantity is read at tap time, so a count of 1 asks for 0. The
                        // item id and the control states go along so the action can update them.
                        DecreaseQuantityAction(selectedQuantity.value - 1, apiService, cartItemId, onCartUpdated, selectedQuantity, selectedCartItemId, showQuantityControls, isAddingToCart).run()
                    }
                }) { Text("−", fontSize = 20.sp) }
                Text("${selectedQuantity.value}", color = ThemeColor.font, fontSize = 16.sp)
                TextButton(enabled = !isAddingToCart.value, onClick = {
                    isAddingToCart.value = true
                    scope.launch {
                        // Likewise, the new quantity is computed before launch, e.g. 2 + 1 = 3.
                        IncreaseQuantityAction(apiService, cartItemId, selectedQuantity.value + 1, onCartUpdated, selectedQuantity, isAddingToCart).run()
                    }
                }) { Text("+", fontSize = 20.sp) }
            }
        } else {
            Button(
                onClick = {
                    isAddingToCart.value = true
                    scope.launch {
                        // Adds by productId alone. The action receives the states that switch the
                        // panel over to the quantity controls.
                        AddToCartAction(apiService, productId, onCartUpdated, selectedCartItemId, selectedQuantity, showQuantityControls, isAddingToCart).run()
                    }
                },
                enabled = !isAddingToCart.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.fonts)
            ) { Text("加入购物车") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 配件分类标签；[skipAnimation] 为 false 时选中态变化带缩放过渡。 */
@Composable
internal fun CategoryChip(title: String, isSelected: Boolean, onClick: () -> Unit, skipAnimation: Boolean) {
    // The selected chip is drawn 5% larger unless skipAnimation is set. The value switches
    // instantly between 1 and 1.05.
    val scale = if (!skipAnimation && isSelected) 1.05f else 1f
    // scale comes before clip and background, so the whole chip grows. padding comes after
    // clickable, so the padded area is tappable too.
    Text(
        title,
        color = if (isSelected) ThemeColor.fonts else ThemeColor.font,
        fontSize = 14.sp,
        modifier = Modifier.scale(scale).clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) ThemeColor.primary else ThemeColor.surface)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp)
    )
}

/** 商品行：图片、名称、副标题、价格；右侧购物车按钮。 */
@Composable
internal fun AccessoryProductRow(product: ProductItem, onTap: () -> Unit, onCartTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).clickable(onClick = onTap).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is a fixed 80dp. With 12dp padding on each side, the row is 104dp tall when
        // the text fits beside it.
        AsyncImage(model = product.imgsrc, contentDescription = product.pname, contentScale = ContentScale.Crop, modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(product.pname, color = ThemeColor.font, fontSize = 15.sp)
            product.subtxt?.takeIf { it.isNotBlank() }?.let { Text(it, color = ThemeColor.fontSecondary, fontSize = 12.sp) }
            Text("¥${product.price}", color = ThemeColor.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // onCartTap runs first and onTap second, so the cart button also selects the product.
        IconButton(onClick = { onCartTap(); onTap() }) {
            Icon(Icons.Filled.ShoppingCart, contentDescription = "加入购物车", tint = ThemeColor.font)
        }
    }
}

@Composable
internal fun ProductRowSkeleton() {
    // 104dp matches a product row: the 80dp image plus 12dp padding above and below.
    Box(Modifier.fillMaxWidth().height(104.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColor.getSkeletonPrimary()))
}

/** 每个规格属性的默认值：第一个有货的值。 */
internal fun buildDefaultSpecs(product: Product?): Map<String, AttributeValue> =
    product?.atts.orEmpty().mapNotNull { att -> att.res.firstOrNull { it.has != false }?.let { att.aname to it } }.toMap()

/** 默认规格的 apids（按属性顺序以逗号连接）；没有规格属性的商品用其库存的 apids。 */
internal fun buildApidsString(product: Product?, withDefaults: Map<String, AttributeValue>): String {
    val atts = product?.atts.orEmpty()
    // A product without spec attributes uses its own stock ids. It tries stock.apids first, then
    // the first stock_product entry, else an empty string.
    if (atts.isEmpty()) return product?.stock?.apids ?: product?.stock_product?.firstOrNull()?.apids ?: ""
    // An attribute without a default gives "". This check also guarantees that getValue below
    // never throws.
    if (atts.any { it.aname !in withDefaults }) return ""
    // Follows the attribute order, not the map's. For example, defaults with apid 11 for the first
    // attribute and 23 for the second give "11,23".
    return atts.joinToString(",") { withDefaults.getValue(it.aname).apid.toString() }
}

/** 重新读取购物车：合计金额与件数。 */
internal fun refreshCartSummary(scope: CoroutineScope, apiService: ApiService, cartTotalAmount: MutableState<Double>, cartCount: MutableState<Int>) {
    scope.launch {
        // A thrown call, a non-success response or missing data leaves the previous totals
        // unchanged. Both product lists in the cart data count toward the summary.
        runCatching { apiService.getCartList() }.getOrNull()?.takeIf { it.isSuccess }?.data?.let { data ->
            val items = data.prds.orEmpty() + data.acvPrds.orEmpty()
            // The unit price prefers stock.price, then realPrice, then price, else 0. For example,
            // a stock price of 25.0 × 2 plus a price of 10.0 × 1 gives 60.0.
            cartTotalAmount.value = items.sumOf { (it.stock?.price ?: it.realPrice ?: it.price ?: 0.0) * it.number }
            // The count adds up quantities, not lines, so the same two lines give 3.
            cartCount.value = items.sumOf { it.number }
        }
    }
}

/** 购物车图标放大后 300ms 复原。 */
internal fun triggerCartAnimation(scope: CoroutineScope, cartScaleAnimation: MutableState<Boolean>) {
    // Launched in scope so the caller returns at once. The icon reads the flag and shows at 1.3
    // scale for 300 ms.
    scope.launch {
        cartScaleAnimation.value = true
        delay(300)
        cartScaleAnimation.value = false
    }
}
