/*
 * Builds the shop screen from ShopViewModel flows collected as Compose state, laid out as one
 * two-column staggered grid. Full-width items come first (the banner pager, a fixed slot and the
 * category rows), then either product cards or a loading or empty placeholder, and then a bottom
 * spacer. Category taps go back to the view model, whose flows feed this screen again, and a
 * derived near-end flag triggers loading the next page while the screen is visible.
 */
package com.dalrorel.ty.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.ShopViewModel
import kotlinx.coroutines.coroutineScope

/**
 * 商城页：轮播图、主分类与子分类、两列商品流，滑到底部加载下一页。
 * [onOpenCart] 由首页顶部的购物车按钮承担；[isVisible] 为 false 时不触发加载更多；分类行末的「我的订单」打开
 * [onOpenOrderList]。
 */
@Composable
fun ShopScreen(
    shop: ShopViewModel,
    onItemClick: (String) -> Unit,
    onPublish: () -> Unit,
    onGoFeed: () -> Unit,
    onOpenCart: () -> Unit,
    isVisible: Boolean,
    onOpenOrderList: () -> Unit
) {
    val products by shop.products.collectAsState()
    val banners by shop.banners.collectAsState()
    val isLoading by shop.isLoading.collectAsState()
    val hasMore by shop.hasMore.collectAsState()
    val hasInitialized by shop.hasInitialized.collectAsState()
    val mainCategories by shop.mainCategories.collectAsState()
    val selectedMain by shop.selectedMainCategory.collectAsState()
    val selectedSub by shop.selectedSubCategory.collectAsState()
    // This list is recomputed on every recomposition from the selected main category.
    val subCategories = shop.getSubCategories(selectedMain)
    val gridState = rememberLazyStaggeredGridState()

    // 距离末尾 4 个条目以内即加载下一页
    val nearEnd by remember {
        // Putting derivedStateOf inside remember means readers recompose only when the boolean
        // flips, not on every scroll frame.
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // totalItemsCount includes the full-width header and spacer items: with 24 items in
            // all, a last visible index of 20 gives 20 >= 20, which is true. An empty grid gives 0
            // >= -4, also true, which is why the effect below also requires products.
            last >= gridState.layoutInfo.totalItemsCount - 4
        }
    }
    // products.size is a key, so after a page arrives the effect runs again and requests the next
    // page if the end is still near. hasMore is read when the effect launches, not watched.
    LaunchedEffect(nearEnd, products.size, isVisible) {
        // The load runs inside this effect, so it is cancelled when a key changes or the screen
        // leaves composition.
        if (isVisible && nearEnd && hasMore && products.isNotEmpty()) coroutineScope(loadMoreProducts(shop))
    }

    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        state = gridState,
        modifier = Modifier.fillMaxSize().background(ThemeColor.bg),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalItemSpacing = 10.dp
    ) {
        if (banners.isNotEmpty()) {
            item(span = StaggeredGridItemSpan.FullLine) {
                // The page-count lambda reads banners each time, so the pager follows changes in
                // the list's size.
                val pagerState = rememberPagerState { banners.size }
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(12.dp))
                ) { page ->
                    val banner = banners[page]
                    AsyncImage(
                        model = banner.bimgsrc,
                        contentDescription = banner.pname,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clickable { onItemClick(banner.pid.toString()) }
                    )
                }
            }
        }
        item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsShopScreenKt.carouselBelowSlot)
        item(span = StaggeredGridItemSpan.FullLine) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Main categories are passed as id/title pairs, and the row takes the width
                    // left beside the orders link.
                    Box(Modifier.weight(1f)) { CategoryRow(mainCategories.map { it.id to it.title }, selectedMain, 15, shop::selectMainCategory) }
                    Text("我的订单", color = ThemeColor.fontSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp).clickable(onClick = onOpenOrderList))
                }
                if (subCategories.isNotEmpty()) {
                    // Sub-categories get a leading entry with id "0" labelled as "all". The row is
                    // shown only when the main category has sub-categories.
                    CategoryRow(listOf("0" to "全部") + subCategories.map { it.id to it.title }, selectedSub, 13, shop::selectSubCategory)
                }
            }
        }
        when {
            // While there are no products, the skeleton shows until loading ends and the first
            // load has happened; only then does the empty state appear. Product items are keyed by
            // pid, which must be unique within the list.
            products.isEmpty() && (isLoading || !hasInitialized) ->
                item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsShopScreenKt.loadingSkeleton)
            products.isEmpty() ->
                item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsShopScreenKt.emptyState)
            else -> items(products, key = { it.pid }) { product ->
                ShopProductCard(product) { onItemClick(product.pid) }
            }
        }
        // A full-width spacer always closes the grid, after either the products or a placeholder.
        item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsShopScreenKt.bottomSpacer)
    }
}

@Composable
private fun CategoryRow(categories: List<Pair<String, String>>, selectedId: String, fontSize: Int, onSelect: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Categories are keyed by id, so ids must be unique. The entry whose id equals selectedId
        // is drawn bold and in the primary font colour.
        items(categories, key = { it.first }) { (id, title) ->
            Text(
                text = title,
                fontSize = fontSize.sp,
                fontWeight = if (id == selectedId) FontWeight.Bold else FontWeight.Normal,
                color = if (id == selectedId) ThemeColor.font else ThemeColor.fontSecondary,
                modifier = Modifier.clickable { onSelect(id) }
            )
        }
    }
}

@Composable
private fun ShopProductCard(product: ProductItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ThemeColor.surface).clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = product.imgsrc,
            contentDescription = product.pname,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
        )
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(product.pname, color = ThemeColor.font, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The subtitle line is drawn only for non-blank text.
            product.subtxt?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text("¥${formatShopPrice(product.price)}", color = ThemeColor.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 商品加载中的骨架：两行占位块。 */
@Composable
internal fun ShopProductSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Two full-width 220 dp blocks stand in for products while loading.
        repeat(2) {
            Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)).background(ThemeColor.getSkeletonPrimary()))
        }
    }
}

/** 当前分类下没有商品。 */
@Composable
internal fun ShopEmptyState() {
    Box(Modifier.fillMaxWidth().padding(vertical = 60.dp)) {
        Text("暂无商品", color = ThemeColor.fontSecondary, fontSize = 14.sp, modifier = Modifier.align(androidx.compose.ui.Alignment.Center))
    }
}

/**
 * Whole prices drop their decimals: 12.0 gives "12", and 12.5 gives "12.50".
 */
private fun formatShopPrice(price: Double): String =
    if (price % 1.0 == 0.0) price.toLong().toString() else String.format("%.2f", price)
