package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.data.model.ApiResponse
import com.dalrorel.ty.data.model.EmptyResponse
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    // AI Nearby - 群聊管理 (Group Chat Management)

    /** 设置群昵称 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-nickname")
    suspend fun updateGroupChatNickname(
        @Field("team_id") teamId: Long,
        @Field("nickname") nickname: String
    ): ApiResponse<JsonElement?>

    /** 全部群成员 */
    @GET("/api/v1/ai/nearby/group-chat-all-member")
    suspend fun getGroupAllMembers(@Query("team_id") teamId: Long): ApiResponse<GroupAllMembersData>

    /** 群禁言 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-mute")
    suspend fun setGroupChatMute(
        @Field("team_id") teamId: Long,
        @Field("is_mute") isMute: Int
    ): ApiResponse<JsonElement?>

    /** 置顶会话 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-pin")
    suspend fun setGroupChatPin(
        @Field("team_id") teamId: Long,
        @Field("is_pin") isPin: Int
    ): ApiResponse<JsonElement?>

    /** 邀请确认 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-invite-confirm")
    suspend fun setGroupChatInviteConfirm(
        @Field("team_id") teamId: Long,
        @Field("require_approval") requireApproval: Int
    ): ApiResponse<JsonElement?>

    /** 转让群主 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-transfer-owner")
    suspend fun transferGroupOwner(
        @Field("team_id") teamId: Long,
        @Field("new_owner_id") newOwnerId: Long
    ): ApiResponse<JsonElement?>

    /** 更新群简介 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-description")
    suspend fun updateGroupChatDescription(
        @Field("team_id") teamId: Long,
        @Field("description") description: String
    ): ApiResponse<JsonElement?>

    /** 更新群名称 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-name")
    suspend fun updateGroupChatName(
        @Field("team_id") teamId: Long,
        @Field("name") name: String
    ): ApiResponse<JsonElement?>

    /** 更新群公告 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-update-announcement")
    suspend fun updateGroupChatAnnouncement(
        @Field("team_id") teamId: Long,
        @Field("announcement") announcement: String
    ): ApiResponse<JsonElement?>

    /** 设置入群限制 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-join-limit")
    suspend fun setGroupChatJoinLimit(
        @Field("team_id") teamId: Long,
        @Field("join_limit_type") joinLimitType: String,
        @Field("join_limit_models") joinLimitModels: String
    ): ApiResponse<JsonElement?>

    /** 设置/取消群成员管理员 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-set-admin")
    suspend fun setGroupChatAdmin(
        @Field("team_id") teamId: Long,
        @Field("user_id") userId: Long,
        @Field("is_admin") isAdmin: Int
    ): ApiResponse<JsonElement?>

    /** 删除群成员 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/group-chat-delete-member")
    suspend fun deleteGroupMember(
        @Field("team_id") teamId: Long,
        @Field("user_id") userId: Long
    ): ApiResponse<JsonElement?>

    /** 发送群聊消息 */
    @FormUrlEncoded
    @POST("/api/v1/ai/nearby/send-team-chat")
    suspend fun sendTeamChatText(
        @Field("team_id") teamId: Long,
        @Field("msg_type") msgType: Int,
        @Field("content") content: String,
        @Field("media_src") mediaSrc: String,
        @Field("post_id") postId: Long,
        @Field("prd_id") prdId: Long
    ): ApiResponse<JsonElement?>

    // 埋点系统 (Behavior Tracking)

    /** 单次埋点事件 */
    @FormUrlEncoded
    @POST("/api/v1/behavior/track")
    suspend fun trackBehaviorEvent(
        @FieldMap params: Map<String, String>
    ): ApiResponse<BehaviorTrackResponse>

    /** 批量埋点事件 */
    @FormUrlEncoded
    @POST("/api/v1/behavior/track/batch")
    suspend fun trackBehaviorEvents(
        @FieldMap params: Map<String, String>
    ): ApiResponse<BatchTrackResponse>

    // 系统通知回传 (System Notification Callback)

    /** 系统通知点击回传 */
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/track-click")
    suspend fun trackSystemNotificationClick(
        @Field("notification_id") notificationId: Long?,
        @Field("campaign_id") campaignId: Long,
        @Field("target_type") targetType: String,
        @Field("target_id") targetId: Long?
    ): ApiResponse<JsonElement?>

    /** 系统通知打开/浏览回传 */
    @FormUrlEncoded
    @POST("/api/v1/ai/system-notifications/track-open")
    suspend fun trackSystemNotificationOpen(
        @Field("notification_id") notificationId: Long?,
        @Field("campaign_id") campaignId: Long?
    ): ApiResponse<JsonElement?>

    /** 用户活跃心跳 */
    @FormUrlEncoded
    @POST("api/v1/ai/user-public/heartbeat")
    suspend fun sendUserActivityHeartbeat(
        @FieldMap params: Map<String, String>
    ): ApiResponse<EmptyResponse>

    /** 开始批量消息任务 */
    @FormUrlEncoded
    @POST("api/v1/ai/batch-message/start")
    suspend fun startBatchMessageTask(@Field("task_id") taskId: Int): ApiResponse<EmptyResponse>

    /** 车轮定制提交订单 — Submit wheel customization order */
    @FormUrlEncoded
    @POST("api/v1/odr/info/wheelCustomization")
    suspend fun submitWheelCustomizationOrder(@FieldMap params: Map<String, String>): ApiResponse<OrderSubmitData>

    /** 提交订单 — Submit order */
    @FormUrlEncoded
    @POST("api/v1/odr/info/submit")
    suspend fun submitOrder(
        @Field("cids") cids: String,
        @Field("type") type: Int,
        @Field("otype") otype: Int,
        @Field("integral") integral: Int,
        @Field("recver") recver: String,
        @Field("rectel") rectel: String,
        @Field("recdtl") recdtl: String,
        @Field("apids") apids: String,
        @Field("pid") pid: Int,
        @Field("number") number: Int,
        @Field("coupon_id") couponId: Int
    ): ApiResponse<OrderSubmitData>

    // ===== 购物车 (Shopping Cart) =====

    /** 修改购物车商品数量 — Update cart quantity */
    @FormUrlEncoded
    @POST("api/v1/prd/cart/updnumber")
    suspend fun updateCartQuantity(
        @Field("cid") cid: String,
        @Field("number") number: Int
    ): ApiResponse<CartUpdateResponse>

    /** 微信登录 - WeChat login */
    @FormUrlEncoded
    @POST("api/v1/user/login/byWxApp")
    suspend fun wechatLogin(
        @Field("code") code: String,           // 微信授权码
        @Field("platform") platform: String,   // 平台标识
    ): ApiResponse<ThirdPartyLoginResponse>

    /** 绑定微信账号 - Bind WeChat account */
    @FormUrlEncoded
    @POST("api/v1/user/mine/bindWx")
    suspend fun bindWeChat(
        @Field("open_id") openId: String,      // 微信OpenID
        @Field("unionid") unionId: String      // 微信UnionID
    ): ApiResponse<BindSuccessData>

    /** 更新用户资料 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/update")
    suspend fun updateUserProfile(
        @Field("type") type: String,
        @Field("uname") uname: String,
        @Field("intro") intro: String,
        @Field("sex") sex: String,
        @Field("date") date: String,
        @Field("city") city: String,
        @Field("height") height: String,
        @Field("profession") profession: String,
        @Field("tags") tags: String,
        @Field("avatar") avatar: String,
        @Field("carnumber") carnumber: String,
        @Field("xiaohongshu_url") xiaohongshuUrl: String,
        @Field("xiaohongshu_user_id") xiaohongshuUserId: String,
        @Field("douyin_url") douyinUrl: String,
        @Field("douyin_user_id") douyinUserId: String
    ): ApiResponse<EmptyResponse>

    // ==================== 抖音个人主页 (Douyin Personal Page) ====================

    /** 解绑抖音账号 — Unbind Douyin */
    @POST("api/v1/user/mine/unBindDouyin")
    suspend fun unbindDouyin(): ApiResponse<EmptyResponse>

    // ==================== 资料编辑 / Profile Edit ====================

    /** 更新头像 — Update avatar */
    @FormUrlEncoded
    @POST("api/v1/user/update-profile")
    suspend fun updateUserAvatar(
        @Field("avatar") avatar: String
    ): ApiResponse<EmptyResponse>

    /** 删除购物车商品 — Delete cart items */
    @FormUrlEncoded
    @POST("api/v1/prd/cart/del")
    suspend fun deleteCartByIds(
        @Field("ids") ids: String
    ): ApiResponse<EmptyResponse>

    /** 微信解绑 - Unbind WeChat */
    @POST("api/v1/user/mine/unBindWx")
    suspend fun unbindWeChat(): ApiResponse<EmptyResponse>

    /** 活动报名核销码验证 — Join code verify */
    @FormUrlEncoded
    @POST("api/v1/acv2/active/join-use-code/verify")
    suspend fun verifyActiveJoinUseCode(
        @Field("code") code: String
    ): ApiResponse<ActiveJoinVerifyResponse>

    /** 团购核销码验证 — Group buy code verify (raw JSON response) */
    @FormUrlEncoded
    @POST("api/v1/ai/groupbuy/order/use-code/verify")
    suspend fun verifyGroupBuyUseCode(
        @Field("code") code: String
    ): JsonObject

    /** 抖音标签可见性设置 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/updateDouyinTagVisibility")
    suspend fun updateDouyinTagVisibility(
        @Field("show_douyin_tag") show: String
    ): ApiResponse<EmptyResponse>

    /** 关注/取消关注用户 — Follow/unfollow user */
    @FormUrlEncoded
    @POST("api/v1/user/follow/act")
    suspend fun toggleFollow(
        @Field("uid") uid: Long
    ): ApiResponse<EmptyResponse>

    /** 作品点赞/取消点赞 — Toggle post like */
    @GET("api/v1/cms/like/act")
    suspend fun toggleLike(
        @Query("tid") tid: Long,
        @Query("ttype") ttype: Int
    ): ApiResponse<EmptyResponse>

    /** 话题关注/取消关注 — Toggle topic follow */
    @GET("api/v1/cms/topic/act")
    suspend fun toggleTopicFollow(
        @Query("tid") tid: Long
    ): ApiResponse<FollowResponse>

    /** 更新行程计划 */
    @FormUrlEncoded
    @POST("api/v1/ai/trip/plans/update")
    suspend fun updateTripPlan(
        @FieldMap params: Map<String, String>
    ): ApiResponse<TripPlanDetail>

    /** 活动行程编辑保存 POST /api/v1/acv2/active/edit */
    @FormUrlEncoded
    @POST("/api/v1/acv2/active/edit")
    suspend fun updateTripActivity(
        @FieldMap params: Map<String, String>
    ): ApiResponse<ActivePublishResponse>

    /** 直播标签可见性设置 */
    @FormUrlEncoded
    @POST("api/v1/user/mine/updateLiveTagVisibility")
    suspend fun updateLiveTagVisibility(
        @Field("show_live_tag") show: String
    ): ApiResponse<EmptyResponse>

    /** 接口文档 设置默认地址 — Set default address */
    /**
     * @param aid - URL query param: address row id (aid)
     */
    // Note: This is a GET request with a query parameter (aid)
    @GET("api/v1/user/address/deft")
    suspend fun setDefaultAddress(
        @Query("aid") aid: String
    ): ApiResponse<SetDefaultAddressResponse>

    /** 接口文档 编辑接口（群接龙更新 item id） — Update solitaire item */
    /**
     * @param itemId   接龙中 item 的 id
     * @param name     接龙子项名称
     * @param content  接龙子项内容
     */
    // Note: POST with "item_id" field
    @FormUrlEncoded
    @POST("/api/v1/message/solitaire/update-item")
    suspend fun updateSolitaireItem(
        @Field("item_id") itemId: Int,
        @Field("name") name: String,
        @Field("content") content: String
    ): ApiResponse<JsonElement?>
}
