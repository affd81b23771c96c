// Stand-in for vivo push's action listener: not the vendor's code; the callback push/VendorPushManager.kt
// implements.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
