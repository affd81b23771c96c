/*
 * Holds fixed composable lambdas as fields of one object, so each piece of content is built once
 * and shared by the vehicle trip pages instead of being recreated on every use. The lambdas cover
 * top-bar titles, back and close icons, list-item content for the loading, empty, loading-more and
 * end-of-list states, a centered "more" link row, a speed-band legend and a retry label. None of
 * them holds state. They read only ThemeColor values and, in the legend, the TripSpeedBand
 * entries, so a theme or enum change shows up everywhere they are used.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

/** Shared composable lambdas used by the vehicle trip pages. */
internal object ComposableSingletonsVehicleTripPagesKt {
    /**
     * Page title slot. The plain () -> Unit type fits a top-bar title parameter, and all four
     * title lambdas share the 16sp SemiBold style.
     */
    internal val `lambda$476057671`: @Composable () -> Unit = {
        Text("\u884c\u7a0b\u4e0e\u6210\u672c", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Back-arrow navigation icon tinted with ThemeColor.font. The lambdas at 45, 53 and 65 are
     * identical copies, so a change to one usually needs the same change in the others.
     */
    internal val `lambda$_2026034394`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de", tint = ThemeColor.font)
    }

    internal val `lambda$694115534`: @Composable () -> Unit = {
        Text("\u5145\u7535\u8be6\u60c5", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1278249999`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de", tint = ThemeColor.font)
    }

    internal val `lambda$_608191276`: @Composable () -> Unit = {
        Text("\u884c\u7a0b\u8f68\u8ff9", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$_2063781773`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de", tint = ThemeColor.font)
    }

    /**
     * Close icon, used where a page offers closing instead of or next to going back.
     */
    internal val `lambda$_1210196478`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "\u5173\u95ed", tint = ThemeColor.font)
    }

    internal val `lambda$307691079`: @Composable () -> Unit = {
        Text("\u5168\u90e8\u884c\u7a0b", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$166288520`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de", tint = ThemeColor.font)
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight as item content in a lazy
     * list. The loading, empty, loading-more and end lambdas below use the same receiver.
     */
    internal val `lambda$1392256954`: @Composable LazyItemScope.() -> Unit = {
        TripLoadingCard("\u6b63\u5728\u52a0\u8f7d\u5168\u90e8\u884c\u7a0b")
    }

    internal val `lambda$_1036359502`: @Composable LazyItemScope.() -> Unit = {
        TripEmptyCard("\u8fd8\u6ca1\u6709\u53ef\u5c55\u793a\u7684\u5386\u53f2\u884c\u7a0b\u3002\u8f66\u8f86\u6bcf\u6b21\u8d77\u6b65\u5230\u518d\u6b21\u9a7b\u8f66\u540e\uff0c\u8fd9\u91cc\u4f1a\u81ea\u52a8\u6301\u7eed\u7d2f\u79ef\u3002")
    }

    internal val `lambda$92331414`: @Composable LazyItemScope.() -> Unit = {
        TripLoadingInlineRow("\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u884c\u7a0b")
    }

    /**
     * Footer text for the end of the list. Full width plus 8dp vertical padding keeps it clear of
     * the last trip card.
     */
    internal val `lambda$577615181`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u5df2\u7ecf\u5230\u5e95\u4e86",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp
        )
    }

    /**
     * Link-style row. Arrangement.Center together with fillMaxWidth centers the text-and-arrow
     * pair across the whole row width.
     */
    internal val `lambda$270164886`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\u66f4\u591a\u884c\u7a0b",
                color = ThemeColor.fonts,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(8.dp))
            // contentDescription is null because the Text beside it already carries the meaning,
            // so screen readers skip the arrow as decorative.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = ThemeColor.fonts
            )
        }
    }

    // Legend: one colored dot and title per speed band
    internal val `lambda$_424805580`: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // values() returns entries in declaration order, so the legend follows the enum's
            // order, and a new band adds a legend entry without any change here.
            for (band in TripSpeedBand.values()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 10dp box with a 5dp corner radius (half the side) is drawn as a circle
                    // filled with the band's color.
                    Box(Modifier.size(10.dp).background(band.color, RoundedCornerShape(5.dp)))
                    Text(band.title, color = ThemeColor.fontSecondary, fontSize = 11.sp)
                }
            }
        }
    }

    /**
     * The RowScope receiver matches button-style content slots, which lay out their label inside a
     * Row.
     */
    internal val `lambda$_895074788`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u52a0\u8f7d", color = ThemeColor.primary)
    }
}
