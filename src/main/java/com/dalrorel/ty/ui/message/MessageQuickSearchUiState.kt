/*
 * Records a quick search: its query, the selected filter and expanded sections as raw strings, and
 * the list's scroll position.
 */
package com.dalrorel.ty.ui.message

internal data class MessageQuickSearchUiState(
    val query: String = "",
    val selectedFilterRawValue: String? = null,
    val expandedSectionRawValues: List<String> = emptyList(),
    val firstVisibleItemIndex: Int = 0,
    val firstVisibleItemOffset: Int = 0
)
