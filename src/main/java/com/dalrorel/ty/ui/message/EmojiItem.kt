/*
 * Represents an emoji as either plain Unicode text or a custom emoji with a key and an asset path.
 */
package com.dalrorel.ty.ui.message

sealed interface EmojiItem {
    data class Unicode(val value: String) : EmojiItem
    data class Custom(val key: String, val assetPath: String) : EmojiItem
}
