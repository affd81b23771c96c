/*
 * Holds the admin screen's state for custom content components and display slots as Compose state
 * that the UI reads and only this class writes. loadAll fetches components and then slots. Each
 * save or delete writes through AdminAPIManager, refetches both lists, calls
 * CustomContentRefreshBus.requestRefresh and shows a notification. isLoading guards loads and
 * isSaving guards writes, so a second write started while one is running is dropped, not queued.
 * Slot lists always pass through mergeSlots, so the UI sees the fixed default slot set with server
 * values laid over it.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.CustomContentRefreshBus
import com.dalrorel.ty.data.api.CustomContentComponent
import com.dalrorel.ty.data.api.CustomContentComponentSaveRequest
import com.dalrorel.ty.data.api.CustomContentSlotPayload
import com.dalrorel.ty.data.api.CustomContentSlotSaveRequest
import com.dalrorel.ty.utils.NotificationManager

import kotlinx.coroutines.launch

class CustomContentManagementViewModel : ViewModel() {
    /**
     * Set to true before the coroutine starts, so a repeat loadAll call while a load is pending
     * returns at once unless force is true.
     */
    var isLoading by mutableStateOf(false)
        private set
    var isSaving by mutableStateOf(false)
        private set
    /**
     * Holds only the first error from the most recent load, and is empty when that load had none;
     * writes never change it.
     */
    var errorMessage by mutableStateOf("")
        private set

    var components by mutableStateOf<List<CustomContentComponent>>(emptyList())
        private set
    var slots by mutableStateOf<List<CustomContentSlotPayload>>(emptyList())
        private set

    /**
     * With force true, a second load can run alongside the first: whichever finishes last sets the
     * lists, while the first to finish already sets isLoading back to false.
     */
    fun loadAll(force: Boolean = false) {
        if (isLoading && !force) return
        isLoading = true
        viewModelScope.launch {
            val errors = mutableListOf<String>()

            // The requests run in sequence, each called directly, so a failure reaches runCatching
            // instead of cancelling the launch.
            runCatching {
                AdminAPIManager.getCustomContentComponents()
            }.onSuccess { response ->
                components = response
            }.onFailure {
                // Clearing the list on failure means the screen shows no components rather than
                // ones from an earlier load.
                components = emptyList()
                errors += it.message ?: "组件加载失败"
            }

            runCatching {
                AdminAPIManager.getCustomContentSlots()
            }.onSuccess { response ->
                slots = mergeSlots(response)
            }.onFailure {
                // Even when the slot request fails, the UI still gets all 12 default slots.
                slots = mergeSlots(emptyList())
                errors += it.message ?: "展示位置加载失败"
            }

            // When both requests fail, the component error wins because it was added first.
            errorMessage = errors.firstOrNull().orEmpty()
            isLoading = false
        }
    }

    fun saveComponent(
        request: CustomContentComponentSaveRequest,
        onSuccess: ((CustomContentComponent) -> Unit)? = null
    ) {
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                // A failure in either refetch also lands in onFailure, so the caller's callback
                // runs only when the save and both refetches succeed.
                val saved = AdminAPIManager.saveCustomContentComponent(request)
                components = AdminAPIManager.getCustomContentComponents()
                slots = mergeSlots(AdminAPIManager.getCustomContentSlots())
                saved
            }.onSuccess { saved ->
                CustomContentRefreshBus.requestRefresh()
                NotificationManager.showSuccess("保存成功", "组件已更新")
                onSuccess?.invoke(saved)
            }.onFailure { error ->
                NotificationManager.showError("保存失败", error.message ?: "请稍后重试")
            }
            // This is reached after either outcome, so the next write is accepted.
            isSaving = false
        }
    }

    /**
     * Uses the same guard and refetch pattern as saveComponent, but it has no callback.
     */
    fun deleteComponent(id: Int) {
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.deleteCustomContentComponent(id)
                components = AdminAPIManager.getCustomContentComponents()
                slots = mergeSlots(AdminAPIManager.getCustomContentSlots())
            }.onSuccess {
                CustomContentRefreshBus.requestRefresh()
                NotificationManager.showSuccess("删除成功", "组件已删除")
            }.onFailure { error ->
                NotificationManager.showError("删除失败", error.message ?: "请稍后重试")
            }
            isSaving = false
        }
    }

    fun saveSlot(
        request: CustomContentSlotSaveRequest,
        onSuccess: ((CustomContentSlotPayload) -> Unit)? = null
    ) {
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                val saved = AdminAPIManager.saveCustomContentSlot(request)
                // Slots are refetched before components here, the reverse of saveComponent. Each
                // list is assigned on its own, so the UI can briefly show new slots next to old
                // components.
                slots = mergeSlots(AdminAPIManager.getCustomContentSlots())
                components = AdminAPIManager.getCustomContentComponents()
                saved
            }.onSuccess { saved ->
                CustomContentRefreshBus.requestRefresh()
                NotificationManager.showSuccess("保存成功", "展示位置已更新")
                onSuccess?.invoke(saved)
            }.onFailure { error ->
                NotificationManager.showError("保存失败", error.message ?: "请稍后重试")
            }
            isSaving = false
        }
    }

    // Remote slots replace the defaults with the same key; keys not among the defaults are dropped.
    private fun mergeSlots(remoteSlots: List<CustomContentSlotPayload>): List<CustomContentSlotPayload> {
        // With a duplicated slotKey, associateBy keeps the last entry; for example, two remote
        // home_modules_top entries leave only the second one.
        val remoteMap = remoteSlots.associateBy { it.slotKey }
        // The result always has the same size and order as defaultSlots. For example, an empty
        // remote list yields the 12 defaults, and one remote message_top replaces only the
        // eleventh entry.
        return defaultSlots().map { defaultSlot ->
            remoteMap[defaultSlot.slotKey] ?: defaultSlot
        }
    }

    /**
     * Each entry passes a key, a title, a description, null and 1. The two entries whose
     * descriptions allow several components in order also pass a trailing 1.
     */
    private fun defaultSlots(): List<CustomContentSlotPayload> = listOf(
        CustomContentSlotPayload("vehicle_controls_below_quick", "爱车页快捷按钮下方", "显示在爱车页快捷控制模块下方的整行内容区域", null, 1),
        CustomContentSlotPayload("home_modules_top", "首页模块区顶部", "显示在首页推荐模块区最上方，位于推荐行程和其它模块之前", null, 1),
        CustomContentSlotPayload("home_modules_area", "首页模块区域", "替换首页默认模块区域，可按顺序放入多个组件", null, 1, 1),
        CustomContentSlotPayload("home_feed_product_list_second", "首页内容流第二位", "显示在首页瀑布流列表第二位，按商品卡片样式展示名称、副标题和价格", null, 1),
        CustomContentSlotPayload("groupbuy_home_top", "团购首页顶部", "显示在团购首页分类栏上方，可作为顶部推荐区", null, 1),
        CustomContentSlotPayload("shop_carousel_below", "商城页轮播下方", "显示在商城首页轮播图下方、功能按钮上方", null, 1),
        CustomContentSlotPayload("shop_product_list_second", "商城商品列表第二位", "显示在商城首页商品瀑布流第二位，按商品卡片样式展示名称、副标题和价格", null, 1),
        CustomContentSlotPayload("active_recommended_below", "活动首页推荐行程下方", "显示在活动首页推荐行程模块下方、活动列表上方", null, 1),
        CustomContentSlotPayload("nearby_map_below", "附近页地图下方", "显示在附近页顶部地图下方、Tab 切换器上方", null, 1),
        CustomContentSlotPayload("profile_above_invitation", "我的页面邀请卡片上方", "显示在我的页面邀请卡片上方，可承载邀请前的运营内容", null, 1),
        CustomContentSlotPayload("message_top", "聊天页顶部", "显示在聊天页列表顶部、系统通知入口上方", null, 1),
        CustomContentSlotPayload("message_session_list", "消息会话列表", "以固定会话样式插入聊天列表，可按顺序放入多个会话组件", null, 1, 1)
    )
}
