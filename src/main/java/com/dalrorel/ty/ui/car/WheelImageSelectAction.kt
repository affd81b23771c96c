/*
 * A click action that passes its fixed URL to onSelect.
 */
package com.dalrorel.ty.ui.car

internal class WheelImageSelectAction(private val onSelect: (String) -> Unit, private val url: String) : () -> Unit {
    override fun invoke() = onSelect(url)
}
