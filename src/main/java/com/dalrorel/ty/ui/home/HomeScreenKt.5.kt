package com.dalrorel.ty.ui.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.TripPlanSummary
import com.dalrorel.ty.data.api.UnifiedMessageItem
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.accessories.AccessoriesScreen
import com.dalrorel.ty.ui.car.WheelCustomizationScreen
import com.dalrorel.ty.ui.publish.LockChimeCreationScreen
import com.dalrorel.ty.viewmodel.NearbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.HomeAccessoriesSheet(
  showAccessories: MutableState<Boolean>,
  showWheelCustomizationSheet: MutableState<Boolean>
) {
  AccessoriesScreen(
    onBack = { showAccessories.value = false },
    onNavigateToWheels = {
      showAccessories.value = false
      showWheelCustomizationSheet.value = true
    }
  )
}

private fun dismissWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  showWheelCustomizationSheet.value = false
}

@Composable
private fun ColumnScope.HomeWheelSheet(showWheelCustomizationSheet: MutableState<Boolean>) {
  WheelCustomizationScreen(
    null,
    onBack = { showWheelCustomizationSheet.value = false }
  )
}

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
  // publish runs in the caller's scope, so cancelling that scope also cancels a publish still in
  // progress.
  scope.launch {
    nearbyViewModel.publish(context, title, desc, option)
    // The sheet closes only after publish returns; if publish throws, the coroutine ends early and
    // the sheet stays open.
    showSheet.value = false
  }
}

private fun dismissLockChimeSheet(showLockChimeCreationSheet: MutableState<Boolean>) {
  showLockChimeCreationSheet.value = false
}

@Composable
private fun ColumnScope.HomeLockChimeSheet(
  showLockChimeCreationSheet: MutableState<Boolean>
) {
  LockChimeCreationScreen(
    onBack = { showLockChimeCreationSheet.value = false },
    onCreate = { showLockChimeCreationSheet.value = false }
  )
}
