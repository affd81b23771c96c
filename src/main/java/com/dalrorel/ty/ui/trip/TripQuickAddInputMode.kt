/*
 * Two quick-add input modes: Search or Custom.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripQuickAddInputMode {
    Search,
    Custom
}
