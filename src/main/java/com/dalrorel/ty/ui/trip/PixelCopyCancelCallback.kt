/*
 * Function object that accepts a Throwable and does nothing with it.
 */
package com.dalrorel.ty.ui.trip

private object PixelCopyCancelCallback : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
