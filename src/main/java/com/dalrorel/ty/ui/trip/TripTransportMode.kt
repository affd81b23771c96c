/*
 * Each mode carries a display title and a label for its number field.
 */
package com.dalrorel.ty.ui.trip

internal enum class TripTransportMode(val title: String, val numberTitle: String) {
    Plane("飞机", "航班号"),
    Train("火车", "车次号"),
    Ship("船", "船次"),
    Car("汽车", "车牌/车次"),
    Other("其他", "编号")
}
