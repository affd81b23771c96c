package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveListItem

private class ActiveListGridItemContentType(
    private val items: List<ActiveListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // All items share the default (null) content type.
        items[index]
        return null
    }
}
