/*
 * Shows one group-buy merchant's page: a header with logo, name, rating, address and hours, then
 * the merchant's group-buy products and its reviews. GroupBuyMerchantScreen reads five state flows
 * from a GroupBuyMerchantViewModel, and it triggers the view model's three load calls when a
 * merchant id is first seen and again on retry. The list's content is chosen from merchant and
 * isLoading alone. While the merchant is missing and loading, a fixed run of items is shown. When
 * it is missing and not loading, an error text with a retry button appears, and once it is present
 * the full content follows. The four small composables below draw grey blocks sized like the
 * loaded rows.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.GroupBuyMerchantViewModel

/** 团购商家页：商家信息、团购商品、评价、咨询。 */
@Composable
fun GroupBuyMerchantScreen(merchantId: Int, onBack: () -> Unit, onOpenDetail: (Int) -> Unit) {
    // The key ties one view model instance to each merchant id, so opening another merchant within
    // the same owner does not reuse this one's state.
    val viewModel: GroupBuyMerchantViewModel = viewModel(key = "groupbuy_merchant_$merchantId")
    val merchant by viewModel.merchant.collectAsState()
    val products by viewModel.products.collectAsState()
    val reviews by viewModel.reviews.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // Bundles the three loads so that the first launch and the retry button fire exactly the same
    // calls; each result reaches the screen through its own flow.
    val load = {
        viewModel.loadMerchantDetail(merchantId)
        viewModel.loadMerchantProducts(merchantId)
        viewModel.loadMerchantReviews(merchantId)
    }
    // Keyed on merchantId: it runs once when the screen enters composition and again only if the
    // id changes, not on every recomposition.
    LaunchedEffect(merchantId) { load() }
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$299170883`)
            // Empty until the merchant has loaded.
            Text(merchant?.mname.orEmpty(), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // A plain local copy, because the delegated merchant property cannot be smart-cast to
        // non-null inside the branches below.
        val current = merchant
        LazyColumn(Modifier.weight(1f)) {
            when {
                // Only the merchant decides which state is shown, so products or reviews that have
                // already loaded stay hidden until the merchant itself is present.
                current == null && isLoading -> {
                    item(content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$-783956320`)
                    item(content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$1924585289`)
                    items(3, itemContent = ComposableSingletonsGroupBuyMerchantScreen.`lambda$420922999`)
                    item(content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$1618950760`)
                    items(3, itemContent = ComposableSingletonsGroupBuyMerchantScreen.`lambda$172440928`)
                }
                // A missing merchant with loading finished counts as a failure. With no error
                // message the fallback 加载失败 is shown, and the button reruns all three loads.
                current == null -> item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(errorMessage ?: "加载失败", color = ThemeColor.fontSecondary, fontSize = 14.sp)
                        TextButton(onClick = { load() }, content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$1171436845`)
                    }
                }
                else -> {
                    item {
                        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(
                                model = current.logo, contentDescription = "商家Logo", contentScale = ContentScale.Crop,
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(ThemeColor.skeletonPrimary)
                            )
                            Spacer(Modifier.width(12.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(current.mname, color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                // Example: rating 4.5 and reviewCount 120 render as 评分 4.5
                                // 120条评价.
                                Text("评分 ${current.rating}  ${current.reviewCount}条评价", color = ThemeColor.fontSecondary, fontSize = 12.sp)
                                Text(current.address, color = ThemeColor.fontSecondary, fontSize = 12.sp)
                                // Hours are optional; when they are null the line is left out
                                // rather than shown blank.
                                current.businessHours?.let { Text("营业时间 $it", color = ThemeColor.fontSecondary, fontSize = 12.sp) }
                            }
                        }
                    }
                    item(content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$-1749591979`)
                    // Keys must be unique across the whole LazyColumn, since Compose rejects
                    // duplicate keys; gpid is also the id handed to onOpenDetail.
                    items(products, key = { it.gpid }) { product ->
                        GroupBuyProductCard(product, onClick = { onOpenDetail(product.gpid) })
                    }
                    item { Text("评价", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                    items(reviews, key = { it.id }) { review ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // A missing gname leaves just the user name followed by two spaces.
                            Text("${review.userName}  ${review.gname.orEmpty()}", color = ThemeColor.font, fontSize = 13.sp)
                            Text(review.content, color = ThemeColor.fontSecondary, fontSize = 13.sp)
                        }
                    }
                    item(content = ComposableSingletonsGroupBuyMerchantScreen.`lambda$-663461839`)
                }
            }
        }
        ComposableSingletonsGroupBuyMerchantScreen.`lambda$1290862300`()
    }
}

/**
 * Grey blocks laid out like the loaded header: a 56 dp rounded square and a 12 dp gap, then two
 * bars standing for the name and rating lines.
 */
@Composable
internal fun MerchantHeaderSkeleton() {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.width(140.dp).height(16.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(6.dp)))
            Box(Modifier.width(200.dp).height(12.dp).background(ThemeColor.skeletonSecondary, RoundedCornerShape(6.dp)))
        }
    }
}

@Composable
internal fun SkeletonSectionTitle(modifier: Modifier = Modifier) {
    Box(modifier.width(96.dp).height(18.dp).background(ThemeColor.skeletonPrimary, RoundedCornerShape(6.dp)))
}

/**
 * A full-width 108 dp rounded block standing in for one product card.
 */
@Composable
internal fun MerchantProductSkeletonCard(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(108.dp).background(ThemeColor.skeletonSecondary, RoundedCornerShape(12.dp)))
}

/**
 * Uses the same 16 dp horizontal and 8 dp vertical padding as a loaded review row.
 */
@Composable
internal fun MerchantReviewSkeletonRow() {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(40.dp).background(ThemeColor.skeletonSecondary, RoundedCornerShape(8.dp)))
}
