package com.dalrorel.ty.viewmodel

/**
 * Private to this file, so it does not clash with the same-named constant elsewhere.
 */
private const val TAG = "SearchViewModel"
