/*
 * Loads an SVG bundled in the app's assets through Coil and draws it as a Compose Image,
 * optionally tinted. A loader with the SVG decoder is remembered per context and a request is
 * remembered per asset path, so neither is rebuilt on each recomposition; both then go to the
 * async painter.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.Image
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

@Composable
fun SvgAssetImage(
    assetPath: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    color: Color? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // The loader is rebuilt only when the context changes, and the added SvgDecoder is what lets
    // Coil decode SVG data.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()
    }
    // The path is appended to the asset-directory URI, and the request is rebuilt whenever
    // assetPath changes.
    val request = remember(assetPath) {
        ImageRequest.Builder(context)
            .data("file:///android_asset/$assetPath")
            .build()
    }
    // A null color leaves the image untinted; otherwise a tint filter recolors it.
    Image(
        painter = rememberAsyncImagePainter(model = request, imageLoader = imageLoader),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = color?.let { ColorFilter.tint(it) },
    )
}
