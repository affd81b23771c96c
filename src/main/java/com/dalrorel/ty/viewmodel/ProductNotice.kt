/*
 * Immutable notice record; each instance gets a random UUID id unless one is supplied.
 */
package com.dalrorel.ty.viewmodel

import java.util.UUID

data class ProductNotice(
    val id: String = UUID.randomUUID().toString(),
    val type: NoticeType,
    val key: String,
    val value: String,
    val sort: Int,
    val items: List<NoticeItem> = emptyList()
)
