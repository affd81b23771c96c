/*
 * Shows one group-buy product and lets the user pick a stock, buy it, share it or open its
 * merchant. Product, loading, error and review flows come from a ViewModel keyed by product id,
 * and both loads start once per id. A LazyColumn lists the sections, and each section appears only
 * when its data is non-empty. Remembered flags decide which overlay is drawn over the list inside
 * the same Box: the order confirm screen, the share sheet, the message picker or the merchant
 * screen. The chosen stock sets the bottom price, enables the buy button and supplies the prices
 * passed to the confirm screen.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.GroupBuyProduct
import com.dalrorel.ty.data.api.GroupBuyStock
import com.dalrorel.ty.share.CommercePosterGenerator
import com.dalrorel.ty.share.saveBitmapToGallery
import com.dalrorel.ty.ui.detail.CommerceMessagePickerSheet
import com.dalrorel.ty.ui.detail.CommerceShareKind
import com.dalrorel.ty.ui.detail.CommerceSharePayload
import com.dalrorel.ty.ui.detail.CommerceShareSheet
import com.dalrorel.ty.ui.detail.copyCommerceLink
import com.dalrorel.ty.ui.detail.shareCommerceMiniProgram
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.GroupBuyProductDetailViewModel
import kotlinx.coroutines.launch

/** 团购商品详情：图片、规格、商家、包含项目与须知、评价、分享，购买打开确认订单。 */
@Composable
fun GroupBuyProductDetailScreen(productId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, so pending poster or copy-link
    // coroutines end with it.
    val scope = rememberCoroutineScope()
    // The key includes the product id, so each product gets its own ViewModel and never shows
    // state left over from another product.
    val viewModel: GroupBuyProductDetailViewModel = viewModel(key = "groupbuy_detail_$productId")
    val product by viewModel.product.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val reviews by viewModel.reviews.collectAsState()
    val isLoadingReviews by viewModel.isLoadingReviews.collectAsState()
    // Null until the product arrives, and it stays null when the product has no stocks, which
    // keeps the buy button disabled.
    var selectedStock by remember { mutableStateOf<GroupBuyStock?>(null) }
    var showConfirm by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showMessagePicker by remember { mutableStateOf(false) }
    // Holds the id of the merchant whose screen is drawn over this one. Null hides that screen.
    var openedMerchant by remember { mutableStateOf<Int?>(null) }
    // This is keyed only on productId, so recomposition never reloads. A new id reloads both the
    // detail and the reviews.
    LaunchedEffect(productId) {
        viewModel.loadProductDetail(productId)
        viewModel.loadReviews(productId)
    }
    // The first stock is chosen only while nothing is selected, so a choice the user made survives
    // later emissions of the product.
    LaunchedEffect(product) {
        if (selectedStock == null) selectedStock = product?.stocks?.firstOrNull()
    }
    // Copying the delegated state into a local val lets the null checks below smart-cast it.
    val current = product
    Box(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        LazyColumn(Modifier.fillMaxSize()) {
            if (current == null) {
                // While loading, or while there is neither a product nor an error, four fixed
                // items fill the list. The message is shown only once loading has ended with an
                // error.
                if (isLoading || errorMessage == null) {
                    item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_970734277)
                    item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1583218044)
                    item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1755632125)
                    item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1928046206)
                } else {
                    item { Text(errorMessage.orEmpty(), Modifier.padding(horizontal = 16.dp, vertical = 80.dp), color = ThemeColor.fontSecondary) }
                }
            } else {
                // Gallery sources are the imgpack srcs when that list is non-empty, otherwise the
                // single imgsrc. For example, a null imgpack with imgsrc "a.jpg" gives ["a.jpg"],
                // and with neither field present the row is empty.
                val images = current.imgpack?.map { it.src }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(current.imgsrc)
                item {
                    LazyRow(Modifier.fillMaxWidth()) {
                        // Each image spans the full width of the row, and its height follows from
                        // the fixed 75:56 ratio.
                        items(images) { src ->
                            AsyncImage(
                                model = src, contentDescription = current.gname, contentScale = ContentScale.Crop,
                                modifier = Modifier.fillParentMaxWidth().aspectRatio(75f / 56f).background(ThemeColor.skeletonPrimary)
                            )
                        }
                    }
                }
                item { ProductHeader(current) }
                item {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        // The card's callback stores the merchant id, which composes the merchant
                        // screen at the end of the Box.
                        MerchantInfoCard(current) { mid -> openedMerchant = mid }
                    }
                }
                val stocks = current.stocks.orEmpty()
                if (stocks.isNotEmpty()) {
                    item {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The heading joins the spec names, so specs "颜色" and "尺寸" give "颜色 /
                            // 尺寸". It falls back to "规格" when there are no specs or the joined
                            // names are blank.
                            Text(current.specs?.joinToString(" / ") { it.specName }?.ifBlank { null } ?: "规格", color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            stocks.forEach { stock ->
                                val selected = stock.gstid == selectedStock?.gstid
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                        .background(if (selected) ThemeColor.primary.copy(alpha = 0.15f) else ThemeColor.bgs)
                                        .clickable { selectedStock = stock }.padding(12.dp)
                                ) {
                                    Text(stockLabel(current, stock), Modifier.weight(1f), color = ThemeColor.font, fontSize = 14.sp)
                                    // Each row shows its own stock's price, whether or not that
                                    // stock is selected.
                                    Text("¥${formatPrice(stock.groupPrice)}", color = ThemeColor.primary, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
                // The included-items section is skipped entirely when the list is null or empty.
                current.items?.takeIf { it.isNotEmpty() }?.let { included ->
                    item { SectionTitle("包含项目") }
                    items(included) { entry ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                            Text(entry.itemName, Modifier.weight(1f), color = ThemeColor.font, fontSize = 14.sp)
                            // Prints the quantity before the per-item price. For example, quantity
                            // 2 gives "2份  ¥" followed by the formatted itemPrice.
                            Text("${entry.quantity}份  ¥${formatPrice(entry.itemPrice)}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                        }
                    }
                }
                val notices = current.notices.orEmpty()
                // The notice section appears if either keyed notices exist or the free-text usage
                // notice has non-blank text.
                if (notices.isNotEmpty() || !current.usageNotice.isNullOrBlank()) {
                    item { SectionTitle("使用须知") }
                    // The free-text notice comes first, followed by one paragraph per keyed
                    // notice.
                    current.usageNotice?.takeIf { it.isNotBlank() }?.let { item { Paragraph(it) } }
                    items(notices) { notice ->
                        Paragraph(notice.key + "：" + (notice.items?.joinToString("；") { it.text } ?: notice.value))
                    }
                }
                item { SectionTitle("商品详情") }
                val content = current.content.orEmpty()
                if (content.isEmpty()) {
                    // With no detail images, a single fixed item takes the place of the image
                    // list.
                    item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1629716123)
                } else {
                    // FillWidth scales each detail image to the full width and keeps its
                    // proportions, so tall images stay readable.
                    items(content) { image ->
                        AsyncImage(model = image.src, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                    }
                }
                item { SectionTitle("评价") }
                when {
                    // While reviews are loading, one fixed item replaces the list even if earlier
                    // reviews are held. After loading, an empty list shows a different fixed item.
                    isLoadingReviews -> item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1770765981)
                    reviews.isEmpty() -> item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_960885356)
                    else -> items(reviews, key = { it.id }) { review ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // The rating is clamped before repeat, which throws on a negative
                            // count. A rating of 7 shows five stars and -1 shows none.
                            Text("${review.userName}  ${"★".repeat(review.rating.coerceIn(0, 5))}", color = ThemeColor.font, fontSize = 13.sp)
                            Text(review.content, color = ThemeColor.fontSecondary, fontSize = 13.sp)
                        }
                    }
                }
            }
            // This item ends the list in every state, whether loading, error or loaded.
            item(content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_410586755)
        }
        // This bar is drawn after the list in the Box, so it floats above the gallery.
        // statusBarsPadding keeps its buttons below the status bar.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back button is shown in every state, so the user can leave while loading or
            // after an error.
            IconButton(onClick = onBack, modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.3f)), content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_244120907)
            Spacer(Modifier.weight(1f))
            if (current != null) {
                // Sharing needs a loaded product, so the share button appears only then.
                IconButton(onClick = { showShare = true }, modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.3f)), content = ComposableSingletonsGroupBuyProductDetailScreenKt.lambda_1648543930)
            }
        }
        if (current != null) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(ThemeColor.bg).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the selected stock's price, falling back to the product's group price when
                // no stock is chosen.
                Text("¥${formatPrice(selectedStock?.groupPrice ?: current.groupPrice)}", color = ThemeColor.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The button stays disabled without a selected stock, so a product with no stocks
                // cannot be bought from here.
                Button(
                    onClick = { showConfirm = true },
                    enabled = selectedStock != null,
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ThemeColor.primary, contentColor = ThemeColor.fonts)
                ) { Text("立即购买", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
            // selectedStock is a delegated property and cannot be smart-cast, so it is read once
            // into a local before the null check.
            val stock = selectedStock
            if (showConfirm && stock != null) {
                // The confirm screen prices the product, so it gets the product at the chosen stock's prices.
                GroupBuyOrderConfirmScreen(
                    product = current.copy(groupPrice = stock.groupPrice, originalPrice = stock.originalPrice),
                    selectedStock = stock,
                    onDismiss = { showConfirm = false }
                )
            }
            // The payload is rebuilt only when the product changes. The share sheet and the
            // message picker share this one instance.
            val payload = remember(current) { groupBuySharePayload(current) }
            // Every action first closes the share sheet, so it never stays open under the message
            // picker or during a share.
            if (showShare) {
                CommerceShareSheet(
                    payload = payload,
                    onDismiss = { showShare = false },
                    onSendMessage = { showShare = false; showMessagePicker = true },
                    onMiniProgram = { showShare = false; shareCommerceMiniProgram(context, payload) },
                    onGeneratePoster = {
                        showShare = false
                        scope.launch {
                            // runCatching turns any exception from poster generation or saving
                            // into null, and a null result is reported as failure in the same way.
                            val saved = runCatching { saveBitmapToGallery(context, CommercePosterGenerator.generateGroupBuyPoster(current)) }.getOrNull()
                            if (saved != null) NotificationManager.showSuccess("海报已保存", "已保存到相册") else NotificationManager.showError("海报生成失败")
                        }
                    },
                    onCopyLink = { showShare = false; scope.launch { copyCommerceLink(context, payload) } }
                )
            }
            if (showMessagePicker) {
                CommerceMessagePickerSheet(payload = payload, onDismiss = { showMessagePicker = false })
            }
        }
        // The merchant screen is composed last, so it covers everything else. Opening this same
        // product from it just closes it and returns here.
        openedMerchant?.let { mid ->
            GroupBuyMerchantScreen(merchantId = mid, onBack = { openedMerchant = null }, onOpenDetail = { gpid -> if (gpid == productId) openedMerchant = null })
        }
    }
}

