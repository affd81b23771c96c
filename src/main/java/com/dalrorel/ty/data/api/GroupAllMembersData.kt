package com.dalrorel.ty.data.api

/** 全部群成员（group-chat-all-member 的 data）；尚无调用方读取其字段 */
class GroupAllMembersData
