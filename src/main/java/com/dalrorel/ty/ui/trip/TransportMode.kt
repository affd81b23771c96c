/*
 * Lists the four travel modes for trips, each pairing a lowercase string key with a display title
 * and a filled Material icon.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * rawValue is a lowercase key, distinct across all four entries and separate from the title shown
 * to users.
 */
enum class TransportMode(
    val rawValue: String,
    val title: String,
    val icon: ImageVector
) {
    Walk("walk", "步行", Icons.Filled.DirectionsWalk),
    Bike("bike", "骑行", Icons.Filled.DirectionsBike),
    Drive("drive", "驾车", Icons.Filled.DirectionsCar),
    Transit("transit", "公共交通", Icons.Filled.DirectionsBus)
}
