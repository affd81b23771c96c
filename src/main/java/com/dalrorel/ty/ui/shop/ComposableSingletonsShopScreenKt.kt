/*
 * Holds the shop grid's fixed, parameterless item contents as shared lambdas, each built once when
 * the object is first accessed instead of anew per composition. Each lambda is an extension on
 * LazyStaggeredGridItemScope, matching the content type of a staggered grid item.
 */
package com.dalrorel.ty.ui.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.ui.components.CustomContentSlotHost

internal object ComposableSingletonsShopScreenKt {
    /** Custom content slot below the carousel, with 16 dp top padding. */
    @JvmField
    internal val carouselBelowSlot: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        CustomContentSlotHost(
            slotKey = "shop_carousel_below",
            modifier = Modifier.padding(top = 16.dp),
            reserveLayoutPadding = 16.dp
        )
    }

    /** 20 dp spacer. */
    @JvmField
    internal val carouselBelowSpacer: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /** Loading skeleton at 16 dp horizontal inset. */
    @JvmField
    internal val loadingSkeleton: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The inset sits on the wrapping Box, so the skeleton itself is called without a
            // modifier.
            ShopProductSkeleton()
        }
    }

    /** Empty state at 16 dp horizontal inset. */
    @JvmField
    internal val emptyState: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Uses the same padded-Box inset as the loading skeleton.
            ShopEmptyState()
        }
    }

    /** 100 dp spacer at the end of the list. */
    @JvmField
    internal val bottomSpacer: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }
}
