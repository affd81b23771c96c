/*
 * Pairs a nullable category id with the category's display name.
 */
package com.dalrorel.ty.viewmodel

data class CategorySelection(val id: Int?, val name: String)
