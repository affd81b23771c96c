package com.dalrorel.ty.ui.car

/** A card of the car tab: the points (特友币) card, or a bound vehicle by its index. */
sealed class CarCard {
    object Integral : CarCard()
    data class Vehicle(val index: Int) : CarCard()
}

/**
 * Tab key identifying this card.
 */
fun CarCard.toTabKey(): String = when (this) {
    is CarCard.Integral -> "integral"
    is CarCard.Vehicle  -> "vehicle_$index"
}
