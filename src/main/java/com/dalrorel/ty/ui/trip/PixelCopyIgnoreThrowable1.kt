/*
 * A Throwable handler that discards the error and does nothing.
 */
package com.dalrorel.ty.ui.trip

internal object PixelCopyIgnoreThrowable1: (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
