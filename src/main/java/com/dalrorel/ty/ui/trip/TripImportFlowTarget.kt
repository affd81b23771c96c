/*
 * Names the two targets an import flow can feed: trip plan or activity.
 */
package com.dalrorel.ty.ui.trip

enum class TripImportFlowTarget {
    TripPlan,
    Activity
}
