/*
 * Supplies LoginViewModel instances to ViewModelProvider, built from the given TokenManager and
 * ApiService. Any other class causes an exception.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.local.TokenManager

/**
 * LoginViewModel Factory
 */
class LoginViewModelFactory(
    private val tokenManager: TokenManager,
    private val apiService: ApiService
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts LoginViewModel or any of its supertypes. The cast to T is
        // unchecked, which is why the warning is suppressed.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(tokenManager, apiService) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
