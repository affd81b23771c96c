/*
 * Declares the Retrofit endpoints for AI wrap generation and for the shared wrap design community,
 * all under api/v1/ai/wrap. Each method is a suspend function, so it must be called from a
 * coroutine, and each wraps its payload in WrapApiResult. GET calls send their arguments as query
 * parameters, while POST calls are form-url-encoded and send them as form fields. Several calls
 * return a raw JsonElement and leave parsing to the caller, while recordDownload, postComment and
 * deleteComment return EmptyResponse.
 */
package com.dalrorel.ty.data.api

import com.google.gson.JsonElement
import com.dalrorel.ty.data.model.EmptyResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit leaves out a query parameter or form field whose value is null. So getDesignList(1, 20)
 * sends only page and size, with no model_id or parent_id filter. postComment called without
 * parentId sends no parent_id field at all. getWrapHistory called with no argument sends size=20.
 */
interface WrapApiService {

    // ====== AI 生成车衣 ======

    /** AI 图片生图 — 文生图 */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/generate")
    suspend fun generateWrapAi(
        @Field("prompt") prompt: String
    ): WrapApiResult<WrapAiGenerateResult>

    /** 获取 AI 车衣用户历史 */
    @GET("api/v1/ai/wrap/history")
    suspend fun getWrapHistory(
        @Query("size") size: Int = 20
    ): WrapApiResult<WrapAiHistoryResponse>

    // ====== 车衣设计（公共社区） ======

    /** 获取车型列表 */
    @GET("api/v1/ai/wrap/models")
    suspend fun getModels(): WrapApiResult<com.google.gson.JsonElement>

    /** 获取设计列表（公共社区，支持按车型/父设计筛选） */
    @GET("api/v1/ai/wrap/list")
    suspend fun getDesignList(
        @Query("page") page: Int,
        @Query("size") pageSize: Int,
        @Query("model_id") modelId: Int? = null,
        @Query("parent_id") parentId: Int? = null
    ): WrapApiResult<com.google.gson.JsonElement>

    /** 提交设计 */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/upload")
    suspend fun uploadDesign(
        @Field("model_id") modelId: Int,
        @Field("image_url") imageUrl: String,
        @Field("thumbnail_url") thumbnailUrl: String? = null,
        @Field("title") title: String? = null,
        @Field("description") description: String? = null
    ): WrapApiResult<com.google.gson.JsonElement>

    /** 点赞/取消点赞（公共社区） */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/like")
    suspend fun toggleLike(
        @Field("design_id") designId: Int
    ): WrapApiResult<com.google.gson.JsonElement>

    /** 记录下载 */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/download")
    suspend fun recordDownload(
        @Field("design_id") designId: Int
    ): WrapApiResult<EmptyResponse>

    /** 获取评论列表 */
    @GET("api/v1/ai/wrap/comment/list")
    suspend fun getCommentList(
        @Query("design_id") designId: Int,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): WrapApiResult<com.google.gson.JsonElement>

    /** 发表评论/回复 */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/comment/post")
    suspend fun postComment(
        @Field("design_id") designId: Int,
        @Field("content") content: String,
        @Field("parent_id") parentId: Int? = null
    ): WrapApiResult<EmptyResponse>

    /** 删除评论 */
    @FormUrlEncoded
    @POST("api/v1/ai/wrap/comment/delete")
    suspend fun deleteComment(
        @Field("comment_id") commentId: Int
    ): WrapApiResult<EmptyResponse>
}
