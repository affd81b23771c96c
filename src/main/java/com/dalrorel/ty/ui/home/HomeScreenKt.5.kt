/*
 * Two helpers close the chime settings sheet by clearing its shared visibility flag: one does so
 * at once, the other first publishes the title, description and option through NearbyViewModel in
 * a coroutine on the given scope.
 */
package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.viewmodel.NearbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The pieces of HomeScreen.kt still out of the build: the chime settings sheet's publish waits for
// NearbyViewModel.publish.

private fun dismissChimeSettingsSheet(showChimeSettingsSheet: MutableState<Boolean>) {
  showChimeSettingsSheet.value = false
}

private fun submitChimeSettings(
  scope: CoroutineScope,
  context: Context,
  nearbyViewModel: NearbyViewModel,
  showSheet: MutableState<Boolean>,
  title: String,
  desc: String,
  option: Int
) {
  scope.launch {
    nearbyViewModel.publish(context, title, desc, option)
    // This runs only after publish returns, so the sheet stays visible while publishing is in
    // progress.
    showSheet.value = false
  }
}
