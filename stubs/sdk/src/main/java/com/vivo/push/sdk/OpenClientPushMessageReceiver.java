// Stand-in for vivo push's message receiver: not the vendor's code; the callbacks push/vivo/VivoPushReceiver.kt
// overrides. A broadcast with extra "reg_id" is a register id; one with "notification_clicked" = true is a tapped
// notification made of "title", "content" and "params" (a serializable string map); any other is a pass-through
// message made of "message" and "params".
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        Map<String, String> params = (Map<String, String>) intent.getSerializableExtra("params");
        if (intent.hasExtra("reg_id")) {
            onReceiveRegId(context, intent.getStringExtra("reg_id"));
        } else if (intent.getBooleanExtra("notification_clicked", false)) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), params));
        } else {
            onTransmissionMessage(context, new UnvarnishedMessage(intent.getStringExtra("message"), params));
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
