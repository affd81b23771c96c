/*
 * Turns a key function of index and element into an index-only function by looking the element up
 * in the list.
 */
package com.dalrorel.ty.ui.message

/** 列表项 key：由索引和对应元素计算 */
private class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
