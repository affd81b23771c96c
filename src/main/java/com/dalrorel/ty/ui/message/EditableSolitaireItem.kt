/*
 * Keeps an entry's current name beside its original name, plus new and modified flags.
 */
package com.dalrorel.ty.ui.message

private data class EditableSolitaireItem(
    val id: Int,
    val uid: Long,
    val avatar: String?,
    val originalName: String,
    val name: String,
    val content: String,
    val isNew: Boolean,
    val isModified: Boolean
)
