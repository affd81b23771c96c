/*
 * Distinguishes the two kinds of tagged span a PostTextToken can hold.
 */
package com.dalrorel.ty.ui.detail

internal enum class PostTokenKind {
    Mention,
    Hashtag
}
