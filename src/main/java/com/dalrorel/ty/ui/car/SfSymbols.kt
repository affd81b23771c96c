/*
 * Gathers dotted symbol-name strings as compile-time constants, so callers refer to a name instead
 * of repeating the literal.
 */
package com.dalrorel.ty.ui.car

object SfSymbols {
    const val LockOpen = "lock.open"
    const val Lock = "lock"
    const val CarSideFrontOpenCrop = "car.side.front.open.crop"
    const val CarSideRearOpenCrop = "car.side.rear.open.crop"
    const val Horn = "horn"
    const val QuestionmarkCircleFill = "questionmark.circle.fill"
    const val KeyCarRadiowavesForward = "key.car.radiowaves.forward"
    /**
     * The outline and filled variants are separate names, so switching style means picking the
     * other constant.
     */
    const val BoltCircle = "bolt.circle"
    const val BoltCircleFill = "bolt.circle.fill"
    const val Wind = "wind"
    const val Fan = "fan"
    const val RecordCircle = "record.circle"
    const val HeadlightDaytime = "headlight.daytime"
    const val CarTopRadiowavesFront = "car.top.radiowaves.front"
    const val CarWindowRight = "car.window.right"
}
