/*
 * Zero-argument click handler that passes its stored tab to onTabSelected when invoked.
 */
package com.dalrorel.ty.ui.detail

private class TabSelectAction(
    private val onTabSelected: (CommerceContactTab) -> Unit,
    private val tab: CommerceContactTab
) : () -> Unit {
    fun onSelect() = onTabSelected(tab)

    override fun invoke() = onSelect()
}
