// Stand-in for Huawei HMS push's message service: not the vendor's code; the callbacks
// push/huawei/HuaweiPushService.kt overrides. What starts the service hands its push on: an intent with extra
// "token" is a new token; any other intent is a message made of the extras "data" (JSON), "title" and "body".
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                onNewToken(token);
            } else {
                onMessageReceived(new RemoteMessage(intent.getStringExtra("data"),
                        intent.getStringExtra("title"), intent.getStringExtra("body")));
            }
        }
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
