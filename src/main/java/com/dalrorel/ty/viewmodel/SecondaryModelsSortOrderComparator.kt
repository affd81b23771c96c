/*
 * Sorts wrap models by sortOrder, lowest first; compareValues puts any null before other values.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.WrapModel

internal class SecondaryModelsSortOrderComparator : Comparator<WrapModel> {
    override fun compare(o1: WrapModel, o2: WrapModel): Int =
        compareValues(o1.sortOrder, o2.sortOrder)
}
