// Stand-in for OPPO Heytap push's result callback: not the vendor's code; the methods push/VendorPushManager.kt
// implements.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String regId, String p2, String p3);

    void onUnRegister(int code, String p1, String p2);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String p1);

    void onError(int code, String message, String p2, String p3);
}
