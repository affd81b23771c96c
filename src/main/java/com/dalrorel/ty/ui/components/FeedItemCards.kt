/*
 * Maps the activity, product and group-buy models onto one private card layout. Each entry point
 * chooses its own cover URL, kind tag and detail text. The file also adds a badge for posts whose
 * visibility is restricted. Product and group-buy prices go through formatFeedPrice before the ¥
 * sign is added. Every card fills its width, so its size comes from the grid or list that holds
 * it.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalrorel.ty.data.api.ActiveListItem
import com.dalrorel.ty.data.api.Privacy
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.PostGroupBuyProductInfo
import com.dalrorel.ty.data.model.PostProductInfo
import com.dalrorel.ty.ui.theme.ThemeColor

// The cards of the home feed's activity, product and group-buy items: cover with a kind tag, title and one detail
// line.

@Composable
internal fun FeedActivityCard(activity: ActiveListItem, onClick: () -> Unit) {
    // The detail line shows the status text and falls back to the location only when the status is
    // null. A blank status is not replaced by the location; the detail line is simply hidden.
    FeedItemCard(activity.imgsrc, "活动", activity.title, activity.acvstatTxt ?: activity.location, onClick)
}

@Composable
internal fun FeedProductCard(product: PostProductInfo, onClick: () -> Unit) {
    FeedItemCard(product.imgsrc, "商品", product.pname, "¥${formatFeedPrice(product.price)}", onClick)
}

@Composable
internal fun FeedGroupBuyCard(groupBuy: PostGroupBuyProductInfo, onClick: () -> Unit) {
    FeedItemCard(groupBuy.imgsrc, "团购", groupBuy.gname, "¥${formatFeedPrice(groupBuy.groupPrice)}", onClick)
}

/**
 * Whole prices drop their decimals and all others keep two places. For example, 12.0 becomes "12"
 * and 12.5 becomes "12.50", so the card reads ¥12 or ¥12.50.
 */
private fun formatFeedPrice(price: Double): String =
    if (price % 1.0 == 0.0) price.toLong().toString() else String.format("%.2f", price)

@Composable
private fun FeedItemCard(image: String?, tag: String, title: String, detail: String?, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.surface)
            .clickable(onClick = onClick)
    ) {
        // The cover box keeps a 0.8 width-to-height ratio and its bgf background even when the
        // image is null or blank. This keeps every card's cover the same height.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.8f).background(ThemeColor.bgf)) {
            if (!image.isNullOrBlank()) {
                AsyncImage(model = image, contentDescription = title, modifier = Modifier.fillMaxWidth().aspectRatio(0.8f), contentScale = ContentScale.Crop)
            }
            // The tag is drawn after the image, so it sits on top of it. The first 8dp padding
            // moves the pill away from the corner, and the padding after the background gives the
            // pill its inner space.
            Text(
                text = tag,
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(ThemeColor.accent, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = ThemeColor.font, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // When the detail is null or blank, only the title remains, so the text area shrinks
            // instead of showing an empty line.
            if (!detail.isNullOrBlank()) {
                Text(detail, color = ThemeColor.fontSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The visibility of a friends-only or private post; nothing on a public post. */
@Composable
internal fun PostPrivacyBadge(post: Post, modifier: Modifier = Modifier) {
    if (!post.hasRestrictedVisibility) return
    // The label is the description of the Privacy entry whose value equals the post's
    // privacyValue.
    Text(
        text = Privacy.entries.first { it.value == post.privacyValue }.description,
        color = Color.White,
        fontSize = 10.sp,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
