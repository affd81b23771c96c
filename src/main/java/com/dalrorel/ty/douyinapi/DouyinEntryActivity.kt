/*
 * Has no layout of its own: onCreate hands this activity, with the intent that started it, to the
 * login manager and finishes within the same call.
 */
package com.dalrorel.ty.douyinapi

import android.app.Activity
import android.os.Bundle
import com.dalrorel.ty.data.DouyinLoginManager

/**
 * 抖音回调处理Activity
 * 把抖音的回调 intent 交给 DouyinLoginManager 处理后立即关闭
 */
class DouyinEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouyinLoginManager.handleIntent(this)
        finish()
    }
}
