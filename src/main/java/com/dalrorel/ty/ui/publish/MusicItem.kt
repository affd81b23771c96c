/*
 * Holds one music track's listing fields; duration defaults to empty.
 */
package com.dalrorel.ty.ui.publish

internal data class MusicItem(
    val id: Int,
    val title: String,
    val artist: String,
    val duration: String = ""
)
