/*
 * Holds a single quick search UI state in one shared object; it is null until assigned.
 */
package com.dalrorel.ty.ui.message

internal object MessageQuickSearchStateStore {
    var state: MessageQuickSearchUiState? = null
}
