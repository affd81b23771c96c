// Stand-in for OPPO Heytap push's message service: not the vendor's code; the callback
// push/oppo/OppoPushService.kt overrides. What starts the service hands its message on, made of the extras
// "content", "data_extra", "title" and "description".
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            processMessage(this, new DataMessage(intent.getStringExtra("content"), intent.getStringExtra("data_extra"),
                    intent.getStringExtra("title"), intent.getStringExtra("description")));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
