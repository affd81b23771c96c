/*
 * Tap handler that passes its fixed item index to the selection callback.
 */
package com.dalrorel.ty.ui.publish

private class VideoCoverPickerItemClick(
    private val onSelectIndex: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelectIndex(index)
    }
}
