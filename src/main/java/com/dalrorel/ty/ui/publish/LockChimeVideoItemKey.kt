/*
 * Adapts a key function that takes an index and a post to the index-only key callback of a lazy
 * grid.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.model.Post

/**
 * LazyGrid 条目 key：按下标取出条目后交给 key 计算。
 */
class LockChimeVideoItemKey(
    private val key: (Int, Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
