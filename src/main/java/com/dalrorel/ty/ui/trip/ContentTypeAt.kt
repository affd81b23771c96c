package com.dalrorel.ty.ui.trip

import com.dalrorel.ty.viewmodel.TripPlanNotificationsViewModel

// 按下标取对应 item 的 contentType
internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<TripPlanNotificationsViewModel.TimelineItem>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
