// Stand-in for Xiaomi MiPush's message receiver: not the vendor's code; the callbacks
// push/xiaomi/MiPushReceiver.kt overrides. A broadcast with extra "result_code" (long) and "command_arguments"
// (string list) is a register result; any other is a pass-through message made of the extras "content", "title",
// "description" and "extra" (a serializable string map).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("result_code")) {
            onReceiveRegisterResult(context, new MiPushCommandMessage(intent.getLongExtra("result_code", -1L),
                    intent.getStringArrayListExtra("command_arguments")));
        } else {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra("content"),
                    intent.getStringExtra("title"), intent.getStringExtra("description"),
                    (Map<String, String>) intent.getSerializableExtra("extra")));
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
