/*
 * Holds the address list screen's state as Compose-observable properties and runs each address
 * request against the shared API service in its own coroutine on viewModelScope. loadAddresses is
 * the only method that fills addresses and drives isLoading. deleteAddress also edits addresses
 * locally and reports failures through errorMessage. saveAddress and setDefaultAddress change no
 * state here and report only through their callbacks, so the list stays as last loaded until
 * loadAddresses runs again.
 */
package com.dalrorel.ty.ui.address

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.OrderAddress
import kotlinx.coroutines.launch

/**
 * 地址管理 ViewModel
 */
class AddressViewModel : ViewModel() {
    
    /**
     * Read once from the application object when the ViewModel is built, and used by every request
     * below.
     */
    private val apiService = DalrorelApplication.apiService
    
    /**
     * The private setter means callers only observe it; it is only replaced as a whole list, which
     * is what lets Compose notice the change.
     */
    var addresses by mutableStateOf<List<OrderAddress>>(emptyList())
        private set
    
    var isLoading by mutableStateOf(false)
        private set
    
    var errorMessage by mutableStateOf<String?>(null)
        private set
    
    /**
     * 加载地址列表
     */
    fun loadAddresses() {
        viewModelScope.launch {
            isLoading = true
            // Clears the previous error first so a retry does not keep showing an old message
            // while loading.
            errorMessage = null
            
            try {
                val response = apiService.getAddressList()
                println("✅ [AddressViewModel] 加载地址列表: code=${response.code}, success=${response.isSuccess}")
                
                // A success code with null data counts as a failure, and addresses keeps its
                // previous contents.
                if (response.isSuccess && response.data != null) {
                    addresses = response.data
                    println("✅ [AddressViewModel] 成功加载 ${addresses.size} 个地址")
                    // This filter only feeds the log line; the list is stored unfiltered.
                    val defaultAddresses = addresses.filter { it.isDefault }
                    if (defaultAddresses.isNotEmpty()) {
                        println("   默认地址: ${defaultAddresses.first().recver}")
                    }
                } else {
                    errorMessage = response.message ?: "加载地址失败"
                    println("❌ [AddressViewModel] 加载地址失败: $errorMessage")
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "网络错误"
                println("❌ [AddressViewModel] 加载地址异常: ${e.message}")
                e.printStackTrace()
            } finally {
                // Runs after success, failure or exception alike, so isLoading cannot stay true
                // after a request ends.
                isLoading = false
            }
        }
    }
    
    /**
     * 保存地址
     */
    fun saveAddress(
        aid: String,
        recver: String,
        rectel: String,
        recdtl: String,
        reclabel: String,
        def: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Unlike loadAddresses, this leaves isLoading and errorMessage untouched; the caller
        // learns the outcome only through onSuccess or onError.
        viewModelScope.launch {
            try {
                println("🏠 [AddressViewModel] 开始保存地址...")
                println("   aid=$aid, recver=$recver, rectel=$rectel")
                println("   reclabel=$reclabel, recdtl=$recdtl, def=$def")
                
                val response = apiService.saveAddress(
                    aid = aid,
                    recver = recver,
                    rectel = rectel,
                    recdtl = recdtl,
                    reclabel = reclabel,
                    def = def
                )
                
                println("📊 [AddressViewModel] 保存地址响应: code=${response.code}, success=${response.isSuccess}")
                
                // Success needs non-null data, but data.result is only logged and is not checked.
                if (response.isSuccess && response.data != null) {
                    println("✅ [AddressViewModel] 保存地址成功: result=${response.data.result}")
                    onSuccess()
                } else {
                    val error = response.message ?: "保存地址失败"
                    println("❌ [AddressViewModel] 保存地址失败: $error")
                    onError(error)
                }
            } catch (e: Exception) {
                val error = e.message ?: "网络错误"
                println("❌ [AddressViewModel] 保存地址异常: $error")
                e.printStackTrace()
                onError(error)
            }
        }
    }
    
    /**
     * 删除地址
     */
    fun deleteAddress(aid: String) {
        viewModelScope.launch {
            try {
                println("🗑️ [AddressViewModel] 开始删除地址: aid=$aid")
                
                val response = apiService.deleteAddress(aid)
                println("📊 [AddressViewModel] 删除地址响应: code=${response.code}, success=${response.isSuccess}")
                
                // result is compared here as a Boolean, so a null data object or a null or false
                // result takes the failure branch.
                if (response.isSuccess && response.data?.result == true) {
                    println("✅ [AddressViewModel] 删除地址成功")
                    // 从本地列表中移除已删除的地址
                    addresses = addresses.filter { it.aid != aid }
                } else {
                    val error = response.message ?: "删除地址失败"
                    println("❌ [AddressViewModel] 删除地址失败: $error")
                    // On failure the local list is kept as it was, and the message goes to the
                    // same errorMessage that loadAddresses uses.
                    errorMessage = error
                }
            } catch (e: Exception) {
                val error = e.message ?: "网络错误"
                println("❌ [AddressViewModel] 删除地址异常: $error")
                e.printStackTrace()
                errorMessage = error
            }
        }
    }
    
    /**
     * 设置默认地址
     */
    fun setDefaultAddress(aid: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                println("⭐ [AddressViewModel] 开始设置默认地址: aid=$aid")
                
                val response = apiService.setDefaultAddress(aid)
                println("📊 [AddressViewModel] 设置默认地址响应: code=${response.code}, success=${response.isSuccess}")
                
                // result is compared with the string "true", so any other value, for example
                // "false" or "1", is reported through onError.
                if (response.isSuccess && response.data?.result == "true") {
                    println("✅ [AddressViewModel] 设置默认地址成功")
                    // The isDefault flags in addresses are not updated here and stay as last
                    // loaded until loadAddresses runs again.
                    onSuccess()
                } else {
                    val error = response.message ?: "设置默认地址失败"
                    println("❌ [AddressViewModel] 设置默认地址失败: $error")
                    onError(error)
                }
            } catch (e: Exception) {
                val error = e.message ?: "网络错误"
                println("❌ [AddressViewModel] 设置默认地址异常: $error")
                e.printStackTrace()
                onError(error)
            }
        }
    }
}
