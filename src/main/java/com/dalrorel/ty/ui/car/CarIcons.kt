/*
 * Holds a fixed set of named CarIcon values, each either an Sf symbol name or a Material vector,
 * which CarIconView later renders. Sf names must match an SVG file under assets/sf, because
 * SfSymbolIcon builds the asset path from the name directly.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VpnKey

/**
 * Named icons for the Car UI — SF Symbols where available, with Material vector fallbacks.
 */
object CarIcons {

    /**
     * Vector icons skip the asset lookup and are drawn by Material Icon with the same tint as Sf
     * icons.
     */
    val Trip: CarIcon = CarIcon.Vector(Icons.Default.Route)
    val Climate: CarIcon = CarIcon.Sf("fan")
    val Charging: CarIcon = CarIcon.Sf("bolt.circle")
    val Advanced: CarIcon = CarIcon.Vector(Icons.Outlined.Settings)
    val VehicleInfo: CarIcon = CarIcon.Vector(Icons.Outlined.Info)
    val Drag: CarIcon = CarIcon.Vector(Icons.Outlined.PanTool)

    val Lock: CarIcon = CarIcon.Sf("lock")
    val Horn: CarIcon = CarIcon.Sf("horn")
    val Lights: CarIcon = CarIcon.Sf("headlight.daytime")
    val Trunk: CarIcon = CarIcon.Sf("car.side.rear.open.crop")
    val FrontTrunk: CarIcon = CarIcon.Sf("car.side.front.open.crop")
    val Window: CarIcon = CarIcon.Sf("car.window.right")
    val Vent: CarIcon = CarIcon.Sf("wind")
    val Start: CarIcon = CarIcon.Sf("car.top.radiowaves.front")
    val Sentry: CarIcon = CarIcon.Sf("record.circle")

    /**
     * Uses the same "bolt.circle" symbol as Charging, so both draw an identical glyph.
     */
    val ChargePort: CarIcon = CarIcon.Sf("bolt.circle")
    val RemoteStart: CarIcon = CarIcon.Sf("key.car.radiowaves.forward")
    val Valet: CarIcon = CarIcon.Vector(Icons.Outlined.VpnKey)
    val Chevron: CarIcon = CarIcon.Vector(Icons.Outlined.KeyboardArrowDown)
    /**
     * This is an Sf icon like the others, so it also depends on its SVG being present in
     * assets/sf.
     */
    val Unknown: CarIcon = CarIcon.Sf("questionmark.circle.fill")
}
