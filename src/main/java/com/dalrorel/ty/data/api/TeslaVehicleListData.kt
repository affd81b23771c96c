package com.dalrorel.ty.data.api

/** Tesla 车辆列表（carOrders 的 data）；尚无调用方读取其字段 */
class TeslaVehicleListData
