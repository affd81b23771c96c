package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Lazy row item showing one tag of the hero card.
internal class CustomContentHeroCardTag(private val items: List<String>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Index must lie within items, or the lookup throws.
    CapsuleTag(items[index])
  }
}
