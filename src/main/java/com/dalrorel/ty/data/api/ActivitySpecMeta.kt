/*
 * Holds three spec limits, where zero means unset.
 */
package com.dalrorel.ty.data.api

data class ActivitySpecMeta(
    val minJoinCount: Int = 0,
    val totalLimit: Int = 0,
    val perUserLimit: Int = 0,
) {
    /**
     * True when any limit is positive; negative values count as unset.
     */
    val hasAnyValue: Boolean
        get() = minJoinCount > 0 || totalLimit > 0 || perUserLimit > 0
}
