/*
 * Carries what one share needs: the item's id, name, subtitle, prices and image, plus message
 * type, text, web URL and mini-program path.
 */
package com.dalrorel.ty.ui.detail

data class CommerceSharePayload(
    val kind: CommerceShareKind,
    val sheetTitle: String,
    val itemId: Long,
    val name: String,
    val subtitle: String,
    val price: Double,
    val originalPrice: Double? = null,
    val imageUrl: String? = null,
    val shortWordType: Int,
    val messageTypeCode: Int,
    val messageText: String,
    val webUrl: String,
    val miniProgramPath: String
)
