/*
 * Pairs a possibly null place with the note-editor callback, and every run forwards that place
 * unchanged, null included.
 */
package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class OpenPlaceNoteEditorAction(private val onOpenPlaceNoteEditor: (TripPlanPlaceItem?) -> Unit,
                                         private val place: TripPlanPlaceItem?) : () -> Unit {
    override fun invoke() {
        onOpenPlaceNoteEditor(place)
    }
}
