/*
 * Adapts a per-string content-type function into an index-based lookup on items.
 */
package com.dalrorel.ty.ui.wrap

private class ItemContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
