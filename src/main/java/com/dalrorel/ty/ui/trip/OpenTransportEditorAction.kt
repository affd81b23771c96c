/*
 * Holds a segment and passes that same segment to the transport-editor callback each time it runs.
 */
package com.dalrorel.ty.ui.trip

internal class OpenTransportEditorAction(private val onOpenTransportEditor: (SegmentContext) -> Unit,
                                         private val segment: SegmentContext) : () -> Unit {
    override fun invoke() {
        onOpenTransportEditor(segment)
    }
}
