/*
 * File-private drag entry pairing a string key with its image URL.
 */
package com.dalrorel.ty.ui.trip

private data class DraggableImageItem(
    val key: String,
    val imageUrl: String
)
