/*
 * Closed set of group-buy destinations, each carrying the one id it needs.
 */
package com.dalrorel.ty.ui.home

internal sealed class GroupBuyRoute {
    data class Merchant(val mid: Int) : GroupBuyRoute()
    data class Detail(val gpid: Int) : GroupBuyRoute()
}
