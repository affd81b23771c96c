package com.dalrorel.ty.data.api

/** 商户账单汇总列表项；调用方尚未读取其字段 */
class MerchantBill
