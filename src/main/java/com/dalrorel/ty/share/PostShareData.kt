/*
 * Holds the text, image, link and mini-program target for sharing one post.
 */
package com.dalrorel.ty.share

data class PostShareData(
    val title: String,
    val description: String,
    val imageUrl: String?,
    val shareUrl: String?,
    val miniProgramId: String?,
    val miniProgramPath: String?
)
