/*
 * Turns a per-pair content-type lambda into an index lookup over a fixed pair list.
 */
package com.dalrorel.ty.ui.profile

internal class ItemsContentTypeFunction(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
