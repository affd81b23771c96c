// Stand-in for the Douyin open SDK's callback: not the vendor's code; what data/OpenHostTicketServiceImpl.kt calls.
package com.bytedance.sdk.open.aweme.core;

public interface OpenCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}
