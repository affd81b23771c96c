package com.dalrorel.ty.ui.home

/**
 * The result tabs of the search screen; COMPREHENSIVE and VIDEO both show post results.
 */
enum class SearchType { COMPREHENSIVE, VIDEO, USER, PRODUCT, TOPIC }
