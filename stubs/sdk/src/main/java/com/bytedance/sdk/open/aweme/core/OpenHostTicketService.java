// Stand-in for the Douyin open SDK's host-ticket interface: not the vendor's code; the methods
// data/OpenHostTicketServiceImpl.kt implements.
package com.bytedance.sdk.open.aweme.core;

public interface OpenHostTicketService {
    void requestClientCode(String clientKey, OpenCallback<String> callback);

    void requestAccessCode(String clientKey, String openId, OpenCallback<String> callback);
}
