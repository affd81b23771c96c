/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.components

private object NullItemFunction5 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
