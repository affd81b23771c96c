/*
 * Adapts an index-and-bitmap key function to an index-only one by looking up the bitmap in items.
 */
package com.dalrorel.ty.ui.publish

import android.graphics.Bitmap

private class VideoCoverPickerKeyLambda(
    private val key: (Int, Bitmap) -> Any,
    private val items: List<Bitmap>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
