/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.dalrorel.ty.ui.trip

import kotlin.jvm.internal.Lambda

internal object ContactTabDefaultKey : (Any?) -> Nothing?, Lambda<Nothing?>(1) {
    override fun invoke(p1: Any?): Nothing? = null
}
