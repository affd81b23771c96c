// Stand-in for the Douyin open SDK's response base: not the vendor's code; the type, error code and message
// that data/DouyinLoginManager.kt reads.
package com.bytedance.sdk.open.aweme.common.model;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
