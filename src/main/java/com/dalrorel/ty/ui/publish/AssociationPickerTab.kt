/*
 * Picker tabs, each carrying its displayed Chinese label: product, group buy, activity, trip.
 */
package com.dalrorel.ty.ui.publish

enum class AssociationPickerTab(val label: String) {
    PRODUCT("商品"),
    GROUPBUY("团购"),
    ACTIVITY("活动"),
    TRIP("行程")
}
