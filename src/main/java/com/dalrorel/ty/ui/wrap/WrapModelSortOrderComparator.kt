/*
 * Sorts wrap models by ascending sortOrder, and equal values compare as 0.
 */
package com.dalrorel.ty.ui.wrap

import com.dalrorel.ty.data.api.WrapModel

/**
 * 车型展示顺序：由低到高
 */
class WrapModelSortOrderComparator : Comparator<WrapModel> {
    override fun compare(a: WrapModel, b: WrapModel): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
