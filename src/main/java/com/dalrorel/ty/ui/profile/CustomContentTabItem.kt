/*
 * Draws one pill-shaped tab chip for a lazy list row. It reads the tab at the given index from
 * items and highlights it when it equals the shared state value. Tapping the chip writes that tab
 * into the state, so chips that share this state recompose and the highlight moves to the new
 * selection.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.ui.theme.ThemeColor

internal class CustomContentTabItem(
    private val items: List<Any?>,
    private val state: MutableState<CustomContentTab>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a CustomContentTab, so items must hold
        // only tabs at the indexes passed in.
        val tab = items[index] as CustomContentTab
        // The 999.dp corner radius is clamped to half the height, which gives fully rounded ends.
        // Setting indication to null suppresses the press ripple.
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (state.value == tab) ThemeColor.accent.copy(alpha = 0.14f) else ThemeColor.surface)
                    .border(
                        1.dp,
                        if (state.value == tab) ThemeColor.accent.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.06f),
                        RoundedCornerShape(999.dp),
                    ).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { state.value = tab }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The selected chip's label uses the accent color.
            Text(
                text = tab.title,
                color = if (state.value == tab) ThemeColor.accent else ThemeColor.font,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
