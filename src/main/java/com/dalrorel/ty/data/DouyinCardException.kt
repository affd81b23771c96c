/*
 * Exception carrying a numeric error code alongside its message.
 */
package com.dalrorel.ty.data

class DouyinCardException(
    val code: Int,
    override val message: String,
) : Exception(message)
