/*
 * Renders one place row of a day's itinerary inside a lazy list. It builds the transport bar for
 * the segment linked to the place and binds the row's callbacks to that place. The class holds the
 * day's data and handlers, and Content is called once per item index. Read-only mode and
 * route-edit mode decide which row actions exist.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanPlaceItem

internal class TripPlanPlaceItemContent(
    private val items: List<TripPlanPlaceItem>,
    private val day: Int,
    private val places: List<TripPlanPlaceItem>,
    private val detail: TripPlanDetail,
    private val isReadOnly: Boolean,
    private val onOpenTransportEditor: (SegmentContext) -> Unit,
    private val isRouteEditMode: Boolean,
    private val selectedRoutePlaceIds: Set<String>,
    private val onTogglePlaceSelection: (TripPlanPlaceItem) -> Unit,
    private val onDragStart: (String, Int) -> Unit,
    private val onDragMove: (Float, Float) -> Unit,
    private val onDragEnd: (String) -> Unit,
    private val onOpenPlaceNoteEditor: (TripPlanPlaceItem) -> Unit,
    private val onOpenPlaceCorrection: (TripPlanPlaceItem) -> Unit,
    private val onOpenPlaceDetail: (TripPlanPlaceItem) -> Unit,
    private val onRequestMovePlace: (TripPlanPlaceItem) -> Unit,
    private val onRequestCopyPlace: (TripPlanPlaceItem) -> Unit,
    private val onRequestDeletePlace: (TripPlanPlaceItem) -> Unit,
    private val dragState: MutableState<PlaceDragState?>
) {
    /**
     * index must lie within items; the row number is 1-based, so index 0 shows as 1.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
    val place = items[index]
    // The segment is looked up by place id within places; a null result means no transport bar.
    val segmentContext = segmentContextForPlace(day, places, place.id)
    // Transport and stay entries get no transport bar, and the stay check uses the effective note
    // text.
    val shouldShowTransport = !isTransportCategory(place.category) && !isStayCategory(place, effectiveNoteText(place))
    val transportInfo = if (segmentContext != null && shouldShowTransport) {
        val currentMode = transportModeForSegment(detail, segmentContext)
        TransportBarInfo(
            icon = currentMode.icon,
            summary = transportSummary(segmentContext.distanceMeters, currentMode),
            onTap = if (isReadOnly) {
                null
            } else {
                val onOpenTransportEditorAction = onOpenTransportEditor
                // Remembering the lambda, keyed on the handler and segment, keeps the same
                // instance across recompositions until either key changes.
                remember(onOpenTransportEditorAction, segmentContext) {
                    { onOpenTransportEditorAction(segmentContext) }
                }
            }
        )
    } else {
        null
    }
    val onTogglePlaceSelectionAction = onTogglePlaceSelection
    // Selection holds string ids, so the place id is compared via toString. dragState.value is
    // read here, so a drag change recomposes the row.
    PlaceRow(
        item = place,
        index = index + 1,
        isRouteEditing = isRouteEditMode,
        isReadOnly = isReadOnly,
        isChecked = selectedRoutePlaceIds.contains(place.id.toString()),
        onCheckedChange = remember(onTogglePlaceSelectionAction, place) {
            { onTogglePlaceSelectionAction(place) }
        },
        dragState = dragState.value,
        onDragStart = onDragStart,
        onDragMove = onDragMove,
        onDragEnd = onDragEnd,
        onAddNote = if (isReadOnly) {
            // Notes cannot be added in read-only or route-edit mode.
            null
        } else if (isRouteEditMode) {
            null
        } else {
            val onOpenPlaceNoteEditorAction = onOpenPlaceNoteEditor
            remember(onOpenPlaceNoteEditorAction, place) {
                { onOpenPlaceNoteEditorAction(place) }
            }
        },
        onPrimaryAction = when {
            // During route editing the primary action opens correction and is absent when
            // read-only; otherwise it opens the place detail, even when read-only.
            isRouteEditMode -> {
                if (isReadOnly) {
                    null
                } else {
                    val onOpenPlaceCorrectionAction = onOpenPlaceCorrection
                    remember(onOpenPlaceCorrectionAction, place) {
                        { onOpenPlaceCorrectionAction(place) }
                    }
                }
            }
            else -> {
                val onOpenPlaceDetailAction = onOpenPlaceDetail
                remember(onOpenPlaceDetailAction, place) {
                    { onOpenPlaceDetailAction(place) }
                }
            }
        },
        onMove = remember(onRequestMovePlace, place) {
            { onRequestMovePlace(place) }
        },
        onCopy = remember(onRequestCopyPlace, place) {
            { onRequestCopyPlace(place) }
        },
        onDelete = remember(onRequestDeletePlace, place) {
            { onRequestDeletePlace(place) }
        },
        transportInfo = transportInfo
    )
    }
}
