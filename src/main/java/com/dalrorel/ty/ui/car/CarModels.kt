package com.dalrorel.ty.ui.car

/**
 * Tab key identifying this card.
 */
fun CarCard.toTabKey(): String = when (this) {
    is CarCard.Integral -> "integral"
    is CarCard.Vehicle  -> "vehicle_$index"
}
