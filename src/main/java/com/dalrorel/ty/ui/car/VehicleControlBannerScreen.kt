/*
 * Renders vehicle banners in two places: a horizontally scrolling strip of cover images, and a
 * detail screen that loads one banner by id and lays out its modules. The detail screen fetches
 * through the application's home module API service inside an effect keyed on the banner id, and
 * keeps the loaded banner, the loading flag and the error text in state that resets when the id
 * changes. That state picks one of three views: a spinner, a list of a header card followed by
 * module cards, or an error message. Module cards choose their sections from the module's resolved
 * display type. A "detail" module gets a tappable target preview whose label and fallback icon
 * come from the two lookup functions at the bottom.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailModule
import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Shows each banner as a full-width rounded cover image and passes the tapped banner to
 * onBannerClick.
 */
@Composable
fun VehicleControlBannerStrip(
    banners: List<VehicleControlBanner>,
    onBannerClick: (VehicleControlBanner) -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list emits nothing at all, so the strip takes no space in its parent.
    if (banners.isEmpty()) return

    // Each item gets the strip's full measured width, so one banner fills the viewport and the
    // 12dp gap only shows while swiping; on a 360dp-wide strip every item is 360dp.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val availableWidth = maxWidth
        val itemWidth = availableWidth

        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(horizontal = 0.dp)
        ) {
            // Items are keyed by banner id, and Compose lazy lists reject duplicate keys, so every
            // id in the list must be distinct.
            items(banners.size, key = { index -> banners[index].id }) { index ->
                val banner = banners[index]
                // Clipping comes before background and clickable, so both the placeholder colour
                // and the touch ripple follow the 8dp rounded corners.
                Box(
                    modifier = Modifier
                        .width(itemWidth)
                        .clip(RoundedCornerShape(8.dp))
                        .background(ThemeColor.line, RoundedCornerShape(8.dp))
                        .clickable { onBannerClick(banner) }
                ) {
                    // A fixed 104dp height with Crop makes covers of any aspect ratio fill the
                    // slot, and the line-coloured background shows through until the image
                    // arrives.
                    AsyncImage(
                        model = banner.coverImage,
                        contentDescription = banner.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(104.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

/**
 * onOpenTarget receives the tapped module's target type and target id.
 */
@Composable
fun VehicleControlBannerDetailScreen(
    bannerId: Int,
    onBack: () -> Unit,
    onOpenTarget: (String?, Int?) -> Unit,
    onOpenUrl: (String, String?) -> Unit
) {
    val apiService = DalrorelApplication.homeModuleApiService
    // All three state holders are keyed on bannerId, so a new id resets them to no detail, not
    // loading and no error before the new fetch starts.
    var detail by remember(bannerId) { mutableStateOf<VehicleControlBanner?>(null) }
    var isLoading by remember(bannerId) { mutableStateOf(false) }
    var errorMessage by remember(bannerId) { mutableStateOf<String?>(null) }

    // The effect restarts whenever bannerId changes, and Compose cancels the previous coroutine
    // before the new one runs.
    LaunchedEffect(bannerId) {
        // A zero or negative id skips the request, which leaves detail null and isLoading false,
        // so the fallback error text is shown.
        if (bannerId <= 0) return@LaunchedEffect
        isLoading = true
        errorMessage = null
        // Any exception thrown by the request is turned into onFailure here instead of escaping
        // the effect.
        runCatching { apiService.getVehicleControlBannerDetail(bannerId) }
            .onSuccess { response ->
                val body = response.data
                // A load succeeds only if the transport reports success, the body's own success
                // flag is true and the body carries data. Failing any of these sets an error
                // message instead.
                if (response.isSuccess && body?.success == true && body.data != null) {
                    detail = body.data
                } else {
                    // The body message is preferred over the response message. If both are null,
                    // errorMessage stays null and the screen shows the fixed fallback text.
                    errorMessage = body?.message ?: response.message
                }
                // isLoading is cleared in both outcomes, so a finished request never leaves the
                // spinner up.
                isLoading = false
            }
            .onFailure { throwable ->
                errorMessage = throwable.message ?: "加载失败"
                isLoading = false
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "爱车横幅",
                        color = ThemeColor.font,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = ThemeColor.font
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.bg
                )
            )
        },
        containerColor = ThemeColor.bg
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().background(ThemeColor.bg).padding(innerPadding)) {
            // The spinner replaces content only while nothing is loaded yet.
            if (isLoading && detail == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    TyLoadingIndicator(color = ThemeColor.accent)
                }
            } else if (detail != null) {
                // detail is a delegated property, so it cannot be smart-cast after the null check;
                // the value is read once into a local for the list below.
                val banner = detail!!
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The header is always the first list item, and the modules follow in the
                    // order the API returned them.
                    item {
                        VehicleControlBannerHeaderCard(banner)
                    }
                    // Modules are keyed by id, so module ids within one banner must be distinct.
                    // The click handler reads the target type and id from the module at the same
                    // index.
                    items(banner.detailModules.size, key = { index -> banner.detailModules[index].id }) { index ->
                        VehicleControlBannerModuleCard(
                            module = banner.detailModules[index],
                            onClick = {
                                onOpenTarget(banner.detailModules[index].targetType, banner.detailModules[index].targetId)
                            }
                        )
                    }
                }
            } else {
                // This branch is reached after a failed load and also when the id is not positive,
                // because no request is made in that case.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = errorMessage ?: "加载失败",
                        color = ThemeColor.fontSecondary,
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}

/**
 * Shows the banner's cover, title and summary in one rounded card.
 */
@Composable
private fun VehicleControlBannerHeaderCard(banner: VehicleControlBanner) {
    // The modifier order matters here. The first padding is an outer 16dp and 12dp margin, the
    // clip, background and border then apply to the card itself, and the last 16dp padding insets
    // the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(ThemeColor.surface.copy(alpha = 0.96f))
            .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        AsyncImage(
            model = banner.coverImage,
            contentDescription = banner.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank title falls back to the same fixed label the top app bar uses.
            Text(
                text = banner.title.takeIf { it.isNotBlank() } ?: "爱车横幅",
                color = ThemeColor.font,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // A blank summary is left out entirely instead of rendering an empty line.
            if (banner.summary.isNotBlank()) {
                Text(
                    text = banner.summary,
                    color = ThemeColor.fontSecondary,
                    fontSize = 15.sp
                )
            }
        }
    }
}

/**
 * Renders one detail module. The display type decides which of the text, image and target-preview
 * sections appear.
 */
@Composable
private fun VehicleControlBannerModuleCard(
    module: ActiveDetailModule,
    onClick: () -> Unit
) {
    // "mixed" shows both text and images, "text" and "image" show one of them, and "detail" shows
    // the target preview. Any other value renders only the title.
    val type = module.resolvedDisplayType
    // The card is clickable under exactly the same condition that draws the target preview below,
    // so only modules that show a preview respond to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(ThemeColor.surface.copy(alpha = 0.96f))
            .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .clickable(enabled = type == "detail" && module.hasNavigationTarget, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The title is independent of type and is shown whenever it is non-null and not blank.
        module.normalizedTitle?.takeIf { it.isNotBlank() }?.let { title ->
            Text(
                text = title,
                color = ThemeColor.font,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        if (type == "text" || type == "mixed") {
            module.normalizedText?.takeIf { it.isNotBlank() }?.let { text ->
                Text(
                    text = text,
                    color = ThemeColor.font,
                    fontSize = 16.sp
                )
            }
        }

        // Images are stacked in a plain Column, not a lazy list, so all of them are composed at
        // once. FillWidth keeps each image's aspect ratio, so its height follows the image.
        if ((type == "image" || type == "mixed") && module.normalizedImages.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                module.normalizedImages.forEach { imageUrl ->
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = module.normalizedTitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        }

        // This preview row appears only for "detail" modules that have a navigation target,
        // matching the clickable condition on the card.
        if (type == "detail" && module.hasNavigationTarget) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(ThemeColor.bgf)
                    .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A null or blank target image falls back to an 88dp tile holding an icon chosen
                // from the target type.
                val image = module.normalizedTargetImage
                if (!image.isNullOrBlank()) {
                    AsyncImage(
                        model = image,
                        contentDescription = module.normalizedTargetTitle,
                        modifier = Modifier
                            .size(88.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(ThemeColor.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = bannerTargetIcon(module.resolvedTargetType),
                            contentDescription = null,
                            tint = ThemeColor.font
                        )
                    }
                }

                // weight(1f) gives the text column all the width left between the 88dp thumbnail
                // and the trailing arrow.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A small caption naming the kind of destination, derived from the resolved
                    // target type.
                    Text(
                        text = bannerTargetLabel(module.resolvedTargetType),
                        color = ThemeColor.fontSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A missing or blank target title falls back to a generic prompt, and long
                    // titles are cut at two lines with an ellipsis.
                    Text(
                        text = module.normalizedTargetTitle?.takeIf { it.isNotBlank() } ?: "查看详情",
                        color = ThemeColor.font,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The subtitle is optional and is dropped when blank.
                    module.normalizedTargetSubtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
                        Text(
                            text = subtitle,
                            color = ThemeColor.fontSecondary,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The trailing arrow is decorative and has no content description of its own.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = ThemeColor.fontSecondary
                )
            }
        }
    }
}

/**
 * Maps a target type to its caption. Several types share one caption, for example "groupbuy_home"
 * and "groupbuy" both give the group-buy label. Null or unlisted types get the generic detail
 * caption.
 */
private fun bannerTargetLabel(targetType: String?): String = when (targetType) {
    "active_list", "active" -> "活动"
    "journey_list" -> "行程"
    "product" -> "商品"
    "groupbuy_home", "groupbuy" -> "团购"
    "lock_chime" -> "锁车音效"
    "wheel_customization" -> "轮毂定制"
    "wrap_gallery" -> "贴膜资源库"
    "vehicle_map" -> "爱车"
    "my_wallet" -> "钱包"
    "accessories" -> "配件"
    "user" -> "主页"
    "invite_page" -> "邀请页面"
    "post" -> "动态"
    else -> "详情"
}

/**
 * Maps a target type to a fallback icon and covers fewer types than the caption lookup. For
 * example, "groupbuy_home" gets its own caption here but falls through to the Description icon, as
 * do null and unlisted types.
 */
private fun bannerTargetIcon(targetType: String?): ImageVector = when (targetType) {
    "active_list", "active" -> Icons.Default.CalendarToday
    "journey_list" -> Icons.Default.CalendarToday
    "product" -> Icons.Default.CreditCard
    "groupbuy" -> Icons.Default.CreditCard
    "post" -> Icons.Default.Description
    "user" -> Icons.Default.Person
    else -> Icons.Default.Description
}
