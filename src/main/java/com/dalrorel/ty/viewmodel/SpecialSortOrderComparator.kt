/*
 * Compares wrap models by ascending sortOrder, and compareValues ranks any null lowest.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.WrapModel

internal class SpecialSortOrderComparator : Comparator<WrapModel> {
    override fun compare(o1: WrapModel, o2: WrapModel): Int =
        compareValues(o1.sortOrder, o2.sortOrder)
}
