package com.dalrorel.ty.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.ui.components.ProgressiveSkeletonLine
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * The recommended trips above the activity list: a title and a row of plan cards.
 */
@Composable
fun RecommendedTripHighlightSection(
    trips: List<TripPlanSummary>,
    modifier: Modifier = Modifier,
    onTripClick: (TripPlanSummary) -> Unit
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("推荐行程", color = ThemeColor.font, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(trips, key = { it.id }) { trip ->
                TripPlanSummaryCard(
                    title = trip.title,
                    durationText = "${trip.dayCount.coerceAtLeast(1)}天${trip.nightCount.coerceAtLeast(0)}晚",
                    placesText = "${trip.placeCount.coerceAtLeast(0)}个地点",
                    coverImageUrl = trip.coverImageUrl,
                    seed = trip.id.toInt(),
                    tripPlanId = trip.id,
                    avatarUrl = trip.user?.avatar.orEmpty(),
                    linkedActivity = trip.linkedActivity,
                    modifier = Modifier.width(280.dp),
                    onClick = { onTripClick(trip) }
                )
            }
        }
    }
}

@Composable
fun RecommendedTripHighlightSkeletonSection(modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ProgressiveSkeletonLine(width = 88.dp, height = 18.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(2) { TripPlanSummarySkeletonCard(it, Modifier.width(280.dp)) }
        }
    }
}
