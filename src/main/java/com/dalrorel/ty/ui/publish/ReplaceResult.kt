/*
 * Pairs a resulting text string with a cursor index, as an immutable value.
 */
package com.dalrorel.ty.ui.publish

internal data class ReplaceResult(
    val text: String,
    val cursorIndex: Int,
)
