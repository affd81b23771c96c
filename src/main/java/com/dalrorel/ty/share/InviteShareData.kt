/*
 * Holds the title, the description and the nullable image, web and mini-program fields for sharing
 * an invite.
 */
package com.dalrorel.ty.share

data class InviteShareData(
    val title: String,
    val description: String,
    val imageUrl: String?,
    val webUrl: String?,
    val miniprogramId: String?,
    val miniprogramPath: String?
)