/**
 * The struck-through original price appears only when it exceeds the group price. The validity
 * line appears only for a positive day count.
 */
@Composable
private fun ProductHeader(product: GroupBuyProduct) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(product.gname, color = ThemeColor.font, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥${formatPrice(product.groupPrice)}", color = ThemeColor.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            if (product.originalPrice > product.groupPrice) {
                Text("¥${formatPrice(product.originalPrice)}", color = ThemeColor.fontSecondary, fontSize = 13.sp, textDecoration = TextDecoration.LineThrough)
            }
            Spacer(Modifier.weight(1f))
            Text("已售${product.salesCount}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        if (product.validDays > 0) Text("购买后${product.validDays}天内有效", color = ThemeColor.fontSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = ThemeColor.font, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun Paragraph(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = ThemeColor.fontSecondary, fontSize = 13.sp)
}

/** A stock's spec values by their gsids ("3,5"), or its number when the specs do not name them. */
private fun stockLabel(product: GroupBuyProduct, stock: GroupBuyStock): String {
    // Maps every spec value of every spec by its gsid. If a gsid repeats, associateBy keeps the
    // last value.
    val values = product.specs.orEmpty().flatMap { it.specValues }.associateBy { it.gsid }
    // Ids are split on commas, trimmed and parsed. Non-numbers and unknown ids are dropped. For
    // example, "3, 5,x" with 3 mapped to "红" and 5 to "L" gives "红 L". If nothing matches, the
    // label is "规格" plus the gstid, such as "规格12".
    return stock.gsids.split(',').mapNotNull { it.trim().toIntOrNull()?.let(values::get)?.specValue }
        .joinToString(" ").ifBlank { "规格${stock.gstid}" }
}

/**
 * Builds what every share action uses. The subtitle falls back from the merchant object's name to
 * the product's mname, then to "精选团购". The original price is passed only when it is higher than
 * the group price, otherwise null. The image is imgsrc, or else the first gallery src.
 */
private fun groupBuySharePayload(product: GroupBuyProduct): CommerceSharePayload {
    // One web link per gpid is built here and used both as webUrl and at the end of the message
    // text.
    val webUrl = "https://www.mall.example/groupbuy/${product.gpid}"
    return CommerceSharePayload(
        kind = CommerceShareKind.GroupBuy,
        sheetTitle = "分享团购",
        itemId = product.gpid.toLong(),
        name = product.gname,
        subtitle = product.merchant?.mname ?: product.mname ?: "精选团购",
        price = product.groupPrice,
        originalPrice = product.originalPrice.takeIf { it > product.groupPrice },
        imageUrl = product.imgsrc ?: product.imgpack?.firstOrNull()?.src,
        shortWordType = 4,
        messageTypeCode = 1,
        messageText = "${product.gname} ¥${formatPrice(product.groupPrice)} $webUrl",
        webUrl = webUrl,
        miniProgramPath = "pages/groupbuy/detail?gpid=${product.gpid}"
    )
}
