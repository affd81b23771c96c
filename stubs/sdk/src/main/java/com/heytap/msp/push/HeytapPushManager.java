// Stand-in for OPPO Heytap push's manager: not the vendor's code; only the calls push/VendorPushManager.kt makes.
// Registering answers the callback with code 0 and the register id issued for this install (stubs' PushTokens,
// kept across starts).
package com.heytap.msp.push;

import android.content.Context;

import com.dalrorel.ty.stubs.sdk.PushTokens;
import com.heytap.msp.push.callback.ICallBackResultService;

public final class HeytapPushManager {
    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        // Ignores appKey and appSecret, which Heytap checks before it issues a register id.
        callback.onRegister(0, PushTokens.issue(context, "oppo"), null, null);
    }
}
