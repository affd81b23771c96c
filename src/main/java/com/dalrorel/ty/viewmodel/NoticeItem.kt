/*
 * Holds a notice text and its sort key; id defaults to a fresh random UUID.
 */
package com.dalrorel.ty.viewmodel

import java.util.UUID

data class NoticeItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val sort: Int
)
