/*
 * Groups a list of emoji items under one title.
 */
package com.dalrorel.ty.ui.message

internal data class EmojiCategory(
    val title: String,
    val items: List<EmojiItem>
)
