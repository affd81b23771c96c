/*
 * Draws a CarIcon in Compose: CarIconView branches on the sealed type, sending vectors to Material
 * Icon and symbol names to SfSymbolIcon. SfSymbolIcon builds a Coil loader with an SVG decoder,
 * requests the matching file from the app's assets, and paints the result in one colour. Both
 * functions default the tint to ThemeColor.primary.
 */
@file:JvmName("CarIconsKt")

package com.dalrorel.ty.ui.car

import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.dalrorel.ty.ui.theme.ThemeColor

/** Renders a [CarIcon] tinted with [tint]. */
@Composable
fun CarIconView(
    icon: CarIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = ThemeColor.primary,
) {
    // The when covers every subtype of the sealed class, so a new CarIcon subtype will not compile
    // until a branch is added here.
    when (icon) {
        is CarIcon.Sf -> SfSymbolIcon(icon.symbol, modifier, contentDescription, tint)
        is CarIcon.Vector -> Icon(
            imageVector = icon.imageVector,
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint,
        )
    }
}

/** Renders an SF Symbol from `assets/sf/<name>.svg` via Coil's SVG decoder. */
@Composable
fun SfSymbolIcon(
    symbol: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = ThemeColor.primary,
) {
    val context = LocalContext.current
    // Keyed on context, so the loader and its SVG decoder are built once per context rather than
    // on every recomposition.
    val loader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()
    }
    val request = remember(symbol) {
        ImageRequest.Builder(context)
            .data("file:///android_asset/sf/$symbol.svg")
            .build()
    }
    // ColorFilter.tint recolours every opaque pixel of the rasterised SVG, and ContentScale.Fit
    // keeps the glyph's aspect ratio inside the modifier's bounds.
    Image(
        painter = rememberAsyncImagePainter(request, imageLoader = loader),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(tint),
    )
}
