/*
 * Models one product carousel item, an image or a video with optional poster and post id,
 * identified by key.
 */
package com.dalrorel.ty.ui.product

private enum class ProductCarouselMediaType {
    IMAGE,
    VIDEO
}

private data class ProductCarouselMedia(
    val key: String,
    val type: ProductCarouselMediaType,
    val imageUrl: String? = null,
    val posterUrl: String? = null,
    val videoUrl: String? = null,
    val postId: Long? = null
)
