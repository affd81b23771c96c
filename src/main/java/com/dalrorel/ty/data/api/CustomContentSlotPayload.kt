/*
 * Gson model of one content slot: its key, title and description text, integer flags, and
 * component assignments. The server may send components as a single object or as a list, under
 * either plain or assigned field names. The computed properties hide that choice, exposing one
 * boolean for multi-slot support and one resolved component or list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.dalrorel.ty.data.FlexibleIntAdapter
import com.dalrorel.ty.data.FlexibleStringAdapter

data class CustomContentSlotPayload(
    @SerializedName("slot_key")
    @JsonAdapter(FlexibleStringAdapter::class)
    val slotKey: String = "",
    @SerializedName("slot_title")
    @JsonAdapter(FlexibleStringAdapter::class)
    val slotTitle: String = "",
    @SerializedName("slot_description")
    @JsonAdapter(FlexibleStringAdapter::class)
    val slotDescription: String = "",
    @SerializedName("component_id")
    @JsonAdapter(FlexibleIntAdapter::class)
    val componentId: Int? = null,
    @SerializedName("is_enabled")
    @JsonAdapter(FlexibleIntAdapter::class)
    val isEnabled: Int? = null,
    @SerializedName("supports_multiple")
    @JsonAdapter(FlexibleIntAdapter::class)
    val supportsMultiple: Int? = null,
    @SerializedName("component")
    val component: CustomContentComponent? = null,
    @SerializedName("components")
    val components: List<CustomContentComponent> = emptyList(),
    @SerializedName("assigned_component")
    val assignedComponent: CustomContentComponent? = null,
    @SerializedName("assigned_components")
    val assignedComponents: List<CustomContentComponent> = emptyList()
) {
    /**
     * Null, zero or negative all count as single; for example, supportsMultiple = 1 gives true and
     * null gives false.
     */
    val isMultiSlot: Boolean
        get() = (supportsMultiple ?: 0) > 0

    /**
     * The plain component wins, and the result is null only when both are null.
     */
    val resolvedComponent: CustomContentComponent?
        get() = component ?: assignedComponent

    /**
     * Takes the first non-empty source in a fixed order; for example, empty components, empty
     * assignedComponents and component = X give [X].
     */
    val resolvedComponents: List<CustomContentComponent>
        get() = when {
            components.isNotEmpty() -> components
            assignedComponents.isNotEmpty() -> assignedComponents
            component != null -> listOfNotNull(component)
            assignedComponent != null -> listOfNotNull(assignedComponent)
            else -> emptyList()
        }
}
