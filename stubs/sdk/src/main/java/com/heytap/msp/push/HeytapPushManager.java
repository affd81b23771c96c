// Stand-in for OPPO Heytap push's manager: not the vendor's code; only the calls push/VendorPushManager.kt makes.
// No Heytap push service exists here: both calls return normally and the callback never hears of a register id.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public final class HeytapPushManager {
    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }
}
