package com.dalrorel.ty.share

/**
 * Content for one post share; the nullable fields may be absent.
 */
data class PostShareData(
    val title: String,
    val description: String,
    val imageUrl: String?,
    val webUrl: String?,
    val miniprogramId: String?,
    val miniprogramPath: String?
)
