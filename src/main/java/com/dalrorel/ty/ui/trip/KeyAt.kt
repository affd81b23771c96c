package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.viewmodel.TripPlanNotificationsViewModel

// 按下标取对应 item 的 key
internal class KeyAt(
    private val key: (Any) -> Any,
    private val items: List<TripPlanNotificationsViewModel.TimelineItem>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
