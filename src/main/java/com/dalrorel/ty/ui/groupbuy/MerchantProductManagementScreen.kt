/*
 * Lists the merchant's group-buy products and replaces the whole screen with the product editor
 * while a product is chosen. The ViewModel's flows drive an empty or loading text, the list itself
 * and a trailing loading row. The rows come from MerchantProductItemContent, which also receives
 * the paging state. Leaving the editor clears the chosen id and reloads the list from the start.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.R
import com.dalrorel.ty.data.api.MerchantProduct
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.MerchantProductManagementViewModel

/** 商品管理：商家自己的团购商品，滑到末尾加载更多，点开商品编辑。 */
@Composable
fun MerchantProductManagementScreen(onBack: () -> Unit) {
    val viewModel: MerchantProductManagementViewModel = viewModel()
    val products = viewModel.products.collectAsState()
    val hasMore = viewModel.hasMore.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isLoadingMore = viewModel.isLoadingMore.collectAsState()
    // The id of the product being edited, or null while the list is shown.
    val editProductId = remember { mutableStateOf<String?>(null) }
    // Runs once on entering composition, with refresh = true.
    LaunchedEffect(Unit) { viewModel.loadProducts(refresh = true) }
    // Because of the early return, nothing below is composed while editing, including this
    // screen's BackHandler, so system back is not routed to onBack then.
    editProductId.value?.let { productId ->
        GroupBuyEditScreen(productId = productId, onBack = { editProductId.value = null; viewModel.loadProducts(refresh = true) })
        return
    }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_back_arrow), contentDescription = "返回", tint = ThemeColor.font) }
            Text("商品管理", color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        val items = products.value
        // The empty text sits above the list, which is still composed; isLoading chooses between
        // the loading and the no-products wording.
        if (items.isEmpty()) {
            Text(if (isLoading.value) "加载中..." else "暂无商品", Modifier.padding(16.dp), color = ThemeColor.fontSecondary)
        }
        // Built again on each recomposition from the current items, so the rows always read the
        // latest list.
        val itemContent = MerchantProductItemContent(items, { editProductId.value = it }, viewModel, hasMore, products, isLoadingMore)
        LazyColumn(Modifier.weight(1f)) {
            // Keys are product ids and must be unique; content types come from
            // ItemContentTypeLookup over the same items.
            items(items.size, key = ItemKeyLookup({ _, product -> product.id }, items), contentType = ItemContentTypeLookup(items)) { index ->
                itemContent(this, index)
            }
            if (isLoadingMore.value) item { Text("加载中...", Modifier.fillMaxWidth().padding(12.dp), color = ThemeColor.fontSecondary, fontSize = 12.sp) }
        }
    }
}

/**
 * One product row showing the image, the name and the group price.
 */
@Composable
internal fun MerchantProductCard(product: MerchantProduct, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The bgf background shows as a placeholder while the image loads or when product.image is
        // null.
        AsyncImage(model = product.image, contentDescription = null, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.bgf))
        Column(Modifier.weight(1f)) {
            Text(product.name.orEmpty(), color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("¥${formatPrice(product.groupPrice)}", color = ThemeColor.primary, fontSize = 13.sp)
        }
        // This label is plain text; the whole card is the click target.
        Text("编辑", color = ThemeColor.accent, fontSize = 13.sp)
    }
}
