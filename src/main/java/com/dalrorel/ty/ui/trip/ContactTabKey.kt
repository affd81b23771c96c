/*
 * Maps a list index to the key of items[index] using the supplied key function.
 */
package com.dalrorel.ty.ui.trip

import kotlin.jvm.internal.Lambda

internal class ContactTabKey(
    private val key: (ContactTab) -> Any,
    private val items: List<ContactTab>
): (Int) -> Any, Lambda<Any>(1) {
    override fun invoke(index: Int) = key(items[index])
}
