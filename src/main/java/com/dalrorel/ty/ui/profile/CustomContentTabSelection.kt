/*
 * Click callback that makes its tab active by writing it into the shared tab state.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.runtime.MutableState

private class CustomContentTabSelection(
  private val tab: CustomContentTab,
  private val activeTab: MutableState<CustomContentTab>,
) : Function0<Unit> {
  override operator fun invoke() {
    activeTab.value = tab
  }
}
