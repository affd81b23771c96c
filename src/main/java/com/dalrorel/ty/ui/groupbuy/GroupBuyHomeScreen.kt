/*
 * Shows the group-buy home list: a category chip row, a sort switch, an optional
 * location-permission button and product cards, with paging driven by scrolling. Products,
 * categories and loading flags come from GroupBuyHomeViewModel as state flows. The selected
 * category and sort index live in the screen and are passed to refresh whenever either changes. On
 * first composition the screen loads categories, fetches the first page only if nothing has loaded
 * before, and reads the location when permission is already held. When the last list item becomes
 * visible and more pages exist, the next page is requested.
 */
package com.dalrorel.ty.ui.groupbuy

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.GroupBuyHomeViewModel
import kotlinx.coroutines.launch

/** Sort keys GroupBuyHomeViewModel knows, in the order "切换排序" steps through them. */
private val groupBuySorts = listOf("nearby" to "附近", "newest" to "最新", "rating" to "好评", "sales" to "销量", "discount" to "折扣")

/**
 * 团购首页：分类、附近的团购商品、加载更多。[onOpenDetail] opens a product (gpid), [onCreate] its merchant (mid).
 */
@Composable
fun GroupBuyHomeScreen(onOpenDetail: (Int) -> Unit, onCreate: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: GroupBuyHomeViewModel = viewModel()
    val products by viewModel.products.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val hasLoadedOnce by viewModel.hasLoadedOnce.collectAsState()
    // Categories are matched by name; 全部 is an extra first chip placed ahead of the view model's
    // categories.
    var category by remember { mutableStateOf("全部") }
    var sortIndex by remember { mutableStateOf(0) }
    // Checked once on first composition; after that it changes only through the permission result.
    var hasPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasPermission = result.values.any { it }
        if (hasPermission) scope.launch { updateLocationAfterPermission(context, viewModel) }
    }
    // Runs once each time the screen enters composition. hasLoadedOnce guards the refresh, so
    // coming back to the screen keeps the existing list instead of reloading it.
    LaunchedEffect(Unit) {
        viewModel.loadCategoriesIfNeeded()
        if (!hasLoadedOnce) viewModel.refresh(category, groupBuySorts[sortIndex].first)
        if (hasPermission) loadInitialLocation(context, viewModel)
    }
    val listState = rememberLazyListState()
    // True when the last visible index equals the last item index. The last item is the trailing
    // footer, so this flips when the list is scrolled to the very bottom.
    val nearEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    // Also keyed on products.size, so if a page arrives while the bottom is still visible, the
    // effect runs again and requests the next page until hasMore is false. An empty list never
    // loads more.
    LaunchedEffect(nearEnd, products.size) {
        if (nearEnd && hasMore && products.isNotEmpty()) loadMoreItems(viewModel)
    }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().background(ThemeColor.bg)) {
        item(content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_777401275)
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip both selects it and refreshes the list with the current sort.
                    items(listOf("全部") + categories.map { it.name }) { name ->
                        Text(
                            name,
                            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                                .background(if (name == category) ThemeColor.primary else ThemeColor.bgs)
                                .clickable { category = name; viewModel.refresh(name, groupBuySorts[sortIndex].first) }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (name == category) ThemeColor.fonts else ThemeColor.font,
                            fontSize = 13.sp
                        )
                    }
                }
                // Shown only while no location permission is held; it requests fine and coarse
                // location together.
                if (!hasPermission) {
                    TextButton(onClick = {
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }, content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_1841481429)
                }
                TextButton(onClick = {
                    sortIndex = (sortIndex + 1) % groupBuySorts.size
                    viewModel.refresh(category, groupBuySorts[sortIndex].first)
                }, content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_731149368)
            }
        }
        when {
            // Branch order matters. An empty list is treated as still loading while a load runs or
            // before the first load finishes, and as an empty result only after that. Product rows
            // are keyed by gpid, so rows keep their identity when pages are appended.
            products.isEmpty() && (isLoading || !hasLoadedOnce) -> item(content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_449881239)
            products.isEmpty() -> item(content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_508811968)
            else -> items(products, key = { it.gpid }) { product ->
                GroupBuyProductCard(product, onClick = { onOpenDetail(product.gpid) }, onMerchantClick = { onCreate(product.mid) })
            }
        }
        item(content = ComposableSingletonsGroupBuyHomeScreenKt.lambda_1890868414)
    }
}

/** One product row: image, name, merchant, prices and sales. */
@Composable
internal fun GroupBuyProductCard(product: GroupBuyProduct, onClick: () -> Unit, onMerchantClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(10.dp)
    ) {
        // Falls back from imgsrc to the first imgpack entry. If both are missing the model is null
        // and only the skeleton background shows.
        AsyncImage(
            model = product.imgsrc ?: product.imgpack?.firstOrNull()?.src,
            contentDescription = product.gname,
            modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)).background(ThemeColor.skeletonPrimary),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(product.gname, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // Prefers the nested merchant's name over the product's own mname; the line is left
            // out when neither is non-blank.
            val merchantName = product.merchant?.mname ?: product.mname
            if (!merchantName.isNullOrBlank()) {
                // A distance, when present, is appended with one decimal: 1.26 gives "  1.3km".
                // The text is clickable only when onMerchantClick is given.
                Text(
                    merchantName + (product.distance?.let { "  ${String.format("%.1f", it)}km" } ?: ""),
                    modifier = if (onMerchantClick != null) Modifier.clickable(onClick = onMerchantClick) else Modifier,
                    color = ThemeColor.fontSecondary, fontSize = 12.sp
                )
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text("¥${formatPrice(product.groupPrice)}", color = ThemeColor.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                // The struck-through original price appears only when it exceeds the group price,
                // so equal prices show a single figure.
                if (product.originalPrice > product.groupPrice) {
                    Text("¥${formatPrice(product.originalPrice)}", color = ThemeColor.fontSecondary, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
                }
                Spacer(Modifier.weight(1f))
                Text("已售${product.salesCount}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** 空列表占位 */
@Composable
internal fun EmptyGroupBuyView() {
    Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text("附近暂无团购", color = ThemeColor.fontSecondary, fontSize = 14.sp)
    }
}

/**
 * Either permission is enough, matching the any-granted rule applied to the request result.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** 当前位置 (纬度, 经度)，无定位时为 null */
internal suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? =
    com.dalrorel.ty.ui.publish.getCurrentLocation(context)?.let { it.latitude to it.longitude }
