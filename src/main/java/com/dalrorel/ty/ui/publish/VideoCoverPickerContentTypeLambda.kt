package com.dalrorel.ty.ui.publish

import android.graphics.Bitmap

private class VideoCoverPickerContentTypeLambda(
    private val items: List<Bitmap>
) : (Int) -> Any? {
    /**
     * Null gives every item the same default content type; the lookup still fails for an index out
     * of range.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        // Return null to use default content type
        return null
    }
}
