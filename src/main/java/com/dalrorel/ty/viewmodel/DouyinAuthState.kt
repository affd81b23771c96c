/*
 * Closed set of authorization states; only Expired and Error carry a message, and the rest are
 * singleton objects.
 */
package com.dalrorel.ty.viewmodel

sealed class DouyinAuthState {
    object Idle : DouyinAuthState()
    object Loading : DouyinAuthState()
    object Valid : DouyinAuthState()
    object NotBound : DouyinAuthState()
    data class Expired(val message: String) : DouyinAuthState()
    data class Error(val message: String) : DouyinAuthState()
}
