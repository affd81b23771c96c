/*
 * Picks one product item out of a content slot and draws it as a tappable card with a square
 * cover, a title, an optional summary and a price line. customContentProductPlacement scans the
 * slot's components and builds the placement that the card takes as input. The card reads that
 * placement's item and formats its price through formatCustomContentPlacementPrice. On a tap it
 * branches on the item's open mode to open a target, a URL, an external app, or a detail dialog
 * driven by local state.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.CustomContentComponentType
import com.dalrorel.ty.data.api.CustomContentItem
import com.dalrorel.ty.data.api.CustomContentOpenMode
import com.dalrorel.ty.data.api.CustomContentSlotPayload
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import java.text.DecimalFormat

/**
 * Returns null when the slot is null, has no qualifying component, or no qualifying component has
 * an enabled item. Otherwise it uses the first component, in list order, that yields an item.
 */
internal fun customContentProductPlacement(
    slot: CustomContentSlotPayload?,
    slotKey: String,
): CustomContentProductPlacement? =
    slot?.resolvedComponents.orEmpty().firstNotNullOfOrNull { component ->
        if (component.isEnabled <= 0 || component.componentTypeEnum != CustomContentComponentType.CUSTOM_CARDS) {
            // Skips components whose isEnabled is zero or below or whose type is not CUSTOM_CARDS,
            // and the search moves on to the next component.
            return@firstNotNullOfOrNull null
        }
        // Only items with isEnabled above zero count. A component with none gives null, so
        // firstNotNullOfOrNull keeps looking.
        component.items.firstOrNull { it.isEnabled > 0 }?.let { item ->
            CustomContentProductPlacement(
                slotKey = slotKey,
                componentId = component.id,
                item = item,
            )
        }
    }

@Composable
internal fun CustomContentProductPlacementCard(
    placement: CustomContentProductPlacement,
    style: CustomContentProductPlacementCardStyle,
    modifier: Modifier = Modifier,
    onTargetClick: ((Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on placement.id, so a card reused for another placement starts with no dialog showing.
    // A non-null value opens the Dialog at the end of this function.
    var detailItem by remember(placement.id) { mutableStateOf<CustomContentItem?>(null) }
    val item = placement.item
    // A null result means there is no usable price, and the price Text below switches to its
    // fallback text and secondary color.
    val priceText = formatCustomContentPlacementPrice(item.displayPrice)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                // Only DETAIL changes local state. Every other mode hands off to a helper.
                when (item.openModeEnum) {
                    CustomContentOpenMode.DIRECT -> openCustomContentTarget(
                        targetType = item.targetType,
                        targetId = item.targetId,
                        onOpenUserDetail = onTargetClick,
                    )
                    CustomContentOpenMode.BROWSER -> {
                        // Trimming plus orEmpty makes a null or whitespace-only URL blank, so it
                        // shows a warning instead of opening anything.
                        val url = item.targetUrl?.trim().orEmpty()
                        if (url.isBlank()) {
                            NotificationManager.showWarning("链接无效", "请先补充链接地址")
                        } else {
                            // BROWSER opens outside the app (inApp = false), while LINK below
                            // opens inside it.
                            openUnifiedExternalUrl(
                                context = context,
                                url = url,
                                inApp = false,
                            )
                        }
                    }
                    CustomContentOpenMode.LINK -> {
                        val url = item.targetUrl?.trim().orEmpty()
                        if (url.isBlank()) {
                            NotificationManager.showWarning("链接无效", "请先补充链接地址")
                        } else {
                            // The page title falls back in order: a non-blank targetTitle, then a
                            // non-blank item title, then a fixed default.
                            openUnifiedExternalUrl(
                                context = context,
                                url = url,
                                inApp = true,
                                title = item.targetTitle?.takeIf { it.isNotBlank() } ?: item.title.ifBlank { "详情" },
                            )
                        }
                    }
                    CustomContentOpenMode.APP -> {
                        val opened = openUnifiedExternalApp(
                            context = context,
                            targetType = item.targetType,
                            payload = item.targetUrl,
                        )
                        // The helper reports failure through its Boolean result, and failure is
                        // shown to the user as a warning.
                        if (!opened) {
                            NotificationManager.showWarning("跳转失败", "请检查外部 App 配置")
                        }
                    }
                    CustomContentOpenMode.DETAIL -> {
                        // This assignment shows the detail Dialog on the next recomposition.
                        detailItem = item
                    }
                }
            },
    ) {
        // Shared by the placeholder and the image so the cover keeps the same 1:1 size and rounded
        // corners either way.
        val coverModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
        // A blank cover draws a tinted box instead of asking AsyncImage to load an empty model.
        if (item.coverImage.isBlank()) {
            Box(
                modifier = coverModifier
                    .background(ThemeColor.skeletonPrimary.copy(alpha = 0.35f)),
            )
        } else {
            AsyncImage(
                model = item.coverImage,
                contentDescription = item.title.ifBlank { "自定义商品位" },
                modifier = coverModifier,
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The HomeFeed style uses SemiBold and every other style uses Medium. Titles are cut
            // at two lines.
            Text(
                text = item.title.ifBlank { "未命名商品位" },
                color = ThemeColor.font,
                fontSize = 14.sp,
                fontWeight = if (style == CustomContentProductPlacementCardStyle.HomeFeed) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Medium
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank summary leaves out the row entirely, so no extra spacing appears.
            if (item.summary.isNotBlank()) {
                Text(
                    text = item.summary,
                    color = ThemeColor.fontSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = priceText ?: "价格待定",
                color = if (priceText == null) ThemeColor.fontSecondary else ThemeColor.font,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // Both dismissing the dialog and its close action clear detailItem. Turning off the platform
    // default width lets the content size itself.
    detailItem?.let { selected ->
        Dialog(
            onDismissRequest = { detailItem = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            CustomContentItemDetailDialog(
                item = selected,
                onClose = { detailItem = null },
                onTargetClick = onTargetClick,
            )
        }
    }
}

/**
 * Returns null for null or blank input. Text that is already prefixed with ¥, or that contains the
 * marker word, passes through unchanged. Text that parses as a number gets a ¥ prefix. Any other
 * text is returned trimmed. For example, "1,234.50" becomes "¥1234.5" and "3" becomes "¥3".
 */
private fun formatCustomContentPlacementPrice(raw: String?): String? {
    val normalized = raw?.trim().orEmpty()
    if (normalized.isBlank()) return null
    // The full-width yen sign is converted first, so the prefix check below accepts either form.
    val output = normalized.replace("￥", "¥")
    if (output.startsWith("¥") || output.contains("免费", ignoreCase = true)) {
        return output
    }
    // Commas are stripped so grouped numbers parse, and the output turns grouping off, so no
    // commas come back.
    val amount = output.replace(",", "").toDoubleOrNull()
    if (amount != null) {
        return "¥${DecimalFormat("#.##").apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
            isGroupingUsed = false
        }.format(amount)}"
    }
    // Text that is not a number, such as "TBD", is returned without a ¥ prefix.
    return output
}
