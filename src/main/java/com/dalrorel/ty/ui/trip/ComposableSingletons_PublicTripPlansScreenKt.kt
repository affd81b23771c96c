/*
 * Holds the fixed composable pieces of the public trip plans screen: the top bar title and back
 * icon, placeholder cards for loading rows, and the footers for loading more and for the end of
 * the list. Each piece is a lambda stored as a val on a singleton object, so one instance is built
 * on first access and then shared by every caller. The skeleton row lambda passes its item index
 * straight to TripPlanSummarySkeletonCard.
 */
package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.components.TyLoadingIndicator
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * The lazy item lambdas never use their LazyItemScope receiver, so the unused-receiver warning is
 * suppressed for the whole object.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsPublicTripPlansScreenKt {
    // Top bar title
    internal val `lambda$_356008448`: @Composable () -> Unit = {
        Text(
            text = "特友行程",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Top bar back icon
    internal val `lambda$_2118415009`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = ThemeColor.font,
        )
    }

    // Skeleton placeholder rows shown while loading
    internal val `lambda$1240731788`: @Composable LazyItemScope.(Int) -> Unit = { index ->
        TripPlanSummarySkeletonCard(
            index,
            Modifier.padding(vertical = 8.dp),
        )
    }

    // Loading-more footer
    internal val `lambda$1837345397`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner is 18dp with a 2dp stroke in the accent color, and the Column's
            // CenterHorizontally alignment centers it in the full-width footer.
            TyLoadingIndicator(
                modifier = Modifier.size(18.dp),
                color = ThemeColor.accent,
                strokeWidth = 2.dp,
            )
            // Adds 10dp under the spinner on top of the 16dp padding, so the bottom gap is 26dp
            // against 16dp above.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }

    // End-of-list footer
    internal val `lambda$_346841236`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "END",
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
            color = ThemeColor.fontt.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.8.sp,
            textAlign = TextAlign.Center,
        )
    }
}
