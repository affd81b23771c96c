/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.profile

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
