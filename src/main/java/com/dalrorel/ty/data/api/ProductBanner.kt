package com.dalrorel.ty.data.api

/**
 * 商品 Banner
 */
data class ProductBanner(
    @com.google.gson.annotations.SerializedName("pid")
    val pid: Int,

    @com.google.gson.annotations.SerializedName("pname")
    val pname: String,

    @com.google.gson.annotations.SerializedName("bimgsrc")
    val bimgsrc: String,

    @com.google.gson.annotations.SerializedName("imgsrc")
    val imgsrc: String? = null,

    @com.google.gson.annotations.SerializedName("price")
    val price: String,

    @com.google.gson.annotations.SerializedName("sprice")
    val sprice: String? = null,

    @com.google.gson.annotations.SerializedName("mediaType")
    val mediaType: String? = null,

    @com.google.gson.annotations.SerializedName("videoUrl")
    val videoUrl: String? = null,

    @com.google.gson.annotations.SerializedName("postid")
    val postid: Long? = null,

    @com.google.gson.annotations.SerializedName("subtxt")
    val subtxt: String? = null,

    @com.google.gson.annotations.SerializedName("subtxt1")
    val subtxt1: String? = null
)
