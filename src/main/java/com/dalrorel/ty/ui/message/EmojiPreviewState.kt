/*
 * Holds one EmojiItem, of either variant, as immutable preview state.
 */
package com.dalrorel.ty.ui.message

data class EmojiPreviewState(
    val item: EmojiItem
)
