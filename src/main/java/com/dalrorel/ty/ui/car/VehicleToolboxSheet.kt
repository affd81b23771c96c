/*
 * Builds a toolbox panel for the car screen: a titled header with a close icon, then a column of
 * tappable entry cards. Each card is drawn by the private ToolboxItem, and VehicleToolboxSheet
 * only supplies an icon, two strings and one of its own callbacks per card. Navigation stays with
 * the caller, because taps are forwarded as the lambdas passed in. The third card depends on
 * SimplifiedModeSettings, so the sheet shows either two or three entries.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.SimplifiedModeSettings

/**
 * Lays out the header and entry cards in a vertical column with 16 dp between children; the four
 * lambdas are forwarded to the matching cards and the close icon, and nothing else happens here.
 */
@Composable
fun VehicleToolboxSheet(
    onClose: () -> Unit,
    onLockChime: () -> Unit,
    onWrapEditor: () -> Unit,
    onWrapGallery: () -> Unit
) {
    // Read each time this function composes; the result decides whether the gallery card is
    // emitted below.
    val simplifiedActive = SimplifiedModeSettings.isEnabled()
    Column(
        Modifier
            .fillMaxWidth()
            .background(ThemeColor.bg)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title takes weight 1f, so it fills the remaining width and pushes the close icon to
        // the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "工具",
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = ThemeColor.font
            )
            // Tapping this 20 dp icon calls onClose.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                tint = ThemeColor.fontSecondary,
                modifier = Modifier
                    .size(20.dp)
                    .noRippleClickable { onClose() }
            )
        }

        // Each card passes its callback through unchanged, so the caller decides what a tap on it
        // does.
        ToolboxItem(
            icon = Icons.Filled.MusicNote,
            title = "锁车音效",
            subtitle = "自定义锁车提示音",
            onClick = onLockChime
        )

        ToolboxItem(
            icon = Icons.Filled.Brush,
            title = "设计车身皮肤",
            subtitle = "设计专属车身贴膜",
            onClick = onWrapEditor
        )

        // The wrap gallery entry is hidden in simplified mode
        if (!simplifiedActive) {
            // When simplifiedActive is true, this card is not composed at all.
            ToolboxItem(
                icon = Icons.Filled.PhotoLibrary,
                title = "Tesla Wrap",
                subtitle = "车身贴膜设计资源库",
                onClick = onWrapGallery
            )
        }
    }
}

/**
 * Draws one card: a round icon badge, a title and subtitle, and a trailing chevron, with the whole
 * row acting as one tap target.
 */
@Composable
private fun ToolboxItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // Modifiers apply in order: background and border come before padding, so they cover the full
    // card. The clickable comes after padding, so a tap inside the 16 dp side or 12 dp top and
    // bottom margin does not call onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .background(ThemeColor.surface, RoundedCornerShape(16.dp))
            .border(1.dp, ThemeColor.font.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .noRippleClickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 48 dp circle centres the 22 dp icon, which leaves about 13 dp of badge around it on
        // each side.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(ThemeColor.tabColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the title text next to it already names the entry.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = ThemeColor.primary,
                modifier = Modifier.size(22.dp)
            )
        }
        Spacer(Modifier.width(14.dp))
        // The weight lets the text column absorb the leftover width, which keeps the chevron at
        // the card's end.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = ThemeColor.font
            )
            Text(
                text = subtitle,
                fontSize = 12.sp,
                color = ThemeColor.fontSecondary
            )
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = ThemeColor.fontSecondary,
            modifier = Modifier.size(18.dp)
        )
    }
}
