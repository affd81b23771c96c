// Stand-in for the Douyin open SDK's authorization request and response: not the vendor's code; only the fields
// data/DouyinLoginManager.kt sets and reads (a response of type 2 is an authorization, as that file reads it).
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public final class Authorization {
    private Authorization() {}

    public static class Request {
        public String scope;
        public String state;
        public String callerLocalEntry;
    }

    public static class Response extends BaseResp {
        public String authCode;

        public Response() {
            super(2);
        }
    }
}
