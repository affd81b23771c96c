/*
 * Index-based key provider for the draft grid that gives no key.
 */
package com.dalrorel.ty.ui.profile

// 访问条目后始终返回 null
class DraftListItemNullKey(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the entry keeps an out-of-range index failing.
        items[index]
        return null
    }
}
