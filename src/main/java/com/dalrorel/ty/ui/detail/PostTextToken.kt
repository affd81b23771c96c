/*
 * Records one tagged span of post text: its kind, text, and start and end offsets.
 */
package com.dalrorel.ty.ui.detail

internal data class PostTextToken(
    val kind: PostTokenKind,
    val value: String,
    val start: Int,
    val end: Int
)
