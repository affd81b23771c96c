/*
 * Shows a full-height bottom sheet listing one tappable row per ActivityParticipantLimitOption
 * entry, in declaration order, beneath a title and an explanation. The sheet keeps no selection
 * state of its own: the checkmark follows the selectedConfiguration passed in, so the caller must
 * pass the new value back after onSelected for the mark to move. Tapping a row only reports that
 * option's configuration and does not close the sheet. Closing stays with the caller, and
 * onDismiss fires when the user dismisses the sheet.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.ActivityParticipantLimitConfiguration
import com.dalrorel.ty.data.api.ActivityParticipantLimitOption
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 进群限制选择面板，点击某一选项时回调该选项对应的限制配置。
 */
@Composable
internal fun GroupJoinLimitSheet(
    selectedConfiguration: ActivityParticipantLimitConfiguration,
    onDismiss: () -> Unit,
    onSelected: (ActivityParticipantLimitConfiguration) -> Unit
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height and never rests half
    // open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A null dragHandle removes the default handle bar, so the sheet's first visible content is
    // the title.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ThemeColor.bg,
        dragHandle = null
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "进群限制",
                color = ThemeColor.font,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "选择后，仅符合条件的认证车主可加入群聊，不符合条件的用户会收到友好提示。",
                color = ThemeColor.fontt,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            // Each row is built from the option's configuration, so the value sent to onSelected
            // is exactly the one compared for the checkmark.
            ActivityParticipantLimitOption.entries.forEach { option ->
                val configuration = option.configuration
                // Only kind and backendModelCodes are compared. Configurations that differ in any
                // other field still count as selected, and more than one row can be marked if two
                // options share both values.
                val selected = selectedConfiguration.kind == configuration.kind &&
                    selectedConfiguration.backendModelCodes == configuration.backendModelCodes
                // The click handler comes after background and border but before padding, so the
                // whole rounded card, including its inner padding, responds to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = ThemeColor.surface,
                            shape = RoundedCornerShape(14.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = ThemeColor.font.copy(alpha = 0.06f),
                            shape = RoundedCornerShape(14.dp)
                        )
                        .clickable { onSelected(configuration) }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Weight 1 gives the text column all width left after the fixed 22dp icon,
                    // which keeps the icon at the row's trailing edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = option.displayName,
                            color = ThemeColor.font,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = when (option) {
                                // ALL gets fixed wording. Every other option builds its line from
                                // displayLabel, cut to one line with an ellipsis if too long.
                                ActivityParticipantLimitOption.ALL -> "所有用户都可以加入群聊"
                                else -> "仅限${option.displayLabel}加入群聊"
                            },
                            color = ThemeColor.fontt,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // A selected row shows a filled check in the accent color. Others show an
                    // outlined circle in the secondary font color.
                    Icon(
                        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = null,
                        tint = if (selected) ThemeColor.accent else ThemeColor.fontt,
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            // Adds extra space below the last row, on top of the column's 12dp spacing and 18dp
            // bottom padding.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
