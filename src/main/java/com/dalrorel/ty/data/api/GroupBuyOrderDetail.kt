package com.dalrorel.ty.data.api

/** 拼团订单详情，与列表中的订单为同一结构 */
typealias GroupBuyOrderDetail = GroupBuyOrder
