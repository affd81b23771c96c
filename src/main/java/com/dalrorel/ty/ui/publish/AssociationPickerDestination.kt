/*
 * File-private enum naming four association targets: product, group buy, activity, trip.
 */
package com.dalrorel.ty.ui.publish

private enum class AssociationPickerDestination {
    PRODUCT,
    GROUPBUY,
    ACTIVITY,
    TRIP
}
