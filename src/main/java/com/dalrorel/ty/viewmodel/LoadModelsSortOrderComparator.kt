/*
 * Orders wrap models by ascending sortOrder through compareValues, which places any null first.
 */
package com.dalrorel.ty.viewmodel

import com.dalrorel.ty.data.api.WrapModel

internal class LoadModelsSortOrderComparator : Comparator<WrapModel> {
    override fun compare(o1: WrapModel, o2: WrapModel): Int =
        compareValues(o1.sortOrder, o2.sortOrder)
}
