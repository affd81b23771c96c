/*
 * Pairs an emoji key with its asset path; equality compares both.
 */
package com.dalrorel.ty.ui.message

internal data class TyEmojiAsset(val key: String, val assetPath: String)
