// Stand-in for the Douyin open SDK's profile callback: not the vendor's code; the callbacks
// data/DouyinCardSdkManager.kt implements.
package com.bytedance.sdk.open.aweme.openprofile.api;

public interface ProfileCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}
