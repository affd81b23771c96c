/*
 * Keeps the chosen theme mode (0 light, 1 dark, 2 follow system) in Compose state and mirrors each
 * change to SharedPreferences. init must run first to load the saved mode. Until then the mode is
 * 1, and setters change only the in-memory state because prefs is null and the safe-call chain
 * skips the write. Composables that read themeMode recompose when the mode changes, since it is
 * backed by MutableState.
 */
package com.dalrorel.ty.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 主题管理器 - 支持手动切换主题（浅色/深色/跟随系统）
 */
object ThemeManager {
    // 主题模式：0=浅色, 1=深色, 2=跟随系统
    private const val PREFS_NAME = "AppThemePrefs"
    /**
     * The stored value is the mode number 0 to 2, not a color scheme.
     */
    private const val KEY_COLOR_SCHEME = "AppColorScheme"
    
    /**
     * Null until init runs; every write goes through ?. and is silently skipped while it is null.
     */
    private var prefs: SharedPreferences? = null
    
    // 使用 Compose State 以便在 Compose 中响应变化
    private var _themeMode: MutableState<Int> = mutableStateOf(1) // 默认深色模式
    
    /**
     * Reading this inside a composable subscribes that composable to mode changes.
     */
    val themeMode: Int
        get() = _themeMode.value
    
    /**
     * 初始化主题管理器
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields 1, so a first launch starts in dark mode.
        _themeMode.value = prefs?.getInt(KEY_COLOR_SCHEME, 1) ?: 1
        println("🎨 [ThemeManager] 初始化完成，当前主题模式: ${getCurrentThemeDescription()}")
    }
    
    /**
     * 设置浅色模式
     */
    fun setLightMode() {
        // State updates first so the UI reacts at once; apply persists asynchronously.
        _themeMode.value = 0
        prefs?.edit()?.putInt(KEY_COLOR_SCHEME, 0)?.apply()
        println("🎨 [ThemeManager] 切换到浅色模式")
    }
    
    /**
     * 设置深色模式
     */
    fun setDarkMode() {
        _themeMode.value = 1
        prefs?.edit()?.putInt(KEY_COLOR_SCHEME, 1)?.apply()
        println("🎨 [ThemeManager] 切换到深色模式")
    }
    
    /**
     * 设置跟随系统
     */
    fun setSystemMode() {
        _themeMode.value = 2
        prefs?.edit()?.putInt(KEY_COLOR_SCHEME, 2)?.apply()
        println("🎨 [ThemeManager] 切换到跟随系统")
    }
    
    /**
     * 获取当前主题是否为深色模式
     * @param systemInDarkTheme 系统当前是否为深色主题
     */
    fun isDarkTheme(systemInDarkTheme: Boolean): Boolean {
        // An unexpected stored value such as 7 is treated as dark.
        return when (_themeMode.value) {
            0 -> false // 浅色
            1 -> true  // 深色
            2 -> systemInDarkTheme // 跟随系统
            else -> true
        }
    }
    
    /**
     * 获取当前主题模式描述
     */
    fun getCurrentThemeDescription(): String {
        return when (_themeMode.value) {
            0 -> "浅色模式"
            1 -> "深色模式"
            2 -> "跟随系统"
            else -> "未知"
        }
    }
    
    /**
     * 切换主题（循环切换：浅色 -> 深色 -> 跟随系统）
     */
    fun toggleTheme() {
        // Cycles 0 → 1 → 2 → 0; an unexpected value jumps to follow-system.
        when (_themeMode.value) {
            0 -> setDarkMode()      // 浅色 -> 深色
            1 -> setSystemMode()    // 深色 -> 跟随系统
            2 -> setLightMode()     // 跟随系统 -> 浅色
            else -> setSystemMode()
        }
    }
}
