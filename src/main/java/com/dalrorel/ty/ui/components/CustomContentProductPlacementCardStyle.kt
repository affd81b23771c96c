/*
 * Enumerates two card styles, ShopWaterfall and HomeFeed, which carry no extra data.
 */
package com.dalrorel.ty.ui.components

enum class CustomContentProductPlacementCardStyle {
    ShopWaterfall,
    HomeFeed
}
