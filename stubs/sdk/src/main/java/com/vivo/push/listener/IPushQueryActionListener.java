// Stand-in for vivo push's query listener: not the vendor's code; the callbacks push/VendorPushManager.kt
// implements.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String result);

    void onFail(int code);
}
